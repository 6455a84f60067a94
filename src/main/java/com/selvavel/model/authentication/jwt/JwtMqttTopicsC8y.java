/*
 * Supplies the plain s/dat, s/uat and s/us topic names; JwtTokenProvider publishes its connect
 * status event only for this implementation.
 */
package com.selvavel.model.authentication.jwt;

public class JwtMqttTopicsC8y implements JwtMqttTopics {

    public static final String S_DAT = "s/dat";
    public static final String S_UAT = "s/uat";
    public static final String S_US = "s/us";

    @Override
    public String getDat() {
        return S_DAT;
    }

    @Override
    public String getUat() {
        return S_UAT;
    }

    @Override
    public String getUs() {
        return S_US;
    }
}

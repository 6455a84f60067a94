/*
 * Supplies the same three topic names with a c8y/ prefix; with this implementation
 * JwtTokenProvider skips the connect status event and only requests and receives tokens.
 */
package com.selvavel.model.authentication.jwt;

public class JwtMqttTopicsThinEdge implements JwtMqttTopics {

    public static final String C8Y_S_DAT = "c8y/s/dat";
    public static final String C8Y_S_UAT = "c8y/s/uat";
    public static final String C8Y_S_US = "c8y/s/us";

    @Override
    public String getDat() {
        return C8Y_S_DAT;
    }

    @Override
    public String getUat() {
        return C8Y_S_UAT;
    }

    @Override
    public String getUs() {
        return C8Y_S_US;
    }
}

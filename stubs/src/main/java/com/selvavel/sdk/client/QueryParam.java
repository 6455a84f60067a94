// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

/**
 * A query parameter added to a request as it is: the value must already be URL-encoded and is not
 * encoded again.
 */
public class QueryParam {

    private final Param key;
    private final String value;

    public QueryParam(Param key, String value) {
        this.key = key;
        this.value = value;
    }

    public Param getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key.getName() + "=" + value;
    }
}

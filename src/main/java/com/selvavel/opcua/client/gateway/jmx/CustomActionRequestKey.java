/*
 * Value key made of a URL, an HTTP response code held as text and a retry count. Equality and
 * hashing use all three fields null-tolerantly, so the key works in hash-based maps.
 */
package com.selvavel.opcua.client.gateway.jmx;

import java.io.Serializable;
import java.util.Objects;

public class CustomActionRequestKey implements Serializable {

    private String url;
    private String httpResponseCode;
    private Integer retryCount;

    public CustomActionRequestKey(String url, String httpResponseCode, Integer retryCount) {
        this.url = url;
        this.httpResponseCode = httpResponseCode;
        this.retryCount = retryCount;
    }

    public String getUrl() {
        return url;
    }

    public String getHttpResponseCode() {
        return httpResponseCode;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        CustomActionRequestKey that = (CustomActionRequestKey) o;
        return Objects.equals(url, that.url) && Objects.equals(httpResponseCode, that.httpResponseCode) && Objects.equals(retryCount, that.retryCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, httpResponseCode, retryCount);
    }

    @Override
    public String toString() {
        // Fields are joined with underscores, so ("/api", "500", 2) gives "/api_500_2" and null
        // fields print as "null".
        return url + "_" + httpResponseCode + "_" + retryCount;
    }
}

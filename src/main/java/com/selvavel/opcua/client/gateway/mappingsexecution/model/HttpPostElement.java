/*
 * Holds one HTTP POST request to send, together with its per-request retry settings and retry
 * state. `HttpPostQueue` reads that state through `shouldTryNow` and updates it through
 * `markAsRetried`. `toString` masks the `Authorization` header value so logged elements do not
 * expose it.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.model;

import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.springframework.util.CollectionUtils;

public class HttpPostElement {

    private final long sequence;
    /**
     * A random UUID is created per instance, so two elements with identical content still get
     * different ids.
     */
    private final String id;
    private final String endpoint;
    private final Map<String, String> headers;
    private final String requestBody;
    private final String serverId;
    /**
     * Null means "use the queue's global retry setting"; a non-null value overrides it.
     */
    private final Boolean retryEnabled;
    /**
     * When non-null, this replaces the queue's global no-retry codes instead of merging with them.
     */
    private final Set<Long> noRetryHttpCodes;
    /**
     * Null until the first `markAsRetried` call, and `shouldTryNow` treats null as "due now".
     * `volatile` lets the scheduler and executor threads see updates from each other.
     */
    private volatile Long lastTryAt;
    private volatile int retries;

    public HttpPostElement(long sequence, String serverId, String endPoint,
                           Map<String, String> headers, String requestBody,
                           Boolean retryEnabled, Set<Long> noRetryHttpCodes) {
        this.sequence = sequence;
        this.retryEnabled = retryEnabled;
        this.noRetryHttpCodes = noRetryHttpCodes;
        this.id = UUID.randomUUID().toString();
        this.endpoint = endPoint;
        this.headers = headers;
        this.requestBody = requestBody;
        this.serverId = serverId;
        this.retries = 0;
    }

    /**
     * The boxed `sequence` is unboxed into the `long` constructor parameter, so a null value
     * throws `NullPointerException`.
     */
    public static HttpPostElement fromAction(HttpPostAction action, String parsedRequestBody, String serverId, Long sequence) {
        return new HttpPostElement(sequence, serverId, action.getEndpoint(), action.getHeaders(), parsedRequestBody,
                action.getRetryEnabled(), action.getNoRetryHttpCodes());
    }

    public boolean everRetried() {
        // Both conditions are set together by `markAsRetried`, so this is true only after at least
        // one failure has been recorded.
        return retries > 0 && Objects.nonNull(lastTryAt);
    }

    public boolean shouldTryNow(int delayInSeconds) {
        if (Objects.isNull(lastTryAt)) {
            return true;
        }
        // Example: `lastTryAt` 1000000 ms with a delay of 120 s makes the element due from 1120000
        // ms onward.
        return lastTryAt + Duration.of(delayInSeconds, ChronoUnit.SECONDS).toMillis() <= System.currentTimeMillis();
    }

    /**
     * Synchronized because `retries += 1` is not atomic on a volatile field. The return value
     * tells the caller whether another try is allowed; with `maxRetries` 1 or less it is false on
     * the first call.
     */
    public synchronized boolean markAsRetried(int maxRetries) {
        retries += 1;
        lastTryAt = System.currentTimeMillis();
        return retries < maxRetries;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", HttpPostElement.class.getSimpleName() + "[", "]")
                .add("serverId='" + serverId + "'")
                .add("endPoint='" + getEndpoint() + "'")
                .add("headers=" + maskAuthorizationHeader())
                .add("httpEntity='" + getRequestBody() + "'")
                .add("lastTryAt=" + lastTryAt)
                .add("retries=" + retries)
                .toString();
    }

    private Map<String, String> maskAuthorizationHeader() {
        if(CollectionUtils.isEmpty(this.getHeaders())) {
            return this.getHeaders();
        }
        if(this.getHeaders().containsKey("Authorization")) {
            // The map is copied so that only the logged text shows the masked value, and the
            // headers actually sent stay unchanged.
            Map<String,String> result = new HashMap<>(this.getHeaders());
            result.put("Authorization", "???");
            return result;
        } else {
            return this.getHeaders();
        }
    }

    public long getSequence() {
        return sequence;
    }

    public String getId() {
        return id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }


    public String getRequestBody() {
        return requestBody;
    }

    public String getServerId() {
        return serverId;
    }

    public Long getLastTryAt() {
        return lastTryAt;
    }

    public int getRetries() {
        return retries;
    }

    public Boolean getRetryEnabled() {
        return retryEnabled;
    }

    public Set<Long> getNoRetryHttpCodes() {
        return noRetryHttpCodes;
    }
}

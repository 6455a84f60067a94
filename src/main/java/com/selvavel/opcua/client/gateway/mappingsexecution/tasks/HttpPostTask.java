/*
 * Sends one HTTP POST element and reports the outcome. run posts the element's body with its
 * headers through HttpRequestExecutor. A status outside 200–299, or an IOException, notifies the
 * HttpPostQueue and raises a MAJOR opcuaHttpPostError alarm through the alarm aggregator. In every
 * case, the finally block records endpoint, status and retry count on the CustomActionMBean and
 * drains the response entity. The element must be set before run.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.opcua.client.gateway.jmx.CustomActionMBean;
import com.selvavel.opcua.client.gateway.mappingsexecution.HttpPostQueue;
import com.selvavel.opcua.client.gateway.mappingsexecution.HttpRequestExecutor;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.client.gateway.platform.repository.aggregate.DataAggregator;
import com.selvavel.opcua.common.builder.AlarmBuilder;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HttpPostTask extends BaseTask {

    private static final Logger log = LoggerFactory.getLogger(HttpPostTask.class);

    /**
     * Element to send; run reads its endpoint, headers, body and retry count.
     */
    HttpPostElement httpPostElement;

    /**
     * Stored so the finally block can release its entity and getResponse can expose it.
     */
    private HttpResponse response;

    @Value("${gateway.mappingExecution.http.failureHandling.enabled:false}")
    private boolean failureHandlingEnabled;

    @Autowired
    private DataAggregator<AlarmRepresentation> alarmAggregator;

    @Autowired
    private HttpPostQueue queue;

    @Autowired
    private HttpRequestExecutor httpRequestExecutor;

    @Autowired
    private CustomActionMBean customActionMBean;

    @Override
    public void run() {
        // -1 means no status was received; it stays -1 when the request throws, and onFailed and
        // the MBean then receive it.
        int statusCode = -1;
        try {
            if (log.isDebugEnabled()) {
                log.debug(
                        "Creating HTTP POST call for server: {} to endpoint: {}",
                        httpPostElement.getServerId(),
                        httpPostElement.getEndpoint()
                );
            }

            response = httpRequestExecutor.httpPostRequest(httpPostElement.getEndpoint(),
                    httpPostElement.getHeaders(),
                    new StringEntity(httpPostElement.getRequestBody(), StandardCharsets.UTF_8));

            statusCode = response.getStatusLine().getStatusCode();
            // Only 2xx counts as success: 204 passes, while 301 or 500 fail. The queue is told of
            // the failure before the alarm is built.
            if (statusCode < 200 || statusCode > 299) {
                queue.onFailed(httpPostElement, statusCode);
                log.error("Creating alarm!");
                raiseAlarm(
                        "HttpRequest for action:\n" +
                                httpPostElement.getEndpoint() + "\n\n" +
                                "returned status code: " + statusCode
                );
            }
        } catch (IOException e) {
            log.error("IOException on http post: {}", e.getMessage());
            queue.onFailed(httpPostElement, statusCode);
            raiseAlarm(
                    "Couldn't send httpRequest:\n" +
                            httpPostElement.getEndpoint() + "\n\n" +
                            "error message: " + e.getMessage()
            );
        } finally {
            // Runs on success and failure alike; the status string is "-1" when none was received.
            customActionMBean.touch(httpPostElement.getEndpoint(), String.valueOf(statusCode), httpPostElement.getRetries());

            if (Objects.nonNull(response)) {
                // Consuming the entity closes its content stream even if the body was never read;
                // skipped when no response is stored.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * The alarm's source is the task's device id, and it goes to the aggregator, not straight to a
     * repository.
     */
    private void raiseAlarm(String errorMessage) {
        AlarmRepresentation alarm = AlarmBuilder.builder()
                .sourceId(getDeviceId())
                .severity(SelvavelSeverities.MAJOR.name())
                .type("opcuaHttpPostError")
                .text(errorMessage)
                .prepare()
                .build();

        alarmAggregator.aggregate(alarm);
    }

    public void setHttpPostElement(HttpPostElement httpPostElement) {
        this.httpPostElement = httpPostElement;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public void setFailureHandlingEnabled(boolean failureHandlingEnabled) {
        this.failureHandlingEnabled = failureHandlingEnabled;
    }

    public void setAlarmAggregator(DataAggregator<AlarmRepresentation> alarmAggregator) {
        this.alarmAggregator = alarmAggregator;
    }

    public void setQueue(HttpPostQueue queue) {
        this.queue = queue;
    }

    public void setHttpRequestExecutor(HttpRequestExecutor httpRequestExecutor) {
        this.httpRequestExecutor = httpRequestExecutor;
    }

    public void setCustomActionMBean(CustomActionMBean customActionMBean) {
        this.customActionMBean = customActionMBean;
    }

    public HttpResponse getResponse() {
        return response;
    }
}

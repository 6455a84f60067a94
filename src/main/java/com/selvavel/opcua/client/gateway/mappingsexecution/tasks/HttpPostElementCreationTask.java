/*
 * Turns a configured HTTP POST action into a queued element for the current device. The body is
 * the action's template with its value, server, node, device and timestamp placeholders filled
 * from the event, and the queue supplies the element id; the action, device id and event must all
 * be set before run.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.selvavel.opcua.client.gateway.mappingsexecution.HttpPostQueue;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class HttpPostElementCreationTask extends BaseTask {

    private static final Logger log = LoggerFactory.getLogger(HttpPostElementCreationTask.class);
    @Autowired
    private HttpPostQueue queue;
    /**
     * Set per task through setPostAction; run dereferences it directly, so a missing action throws
     * NullPointerException.
     */
    private HttpPostAction postAction;

    @Override
    public void run() {
        // Unlike the alarm and event tasks, this task does no status or null-value filtering, and
        // the element id comes from the queue.
        queue.add(HttpPostElement.fromAction(postAction, httpPostBody(), getDeviceId().getValue(), queue.nextElementId()));
    }

    private String httpPostBody() {
        return resolveTemplatePlaceholders(postAction.getBodyTemplate());
    }

    public void setPostAction(HttpPostAction postAction) {
        this.postAction = postAction;
    }
}

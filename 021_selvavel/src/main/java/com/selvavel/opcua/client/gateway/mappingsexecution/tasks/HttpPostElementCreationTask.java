/*
 * Turns one data change into a queued HTTP POST element. The action's body template is filled with
 * event values, and the element is added to the HttpPostQueue under a fresh id taken from that
 * queue. No request is sent here; the queue is the only output.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.opcua.client.gateway.mappingsexecution.HttpPostQueue;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;
import com.selvavel.opcua.common.model.mapping.action.HttpPostAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import java.util.regex.Matcher;

@Component
@Scope("prototype")
public class HttpPostElementCreationTask extends BaseTask {

    private static final Logger log = LoggerFactory.getLogger(HttpPostElementCreationTask.class);

    @Autowired
    private HttpPostQueue queue;

    private HttpPostAction postAction;

    @Override
    public void run() {
        queue.add(HttpPostElement.fromAction(
                this.postAction,
                httpPostBody(),
                getDeviceId().getValue(),
                queue.nextElementId())
        );
    }

    /**
     * Replaces every ${value}, ${serverId}, ${nodeId} and ${deviceId} in the template. ${value}
     * gets the DataValue JSON passed through quoteReplacement, so a $ or backslash inside it, such
     * as "$5", is inserted literally and not read as a group reference.
     */
    private String httpPostBody() {
        return postAction.getBodyTemplate()
                .replaceAll("\\$\\{value}", Matcher.quoteReplacement(getValueAsJsonString()))
                .replaceAll("\\$\\{serverId}", getEvent().getServerId())
                .replaceAll("\\$\\{nodeId}", getEvent().getNodeId())
                .replaceAll("\\$\\{deviceId}", getDeviceId().getValue());
    }

    public void setPostAction(HttpPostAction postAction) {
        this.postAction = postAction;
    }
}

package com.selvavel.opcua.client.listener;

import com.galbevo.ua.stack.builtintypes.Variant;

/**
 * The interface Opcua event listener.
 */
public interface OpcuaEventListener {
    /**
     * On event.
     *
     * @param nodeId      the node id
     * @param eventFields the event fields
     */
    void onEvent(final String nodeId, final Variant[] eventFields);
}

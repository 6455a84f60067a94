/*
 * Supplies thread pool figures keyed by name, for the JMX monitoring bean.
 */
package com.selvavel.opcua.client.gateway.jmx;

import java.util.Map;

public interface ThreadCountProvider {

    Map<String, ThreadCountInfo> getThreadCount();
}

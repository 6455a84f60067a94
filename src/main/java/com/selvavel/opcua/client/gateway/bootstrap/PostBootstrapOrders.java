/*
 * Non-instantiable holder of three integer order values, ascending from establishing server
 * connections to cleaning orphaned server value maps.
 */
package com.selvavel.opcua.client.gateway.bootstrap;

public final class PostBootstrapOrders {

    private PostBootstrapOrders() {}

    public static final int ESTABLISH_SERVER_CONNECTIONS = 1;
    public static final int LOAD_ABNORMAL_STATUS_ALARMS = 2;
    public static final int CLEAN_ORPHANED_SERVER_VALUE_MAPS = 3;
}

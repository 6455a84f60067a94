package com.selvavel.opcua.common;

import org.apache.commons.lang.StringEscapeUtils;

public class DeviceExternalId {


    /*
     * This is the pre-formatting used for normal device external IDs: <p/> First segment tId is the Device
     * type ID (also called template ID). <p/> Second segment sId is the source ID (i.e. OPC UA Server's
     * object ID). <p/> Third segment is the OPC UA nodeId. <p/> A typical external ID could look like this: <p/>
     * tId:130;sId=1000;i=46
     *
     */
    public static final String DEVICE_EXTERNAL_ID = "tId:%s;sId=%s;%s";
    private String serverMOId;
    private String deviceTypeId;
    private String nodeId;
    private String nodeIdEscapedJava;

    /**
     * Argument order is type ID, then server ID, then node ID.
     */
    public DeviceExternalId(String deviceTypeId, String idServerMO, String nodeId) {
        this.serverMOId = idServerMO;
        this.deviceTypeId = deviceTypeId;
        // The escaped form is computed only here and in the parsing constructor; the setters leave
        // it unchanged.
        this.nodeIdEscapedJava = StringEscapeUtils.escapeJava(nodeId);
        this.nodeId = nodeId;
    }

    public DeviceExternalId(String externalId) {
        try {
            String[] segments = externalId.split(";");
            // "tId:130" gives "130". Too few segments, a missing ':' or '=', or a null input all
            // end as IllegalArgumentException.
            deviceTypeId = segments[0].split(":")[1];
            serverMOId = segments[1].split("=")[1];
            // Takes everything from the third segment to the end, so a node ID that itself holds
            // ';' stays whole: "tId:130;sId=1000;ns=2;s=x" gives "ns=2;s=x".
            nodeId = externalId.substring(externalId.indexOf(segments[2]));
            nodeIdEscapedJava = StringEscapeUtils.escapeJava(nodeId);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid external id: " + externalId);
        }

        // Any part still empty is rejected with the same exception.
        if (serverMOId == null || serverMOId.isEmpty()
                || deviceTypeId == null || deviceTypeId.isEmpty()
                || nodeId == null || nodeId.isEmpty()) {
            throw new IllegalArgumentException("Invalid external id: " + externalId);
        }

    }

    public String getServerMOId() {
        return serverMOId;
    }

    public void setServerMOId(String serverMOId) {
        this.serverMOId = serverMOId;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeIdEscapedJava() {
        return nodeIdEscapedJava;
    }

    public void setNodeIdEscapedJava(String nodeIdEscapedJava) {
        this.nodeIdEscapedJava = nodeIdEscapedJava;
    }

    /**
     * Produces the form the parsing constructor reads back: ("130", "1000", "i=46") gives
     * "tId:130;sId=1000;i=46".
     */
    public String toStringID() {
        return String.format(DEVICE_EXTERNAL_ID, this.deviceTypeId, this.serverMOId, this.nodeId);
    }

}

// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.operation;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;

import org.joda.time.DateTime;
import org.svenson.JSONProperty;

/**
 * An operation sent to a device: the target device, its status (see OperationStatus), the reason
 * of a failure, and the command as a fragment (e.g. c8y_ua_command_ScanAddressSpace). Also read
 * with Gson by the short poll, which fills the fields whose names match the JSON keys.
 */
public class OperationRepresentation extends AbstractExtensibleRepresentation {

    private GId id;
    private GId deviceId;
    private String status;
    private String failureReason;
    private DateTime creationDateTime;

    @JSONProperty(ignoreIfNull = true)
    public GId getId() {
        return id;
    }

    public void setId(GId id) {
        this.id = id;
    }

    @JSONProperty(ignoreIfNull = true)
    public GId getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(GId deviceId) {
        this.deviceId = deviceId;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @JSONProperty(value = "creationTime", ignoreIfNull = true)
    public DateTime getCreationDateTime() {
        return creationDateTime;
    }

    @JSONProperty(value = "creationTime", ignoreIfNull = true)
    public void setCreationDateTime(DateTime creationDateTime) {
        this.creationDateTime = creationDateTime;
    }
}

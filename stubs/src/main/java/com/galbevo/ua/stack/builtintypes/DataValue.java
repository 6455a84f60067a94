// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * OPC UA DataValue: a value with its status and timestamps.
 */
public final class DataValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Variant value;
    private StatusCode statusCode;
    private DateTime sourceTimestamp;
    private UnsignedShort sourcePicoseconds;
    private DateTime serverTimestamp;
    private UnsignedShort serverPicoseconds;

    public DataValue() {
        this(Variant.NULL, StatusCode.GOOD, null, null);
    }

    public DataValue(Variant value) {
        this(value, StatusCode.GOOD, null, null);
    }

    public DataValue(Variant value, StatusCode statusCode) {
        this(value, statusCode, null, null);
    }

    public DataValue(Variant value, StatusCode statusCode, DateTime sourceTimestamp, DateTime serverTimestamp) {
        this(value, statusCode, sourceTimestamp, null, serverTimestamp, null);
    }

    public DataValue(Variant value, StatusCode statusCode, DateTime sourceTimestamp, UnsignedShort sourcePicoseconds,
                     DateTime serverTimestamp, UnsignedShort serverPicoseconds) {
        this.value = value;
        this.statusCode = statusCode;
        this.sourceTimestamp = sourceTimestamp;
        this.sourcePicoseconds = sourcePicoseconds;
        this.serverTimestamp = serverTimestamp;
        this.serverPicoseconds = serverPicoseconds;
    }

    public Variant getValue() {
        return value;
    }

    public void setValue(Variant value) {
        this.value = value;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public DateTime getSourceTimestamp() {
        return sourceTimestamp;
    }

    public void setSourceTimestamp(DateTime sourceTimestamp) {
        this.sourceTimestamp = sourceTimestamp;
    }

    public UnsignedShort getSourcePicoseconds() {
        return sourcePicoseconds;
    }

    public void setSourcePicoseconds(UnsignedShort sourcePicoseconds) {
        this.sourcePicoseconds = sourcePicoseconds;
    }

    public DateTime getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(DateTime serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public UnsignedShort getServerPicoseconds() {
        return serverPicoseconds;
    }

    public void setServerPicoseconds(UnsignedShort serverPicoseconds) {
        this.serverPicoseconds = serverPicoseconds;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataValue)) {
            return false;
        }
        DataValue other = (DataValue) o;
        return Objects.equals(value, other.value) && Objects.equals(statusCode, other.statusCode)
                && Objects.equals(sourceTimestamp, other.sourceTimestamp)
                && Objects.equals(serverTimestamp, other.serverTimestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, statusCode, sourceTimestamp, serverTimestamp);
    }

    @Override
    public String toString() {
        return "DataValue(value=" + value + ", statusCode=" + statusCode + ", sourceTimestamp=" + sourceTimestamp
                + ", serverTimestamp=" + serverTimestamp + ")";
    }
}

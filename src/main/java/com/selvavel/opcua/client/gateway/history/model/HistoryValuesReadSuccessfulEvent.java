/*
 * Holds the outcome of a successful history read: the server and node identifiers, the returned
 * DataValue array and a tagging flag. The constructor sets all four fields, each of which can be
 * replaced through its setter.
 */
package com.selvavel.opcua.client.gateway.history.model;

import com.galbevo.ua.stack.builtintypes.DataValue;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class HistoryValuesReadSuccessfulEvent {
    public String getServerId() {
		return serverId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public DataValue[] getValues() {
		return values;
	}

	public Boolean getIsTaggingEnabled() {
		return isTaggingEnabled;
	}
    
    public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setValues(DataValue[] values) {
		this.values = values;
	}

	public void setIsTaggingEnabled(Boolean isTaggingEnabled) {
		this.isTaggingEnabled = isTaggingEnabled;
	}

	public HistoryValuesReadSuccessfulEvent(String serverId, String nodeId, DataValue[] values, Boolean isTaggingEnabled) {
		super();
		this.serverId = serverId;
		this.nodeId = nodeId;
		this.values = values;
		this.isTaggingEnabled = isTaggingEnabled;
	}

	private String serverId;
	private String nodeId;
	/**
	 * The array reference is stored and returned as given, so a change made through one holder is
	 * seen by every other holder of this event.
	 */
	private DataValue[] values;
	private Boolean isTaggingEnabled;
}

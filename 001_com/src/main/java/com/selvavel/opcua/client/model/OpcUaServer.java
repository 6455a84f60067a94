/*
 * Represents one server entry tied to a gateway: its id, gateway id, name, optional required
 * interval, client configuration and namespace table, plus availability and connection status
 * fields. It is serialized with Jackson as a resource representation. The status getters carry
 * fixed c8y_ property names while their setters are @JsonIgnore, so Jackson writes those fields
 * but does not bind them through the setters. checkConfiguration validates the identity fields and
 * then delegates to the client config, returning either an error message or TRUE.
 */
package com.selvavel.opcua.client.model;

import c8y.Availability;
import c8y.RequiredAvailability;
import c8y.ua.ClientConfig;

import com.selvavel.rest.representation.ResourceRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vavr.control.Either;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.util.StringUtils;

/**
 * Availability and status fields are left out of equals and hashCode, so two entries differing
 * only in those compare equal; namespaceTable does take part.
 */
@EqualsAndHashCode(exclude = {"availability", "connectionStatus", "requiredAvailability"})
@NoArgsConstructor
@ToString
public class OpcUaServer implements Serializable, ResourceRepresentation {
	
	// JSON name under which getConnectionStatus exposes the status map.
	public static final String C8Y_CONNECTION_ATTR = "c8y_Connection";
	public static final String C8Y_CONNECTION_STATUS_ATTR = "status";
	
	private String id;
	
	private String gatewayId;
	
	private String name;
	
	// Optional; null means no interval was given, and checkConfiguration rejects only zero or
	// negative values.
	private Integer requiredInterval;
	
	private ClientConfig config;
	
	private Availability availability;
	
	private Map<String, String> connectionStatus;
	
	private RequiredAvailability requiredAvailability;

	private List<String> namespaceTable;
	
	// The shorter constructors leave every field they do not take null.
	public OpcUaServer(String id, String gatewayId, String name, ClientConfig config) {
		this.id = id;
		this.gatewayId = gatewayId;
		this.name = name;
		this.config = config;
	}

	public OpcUaServer(String id, String gatewayId, String name, Integer requiredInterval, ClientConfig config) {
		this.id = id;
		this.gatewayId = gatewayId;
		this.name = name;
		this.requiredInterval = requiredInterval;
		this.config = config;
	}

	public OpcUaServer(String id, String gatewayId, String name, Integer requiredInterval, ClientConfig config,
			List<String> namespaceTable) {
		this.id = id;
		this.gatewayId = gatewayId;
		this.name = name;
		this.requiredInterval = requiredInterval;
		this.config = config;
		this.namespaceTable = namespaceTable;
	}

	// @ConstructorProperties names the parameters in order so tools reading that annotation can
	// bind properties by name; the list must stay in step with the parameter order.
	@ConstructorProperties({"id", "gatewayId", "name", "requiredInterval", "config", "availability",
			"connectionStatus", "requiredAvailability", "namespaceTable"})
	public OpcUaServer(String id, String gatewayId, String name, Integer requiredInterval, ClientConfig config,
			Availability availability, Map<String, String> connectionStatus,
			RequiredAvailability requiredAvailability, List<String> namespaceTable) {
		this.id = id;
		this.gatewayId = gatewayId;
		this.name = name;
		this.requiredInterval = requiredInterval;
		this.config = config;
		this.availability = availability;
		this.connectionStatus = connectionStatus;
		this.requiredAvailability = requiredAvailability;
		this.namespaceTable = namespaceTable;
	}
	
	// Checks run in a fixed order and stop at the first failure, so an entry with gatewayId "" and
	// name null returns Left("gateway id is empty").
	@JsonIgnore
	public Either<String, Boolean> checkConfiguration() {

		// isEmpty treats both null and "" as empty, but a blank string such as " " passes.
		if (StringUtils.isEmpty(gatewayId)) {
			return Either.left("gateway id is empty");
		}

		if (StringUtils.isEmpty(name)) {
			return Either.left("name is empty");
		}

		// Example: requiredInterval 0 returns Left("requiredInterval has wrong size"), while null
		// skips this check.
		if (Objects.nonNull(requiredInterval) && requiredInterval <= 0) {
			return Either.left("requiredInterval has wrong size");
		}
		
		if (Objects.isNull(config)) {
			return Either.left("config is empty");
		}
		
		// Any Left message from ClientConfig.checkParameter is passed on unchanged; its Right
		// value is not used.
		Either<String, Boolean> validConfig = config.checkParameter();
		if (validConfig.isLeft()) {
			return Either.left(validConfig.getLeft()); 
		}
		
		// Right always holds TRUE, so callers only need isRight or isLeft.
		return Either.right(Boolean.TRUE);
	}
	
	@JsonProperty(value = "c8y_Availability")
	public Availability getAvailability() {
	    return this.availability;
	}

	@JsonProperty(value = C8Y_CONNECTION_ATTR)
	public Map<String, String> getConnectionStatus() {
	    return this.connectionStatus;
	}

	@JsonProperty(value = "c8y_RequiredAvailability")
	public RequiredAvailability getRequiredAvailability() {
	    return this.requiredAvailability;
	}
	
	// Has no @JsonProperty, so Jackson uses the default name namespaceTable.
	public List<String> getNamespaceTable() {
	    return this.namespaceTable;
	}
	
	// @JsonIgnore on this setter and the two below stops Jackson from binding these fields from
	// JSON through the setters.
	@JsonIgnore
	public void setAvailability(Availability availability) {
		this.availability = availability;
	}
	
	@JsonIgnore
	public void setConnectionStatus(Map<String, String> connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	@JsonIgnore
	public void setRequiredAvailability(RequiredAvailability requiredAvailability) {
		this.requiredAvailability = requiredAvailability;
	}

	public String getId() {
		return id;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public String getName() {
		return name;
	}

	public Integer getRequiredInterval() {
		return requiredInterval;
	}

	public ClientConfig getConfig() {
		return config;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRequiredInterval(Integer requiredInterval) {
		this.requiredInterval = requiredInterval;
	}

	public void setConfig(ClientConfig config) {
		this.config = config;
	}

	public void setNamespaceTable(List<String> namespaceTable) {
		this.namespaceTable = namespaceTable;
	}

}

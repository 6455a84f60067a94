/*
 * Record of an OPC UA server bound to a gateway, with its client configuration, optional required
 * interval, namespace table, and availability and connection data. checkConfiguration validates
 * the required fields in a fixed order, then defers to the client configuration's own check,
 * stopping at the first problem. Jackson writes availability and connection data under annotated
 * keys but does not read them back.
 */
package com.selvavel.opcua.client.model;

import c8y.Availability;
import c8y.RequiredAvailability;
import c8y.ua.ClientConfig;

import com.selvavel.rest.representation.ResourceRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.vavr.control.Either;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.StringUtils;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class OpcUaServer implements Serializable, ResourceRepresentation {

    public static final String C8Y_CONNECTION_ATTR = "c8y_Connection";
    public static final String C8Y_CONNECTION_STATUS_ATTR = "status";

    private String id;
    private String gatewayId;
    private String name;
    private Integer requiredInterval; // optional
    /**
     * Config and the three availability and connection fields below are left out of equals and
     * hashCode, so records that match on id, gatewayId, name, requiredInterval and namespaceTable
     * compare equal even when these differ.
     */
    @EqualsAndHashCode.Exclude private ClientConfig config;

    @EqualsAndHashCode.Exclude private Availability availability; //c8y_Availability
    @EqualsAndHashCode.Exclude private Map<String,String> connectionStatus;
    @EqualsAndHashCode.Exclude private RequiredAvailability requiredAvailability;

    private List<String> namespaceTable;

    /**
     * Fields this constructor does not take, including requiredInterval and namespaceTable, stay
     * null; a null requiredInterval still passes checkConfiguration.
     */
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

    public OpcUaServer(String id, String gatewayId, String name, Integer requiredInterval, ClientConfig config, final List<String> namespaceTable) {
        this.id = id;
        this.gatewayId = gatewayId;
        this.name = name;
        this.requiredInterval = requiredInterval;
        this.config = config;
        this.namespaceTable = namespaceTable;
    }

    /**
     * Returns Left with the first failing message, or Right(TRUE). Checks run in order: gatewayId,
     * name, requiredInterval, config, then config.checkParameter(). Spring's isEmpty treats null
     * and "" as empty but accepts whitespace. For example, requiredInterval 0 with a valid gateway
     * and name yields Left("requiredInterval has wrong size"), while a null requiredInterval skips
     * that check.
     */
    @JsonIgnore
    public Either<String,Boolean> checkConfiguration() {
        // Parameter Exists
        if(StringUtils.isEmpty(gatewayId)) return Either.left("gateway id is empty");
        if(StringUtils.isEmpty(name)) return Either.left("name is empty");
        if(Objects.nonNull(requiredInterval) && requiredInterval <= 0) return Either.left("requiredInterval has wrong size");
        if(Objects.isNull(config)) return Either.left("config is empty");

        Either<String,Boolean> validConfig = config.checkParameter();
        if(validConfig.isLeft()) return Either.left(validConfig.getLeft());

        return Either.right(Boolean.TRUE);
    }

    /**
     * Written under the key c8y_Availability; this explicit getter takes the place of the one
     * Lombok would generate.
     */
    @JsonProperty("c8y_Availability") public Availability getAvailability() {
        return availability;
    }

    @JsonProperty(C8Y_CONNECTION_ATTR) public Map<String, String> getConnectionStatus() {
        return connectionStatus;
    }

    @JsonProperty("c8y_RequiredAvailability") public RequiredAvailability getRequiredAvailability() {
        return requiredAvailability;
    }

    public List<String> getNamespaceTable() {
        return namespaceTable;
    }

    @JsonIgnore public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    @JsonIgnore public void setConnectionStatus(Map<String, String> connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @JsonIgnore public void setRequiredAvailability(RequiredAvailability requiredAvailability) {
        this.requiredAvailability = requiredAvailability;
    }

}

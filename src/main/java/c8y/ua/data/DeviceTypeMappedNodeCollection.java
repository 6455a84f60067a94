/*
 * Serializable list of node-to-device-type mappings with a last-updated time, whose JSON form
 * svenson drives through the annotated accessors. Callers append with addMappedNode and query with
 * contains.
 */
package c8y.ua.data;

import com.selvavel.model.DateTimeConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import lombok.Data;

import org.joda.time.DateTime;
import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONTypeHint;
import org.svenson.converter.JSONConverter;

@Data
public class DeviceTypeMappedNodeCollection extends AbstractDynamicProperties implements Serializable {
    private DateTime lastUpdated;
    /**
     * Starts as an empty list, so addMappedNode works right after no-arg construction.
     */
    private List<DeviceTypeMappedNode> mappings = new ArrayList<>();

    public void addMappedNode(DeviceTypeMappedNode deviceTypeMappedNode) {
        this.mappings.add(deviceTypeMappedNode);
    }

    /**
     * The same converter sits on getter and setter so the time is written and read in one format.
     */
    @JSONConverter(type = DateTimeConverter.class)
    public DateTime getLastUpdated() {
        return lastUpdated;
    }

    @JSONConverter(type = DateTimeConverter.class)
    public void setLastUpdated(DateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @JSONTypeHint(DeviceTypeMappedNode.class)
    public List<DeviceTypeMappedNode> getMappings() {
        return mappings;
    }

    @JSONTypeHint(DeviceTypeMappedNode.class)
    public void setMappings(List<DeviceTypeMappedNode> mappings) {
        this.mappings = mappings;
    }

    /**
     * True when at least one mapping has exactly this device type id and a node id the predicate
     * accepts. Example: mapping ("a", "t1") with predicate id -> id.startsWith("a") matches "t1"
     * but not "t2". An empty list gives false.
     */
    public boolean contains(String deviceTypeId, Predicate<String> nodeIdPredicate) {
        return mappings.stream()
                .anyMatch(serverMappedNode -> deviceTypeId.equals(serverMappedNode.getDeviceTypeId()) && nodeIdPredicate.test(serverMappedNode.getNodeId()));
    }
}

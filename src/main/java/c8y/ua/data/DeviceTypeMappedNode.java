/*
 * Serializable mapping that links a node id to a device type id and holds the target nodes mapped
 * under it, using dynamic properties for extra JSON fields.
 */
package c8y.ua.data;

import java.io.Serializable;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONTypeHint;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceTypeMappedNode extends AbstractDynamicProperties implements Serializable {
    private String nodeId;
    private String deviceTypeId;
    /**
     * Two nodes with the same ids compare equal even when their target node collections differ.
     */
    @EqualsAndHashCode.Exclude
    private Collection<MappedTargetNode> mappedTargetNodes;

    /**
     * Tells svenson to parse each collection element as a MappedTargetNode.
     */
    @JSONTypeHint(MappedTargetNode.class)
    public Collection<MappedTargetNode> getMappedTargetNodes() {
        return mappedTargetNodes;
    }
}

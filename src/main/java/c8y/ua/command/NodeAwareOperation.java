package c8y.ua.command;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class NodeAwareOperation extends BaseOperation {

    protected Set<String> nodeIds;

    // A null id clears the set; any other id is added to it.
    public void setNodeId(String nodeId) {
        if (nodeId == null) {
            nodeIds = null;
            return;
        }
        if (nodeIds == null) {
            // Wrapped in a HashSet because the singleton is immutable and later ids are added to
            // it.
            setNodeIds(new HashSet<>(Collections.singleton(nodeId)));
        } else {
            nodeIds.add(nodeId);
        }
    }

    // Returns the ids without null or blank entries.
    public Set<String> getNodeIds() {
        if (nodeIds == null) {
            return null;
        }
        // Builds a new set on each call, so changes to the result never reach nodeIds.
        return nodeIds.stream().filter(Objects::nonNull).filter(s -> !s.isBlank()).collect(Collectors.toSet());
    }

    public void setNodeIds(Set<String> nodeIds) {
        this.nodeIds = nodeIds;
    }
}

/*
 * Identifies a target node by its id and a browse path that is stored in two fields. Reads of
 * mappingBrowsePath fall back to browsePath, and equality and hashing use that resolved path
 * together with the id.
 */
package c8y.ua.data;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString

/**
 *  stores a target OPC node's id and browse path
 */
public class MappedTargetNode implements Serializable {

    private List<String> browsePath;

    private List<String> mappingBrowsePath;

    private String targetNodeId;

    /**
     * Both path fields get the same list object, so a change made through one getter's list shows
     * in the other.
     */
    public MappedTargetNode(List<String> mappingBrowsePath, String targetNodeId){
        browsePath = mappingBrowsePath;
        this.mappingBrowsePath = mappingBrowsePath;
        this.targetNodeId = targetNodeId;
    }

    public List<String> getMappingBrowsePath(){
        // A null mappingBrowsePath returns browsePath, so an object with only browsePath set still
        // reports a path.
        return Objects.isNull(mappingBrowsePath) ? browsePath : mappingBrowsePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        MappedTargetNode that = (MappedTargetNode) o;
        // Resolved paths are compared, so [A,B] held in either field matches [A,B] in the other
        // when the ids are equal.
        return Objects.equals(getMappingBrowsePath(), that.getMappingBrowsePath()) &&
                Objects.equals(getTargetNodeId(), that.getTargetNodeId());
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals, so equal objects hash alike.
        return Objects.hash(getMappingBrowsePath(), getTargetNodeId());
    }
}

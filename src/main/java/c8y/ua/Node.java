/*
 * Models one node of the OPC UA address space for serialization: its id, class, names, references,
 * attributes, and the sets of paths leading to it. Lombok generates the accessors, the builder and
 * the constructors. The add methods create a path set on first use and add to it after that.
 */
package c8y.ua;

import com.selvavel.opcua.client.model.ReferenceInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

/**
 * Equality and hashCode use only the id, the class fields, the names and the description, so two
 * nodes that differ only in their references, attributes or paths are equal.
 */
@ToString
@NoArgsConstructor
@Data
@EqualsAndHashCode(exclude = {"references", "attributes", "absolutePaths", "ancestorNodeIds"})
@Builder(toBuilder = true)
@AllArgsConstructor
public class Node implements Serializable {

    private String nodeId;

    private int nodeClass;

    private String nodeClassName;

    private String browseName;

    @Deprecated
    private String browsePath;
    private String displayName;
    private String description;

    // Only the no-args constructor uses these initializers. The builder and the all-args
    // constructors store whatever value they are given, which may be null.
    private List<ReferenceInfo> references = new LinkedList<>();

    private Map<String, Object> attributes = new HashMap<>();

    // Each path is a list of strings. Because List equality compares elements, adding a path with
    // the same elements as one already stored has no effect.
    private Set<List<String>> absolutePaths;

    private Set<List<String>> ancestorNodeIds;

    // Same as the all-args constructor, without the deprecated browse path
    public Node(String nodeId, int nodeClass, String nodeClassName, String browseName, String displayName,
            String description, List<ReferenceInfo> references, Map<String, Object> attributes,
            Set<List<String>> absolutePaths, Set<List<String>> ancestorNodeIds) {
        this.nodeId = nodeId;
        this.nodeClass = nodeClass;
        this.nodeClassName = nodeClassName;
        this.browseName = browseName;
        this.displayName = displayName;
        this.description = description;
        this.references = references;
        this.attributes = attributes;
        this.absolutePaths = absolutePaths;
        this.ancestorNodeIds = ancestorNodeIds;
    }

    // The type hint lets svenson create ReferenceInfo elements when it reads this list from JSON.
    @JSONTypeHint(ReferenceInfo.class)
    public void setReferences(List<ReferenceInfo> references) {
        this.references = references;
    }

    public void addAbsolutePath(List<String> absolutePath) {
        // Copied into a HashSet because the singleton set is immutable. A set passed through the
        // setter can still reject add.
        if (Objects.isNull(absolutePaths)) { absolutePaths = new HashSet<>(Collections.singleton(absolutePath));}
        else {absolutePaths.add(absolutePath);}
    }

    // The parameter has the same name as the field, so the field is written as
    // this.ancestorNodeIds.
    public void addAncestorNodeIds(List<String> ancestorNodeIds) {
        if (Objects.isNull(this.ancestorNodeIds)) { this.ancestorNodeIds = new HashSet<>(Collections.singleton(ancestorNodeIds));}
        else {this.ancestorNodeIds.add(ancestorNodeIds);}
    }

    // When attributes is null, svenson leaves the key out of the output instead of writing null.
    @JSONProperty(ignoreIfNull = true)
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    // For example, createTestNode("n1", "Root", "Dev") gives absolutePaths {[Root, Dev]} and
    // browseName "Root". With no path arguments, the set holds one empty list and browseName stays
    // null. The list from Arrays.asList is fixed-size.
    public static Node createTestNode(String id, String... path) {
        Node node = new Node();
        node.setNodeId(id);
        node.setAbsolutePaths(new HashSet<>(Collections.singleton(Arrays.asList(path))));
        if (path.length > 0) {
            node.setBrowseName(path[0]);
        }
        return node;
    }

}

/*
 * Holds a method node's id, labels and argument arrays; equality and hash code compare only the
 * node id and the two argument arrays.
 */
package c8y.ua.data;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class MethodDescription {

    private String nodeId;
    @EqualsAndHashCode.Exclude
    private String name;
    @EqualsAndHashCode.Exclude
    private String parentNodeId;
    @EqualsAndHashCode.Exclude
    private String parentName;
    @EqualsAndHashCode.Exclude
    private String description;
    private MethodArgument[] inputArguments;
    private MethodArgument[] outputArguments;
}

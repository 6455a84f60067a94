package c8y.ua.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Holds information about mapping target nodes, i.e. mirror or copy the values
 * of the node which is identified by {@link #targetNodeId} to the original node
 * where the transformation is applied. All nodes in this class are used as
 * reference to the browse path.
 */
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Data
public class MappedTargetNode {
  /** The browse path from the source node to the root node. */
  private List<String> browsePath;
  /** The address of the target node. */
  private String targetNodeId;
}

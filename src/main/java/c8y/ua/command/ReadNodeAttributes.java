package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Reads all attributes of one node.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReadNodeAttributes extends BaseOperation {
    private String node;
}

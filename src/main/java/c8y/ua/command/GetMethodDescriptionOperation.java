package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Asks for the description of a method node: its parent and its input and output arguments.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GetMethodDescriptionOperation extends BaseOperation {
    private String nodeId;
}

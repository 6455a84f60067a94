package c8y.ua.command;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Reads one attribute, given as its numeric id in a string, from each of the nodes. The optional
 * ranges are an index range applied to every node.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReadAttribute extends BaseRead {
    private Set<String> nodes;
    private String attribute;
    private String ranges;
}

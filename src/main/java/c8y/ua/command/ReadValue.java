package c8y.ua.command;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Reads the Value attribute of each of the nodes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReadValue extends ReadAttribute {

    /**
     * Always the Value attribute (id 13), whatever the operation carries.
     */
    @Override
    public String getAttribute() {
        return "13";
    }
}

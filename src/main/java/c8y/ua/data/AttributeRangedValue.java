package c8y.ua.data;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A ranged value for one attribute, given as its numeric id in a string.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AttributeRangedValue extends RangedValue {
    private String attribute;
}

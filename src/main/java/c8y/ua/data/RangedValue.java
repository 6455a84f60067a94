package c8y.ua.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A value to write, as text, with an optional index range. Commas in the value mark an array.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RangedValue {
    private String ranges;
    private String value;
}

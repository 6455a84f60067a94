package c8y.ua.command;

import c8y.ua.data.RangedValue;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.svenson.JSONTypeHint;

/**
 * Writes the Value attribute of each node; the map is keyed by node id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WriteValue extends BaseOperation {
    private Map<String, RangedValue> values;

    @JSONTypeHint(RangedValue.class)
    public void setValues(Map<String, RangedValue> values) {
        this.values = values;
    }
}

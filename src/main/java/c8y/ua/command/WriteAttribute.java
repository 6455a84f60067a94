package c8y.ua.command;

import c8y.ua.data.AttributeRangedValue;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.svenson.JSONTypeHint;

/**
 * Writes one attribute of each node; the map is keyed by node id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WriteAttribute extends BaseOperation {
    private Map<String, AttributeRangedValue> values;

    @JSONTypeHint(AttributeRangedValue.class)
    public void setValues(Map<String, AttributeRangedValue> values) {
        this.values = values;
    }
}

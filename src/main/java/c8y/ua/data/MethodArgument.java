/*
 * Method argument descriptor holding display metadata, a type id, a string form of the value and
 * the raw value object. Equality uses only the type id and the string value. The raw value is kept
 * out of JSON output by both svenson and Jackson, so it exists only in memory.
 */
package c8y.ua.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galbevo.ua.stack.builtintypes.NodeId;

import java.util.Objects;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.svenson.JSONProperty;

@Data
@Builder
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MethodArgument {
    private String name;
    private String description;
    private String dataType;
    @EqualsAndHashCode.Include
    private String dataTypeId;
    private Integer arrayDimension;
    @EqualsAndHashCode.Include
    private String value;
    /**
     * Excluded from equality too, so two arguments with different raw objects but the same string
     * value are equal.
     */
    @JsonIgnore
    private Object rawValue;

    public MethodArgument() {
    }

    public MethodArgument(String name, String description, String dataType, String dataTypeId, Integer arrayDimension, String value, Object rawValue) {
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        this.dataTypeId = dataTypeId;
        this.arrayDimension = arrayDimension;
        this.value = value;
        this.rawValue = rawValue;
    }

    /**
     * Copies all seven fields, but the raw value object is shared by reference, not duplicated.
     */
    public MethodArgument(MethodArgument src) {
        this.name = src.name;
        this.dataType = src.dataType;
        this.description = src.description;
        this.arrayDimension = src.arrayDimension;
        this.value = src.value;
        this.rawValue = src.rawValue;
        this.dataTypeId = src.dataTypeId;
    }

    @JSONProperty(ignore = true)
    @JsonIgnore
    public Object getRawValue( ){
        return rawValue;
    }

    @JsonIgnore
    public void setRawValue(Object rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * The string value comes from rawValue.toString(), or null when rawValue is null, for example
     * 42 gives "42". A null dataTypeId throws NullPointerException.
     */
    public static MethodArgument basic (NodeId dataTypeId, String name, Object rawValue) {
        MethodArgument argument = MethodArgument.builder()
                .dataTypeId(dataTypeId.toString())
                .name(name)
                .value(Objects.isNull(rawValue) ? null : rawValue.toString()).build();
        argument.setRawValue(rawValue);
        return argument;
    }

    /**
     * Leaves dataTypeId and value null, so every argument from here is equal to every other,
     * whatever its raw value.
     */
    public static MethodArgument withRawValue (Object rawValue) {
        return MethodArgument.builder()
                .rawValue(rawValue)
                .build();
    }

    /**
     * All fields are null, so empty arguments are equal to each other and to any withRawValue
     * result.
     */
    public static MethodArgument empty() {
        return MethodArgument.builder().build();
    }
}

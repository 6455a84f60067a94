/*
 * Describes one configuration option with a key and a default value; Lombok generates its
 * constructors, builder, equality and accessors. The four hand-written getters replace Lombok's
 * versions so they carry the svenson ignoreIfNull annotation.
 */
package com.selvavel.model.application.microservice;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.svenson.JSONProperty;

@Data
@Builder
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationOption {

    /**
     * Bean Validation rejects a null or empty key, and likewise defaultValue below, when the
     * object is validated.
     */
    @NotNull()
    @Size(min = 1)
    private String key;

    @NotNull()
    @Size(min = 1)
    private String defaultValue;

    /**
     * Builder.Default keeps true as the value when the builder is used without setting this field;
     * inheritFromOwner works the same way.
     */
    @Builder.Default()
    private boolean overwriteOnUpdate = true;

    private boolean editable;

    private ConfigurationOptionSchema valueSchema;

    @Builder.Default()
    private boolean inheritFromOwner = true;

    @JSONProperty(ignoreIfNull = true)
    public boolean isOverwriteOnUpdate() {
        return overwriteOnUpdate;
    }

    @JSONProperty(ignoreIfNull = true)
    public boolean isEditable() {
        return editable;
    }

    @JSONProperty(ignoreIfNull = true)
    public ConfigurationOptionSchema getValueSchema() {
        return valueSchema;
    }

    @JSONProperty(ignoreIfNull = true)
    public boolean isInheritFromOwner() {
        return inheritFromOwner;
    }
}

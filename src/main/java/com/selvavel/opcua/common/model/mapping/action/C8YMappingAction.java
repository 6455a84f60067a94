package com.selvavel.opcua.common.model.mapping.action;

import com.selvavel.sdk.client.ProcessingMode;

import java.util.EnumSet;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.svenson.JSONProperty;

/**
 * An action that creates platform data (measurement, event or alarm). Its own processing mode, when
 * set, wins over the device type's.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class C8YMappingAction extends MappingAction {

    private ProcessingMode overriddenProcessingMode;

    /**
     * Every processing mode.
     */
    @JSONProperty(ignore = true)
    public Set<ProcessingMode> getSupportedProcessingModes() {
        return EnumSet.allOf(ProcessingMode.class);
    }
}

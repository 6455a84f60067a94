/*
 * Pairs a mapping action with the device it comes from and an optional processing mode, built
 * either through the constructors or the builder.
 */
package com.selvavel.opcua.common.model.mapping;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.sdk.client.ProcessingMode;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
public class ExecutableMappingAction {

    private GId sourceDeviceId;
    private MappingAction mappingAction;
    private ProcessingMode processingMode;

    public ExecutableMappingAction(GId sourceDeviceId, MappingAction mappingAction) {
        this.sourceDeviceId = sourceDeviceId;
        this.mappingAction = mappingAction;
    }

    public ExecutableMappingAction(GId sourceDeviceId, MappingAction mappingAction, ProcessingMode processingMode) {
        this.sourceDeviceId = sourceDeviceId;
        this.mappingAction = mappingAction;
        this.processingMode = processingMode;
    }

    /**
     * Replaces the generated getter: returns empty when the mode was never set, as after the
     * no-argument or two-argument constructor.
     */
    public Optional<ProcessingMode> getProcessingMode() {
        return Optional.ofNullable(processingMode);
    }

}

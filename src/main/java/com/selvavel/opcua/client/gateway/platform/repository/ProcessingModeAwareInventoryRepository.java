/*
 * Replaces the inherited inventory update with one that runs inside a processing-mode context.
 * Being @Primary, it wins when several beans of its type match an unqualified injection. The
 * two-argument update uses the mode it is given, and the one-argument update reads the configured
 * default mode on each call. @SneakyThrows rethrows checked exceptions from callInPMContext
 * without declaring them.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeContext;
import com.selvavel.opcua.common.repository.InventoryRepositoryImpl;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.ProcessingMode;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Repository("pmAwareInventoryRepository")
@Primary
public class ProcessingModeAwareInventoryRepository extends InventoryRepositoryImpl {

    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;

    @Autowired
    private ProcessingModeContext processingModeContext;

    @SneakyThrows
    public ManagedObjectRepresentation update(final ManagedObjectRepresentation managedObject, ProcessingMode processingMode) {
        // The update request made inside this call runs under the given mode; the call returns its
        // result unchanged.
        return processingModeContext.callInPMContext(processingMode, () -> inventoryApi.update(managedObject));
    }

    @SneakyThrows
    public ManagedObjectRepresentation update(final ManagedObjectRepresentation managedObject) {
        return processingModeContext.callInPMContext(processingModeConfiguration.getDefaultUpdateProcessingMode(), () -> inventoryApi.update(managedObject));
    }
}

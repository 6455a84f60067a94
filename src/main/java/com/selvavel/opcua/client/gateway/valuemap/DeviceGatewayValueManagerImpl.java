/*
 * Keeps one inventory managed object per server that holds that server's value map, reachable
 * through an external ID of type "valueMapForServer" equal to the server ID. updateValueMap
 * resolves that object through getManagedObjectForServerMap, which creates it on first use. It
 * then overwrites the object's value fragments and lifetime in one inventory update.
 */
package com.selvavel.opcua.client.gateway.valuemap;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.opcua.common.valuemap.PlatformOpcuaValue;
import com.selvavel.opcua.common.valuemap.ServerValueMap;
import com.selvavel.opcua.common.valuemap.ValueMapRepositoryImpl;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.identity.IdentityApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DeviceGatewayValueManagerImpl extends ValueMapRepositoryImpl {

    private static final Logger log = LoggerFactory.getLogger(DeviceGatewayValueManagerImpl.class);

    @Autowired
    IdentityApi identityApi;
    /**
     * The qualifier selects the "pmAwareInventoryRepository" bean, which is used for both creating
     * and updating the value map object.
     */
    @Autowired
    @Qualifier("pmAwareInventoryRepository")
    InventoryRepository inventoryApi;

    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;


    /**
     * Returns the existing value map object found by the inherited lookup. Only when that lookup
     * fails with HTTP 404 does it create the object and then link the server ID to it, so later
     * lookups find it.
     */
    public ManagedObjectRepresentation getManagedObjectForServerMap(final String serverId) {
        try {
            return findServerValueMapInInventory(serverId);
        } catch (SDKException e) {
            if (e.getHttpStatus() == 404) {
                log.debug("No Server value map managed object found, creating one");
                ManagedObjectRepresentation mo = new ManagedObjectRepresentation();
                mo.setType("c8yInternal_opcuaValueMap");
                // Stores 30 under the "lifetime" fragment; the fragment name is the second
                // argument.
                mo.set(Integer.valueOf(30), "lifetime");
                ManagedObjectRepresentation result = inventoryApi.create(mo);
                ExternalIDRepresentation externalIDRepresentation = new ExternalIDRepresentation();
                externalIDRepresentation.setManagedObject(result);
                externalIDRepresentation.setType("valueMapForServer");
                externalIDRepresentation.setExternalId(serverId);
                // Registered after the create call, because the external ID must point at the new
                // object.
                identityApi.create(externalIDRepresentation);
                log.debug("Successfully created value map object for server {} with id {}", serverId, result.getId().toString());
                return result;
            } else {
                // Any status other than 404 propagates unchanged to the caller.
                throw e;
            }
        }
    }


    /**
     * Stores all the contents of the current value map for specified server into its value map managed object
     * @param serverId the server ID
     * @param serverValueMap the values to store
     */
    public void updateValueMap(String serverId, ServerValueMap serverValueMap) {

        // Can create the object as a side effect when none exists yet.
        GId serverMapMoId = getManagedObjectForServerMap(serverId).getId();
        // A fresh representation carries only the ID, type and fragments set below, so the update
        // sends just these.
        ManagedObjectRepresentation valueMapMo = new ManagedObjectRepresentation();
        valueMapMo.setType("c8yInternal_opcuaValueMap");
        valueMapMo.setId(serverMapMoId);
        serverValueMap.forEach(
                (key, fragmentValue) -> {
                    // Each key becomes its own fragment, for example key "abc" is stored as
                    // "opcuaVal_abc".
                    String fragmentName = "opcuaVal_" + key;
                    valueMapMo.set(PlatformOpcuaValue.toMap(fragmentValue), fragmentName);
                }
        );
        // Replaces the lifetime of 30 set at creation with the map's own value.
        valueMapMo.setProperty("lifetime", serverValueMap.getLifeTime());
        inventoryApi.update(valueMapMo, processingModeConfiguration.getValueMapUpdateProcessingMode());
        log.info("Successfully updated value map mo {} for server ID{}", serverMapMoId.getValue(), serverId);
    }
}

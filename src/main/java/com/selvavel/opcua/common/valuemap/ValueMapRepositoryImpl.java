/*
 * Stores each OPC UA server's value map in the platform inventory as a managed object, reads it
 * back, and keeps an expiring in-memory cache in front of reads. Each value becomes a fragment
 * named with the "opcuaVal_" prefix plus its key, and a "lifetime" property is stored next to
 * them. An external ID of type "valueMapForServer", holding the server's id, links the server to
 * its map object. Subclasses supply getManagedObjectForServerMap, which updateValueMap and
 * fetchServerValueMap use to find the stored object. initializeServerValueCache must run before
 * any cached read or delete, and a cache miss loads through fetchServerValueMap.
 */
package com.selvavel.opcua.common.valuemap;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.identity.ExternalIDCollection;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.inventory.InventoryFilter;
import com.selvavel.sdk.client.inventory.ManagedObjectCollection;

import javax.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringEntryLoader;
import net.jodah.expiringmap.ExpiringMap;
import net.jodah.expiringmap.ExpiringValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class ValueMapRepositoryImpl implements ValueMapRepository {

    private static final Logger log = LoggerFactory.getLogger(ValueMapRepositoryImpl.class);

    @Autowired
    IdentityApi identityApi;

    @Autowired
    InventoryApi inventoryApi;

    /**
     * Keyed by server managed object id; stays null until initializeServerValueCache runs after
     * injection.
     */
    ExpiringMap<String, ServerValueMap> cachedServerValueMaps;

    @PostConstruct
    public void initializeServerValueCache() {
        log.debug("Initializing Server Value Map Cache");
        // No map-wide expiry is set here; each entry gets its own duration from the loader.
        this.cachedServerValueMaps = ExpiringMap.builder()
            .expiringEntryLoader(new ExpiringServerMapEntryLoader())
            .build();
    }

    @Override
    public void updateValueMap(String opcuaManagedObjectId, ServerValueMap serverValueMap) {
        ManagedObjectRepresentation serverMapMo = this.getManagedObjectForServerMap(opcuaManagedObjectId);
        // A null id means nothing is stored yet, which sends the method down the create branch
        // below.
        GId serverMapMoId = serverMapMo == null ? null : serverMapMo.getId();
        ManagedObjectRepresentation valueMapMo = new ManagedObjectRepresentation();
        valueMapMo.setType("c8yInternal_opcuaValueMap");
        valueMapMo.setId(serverMapMoId);
        // Each entry becomes one fragment, e.g. key "temp" is written as "opcuaVal_temp";
        // fetchServerValueMap strips the prefix back off.
        serverValueMap.entrySet().forEach(valueEntry -> {
            String fragmentName = "opcuaVal_" + valueEntry.getKey();
            PlatformOpcuaValue fragmentValue = valueEntry.getValue();
            valueMapMo.set(PlatformOpcuaValue.toMap(fragmentValue), fragmentName);
        });
        valueMapMo.setProperty("lifetime", serverValueMap.getLifeTime());
        // The object is created before the external ID because the ID must point at the created
        // object; this link is what findServerValueMapInInventory later resolves.
        if (serverMapMoId == null) {
            ManagedObjectRepresentation createdMo = this.inventoryApi.create(valueMapMo);
            ExternalIDRepresentation serverMapExternalId = new ExternalIDRepresentation();
            serverMapExternalId.setType("valueMapForServer");
            serverMapExternalId.setExternalId(opcuaManagedObjectId);
            serverMapExternalId.setManagedObject(createdMo);
            this.identityApi.create(serverMapExternalId);
            serverMapMoId = createdMo.getId();
        } else {
            this.inventoryApi.update(valueMapMo);
        }
        log.info("Successfully updated value map mo {} for server ID{}", serverMapMoId.getValue(), opcuaManagedObjectId);
    }

    @Override
    public ServerValueMap fetchServerValueMap(String managedObjectId) {
        ServerValueMap result = new ServerValueMap();
        ManagedObjectRepresentation valueMapMO = getManagedObjectForServerMap(managedObjectId);
        if (valueMapMO == null) {
            log.debug("No persisted value map found in platform for server {}, using empty map",  managedObjectId);
            return result;
        }
        // Only prefixed attributes become values, so "lifetime" and any other attributes are
        // skipped; "opcuaVal_temp" is read back as key "temp".
        valueMapMO.getAttrs().entrySet().forEach(fragment -> {
            String fragmentName = fragment.getKey();
            if (fragmentName.startsWith("opcuaVal_")) {
                String valueKeyname = fragmentName.substring("opcuaVal_".length());
                PlatformOpcuaValue opcuaValue = PlatformOpcuaValue.fromMap(fragment.getValue());
                result.put(valueKeyname, opcuaValue);
            }
        });
        if (valueMapMO.hasProperty("lifetime")) {
            // The stored value is turned into text and parsed, so a value that is not a whole
            // number throws NumberFormatException.
            result.setLifeTime(Long.parseLong(valueMapMO.get("lifetime").toString()));
        }
        return result;
    }

    @Override
    public ServerValueMap fetchServerValueMapCached(String managedObjectId) {
        // containsKey is only used for the log; get runs the loader on a miss or after expiry.
        log.debug("Fetching serverValueMap for server {} (cached: {})", managedObjectId, cachedServerValueMaps.containsKey(managedObjectId));
        return this.cachedServerValueMaps.get(managedObjectId);
    }

    @Override
    public void deleteServerValueMapForServer(String managedObjectId) {
        // Looks the map up through its external ID rather than the subclass lookup; a 404 gives
        // null and nothing is deleted.
        ManagedObjectRepresentation valueMapMO = findServerValueMapInInventoryOrNull(managedObjectId);
        if (valueMapMO != null) {
            log.info("Deleting Server Value Map {}", valueMapMO.getId().getValue());
            // Dropping the cache entry makes the next cached read go back to the platform instead
            // of returning the deleted map.
            this.cachedServerValueMaps.remove(managedObjectId);
            this.inventoryApi.delete(valueMapMO.getId());
        } else {
            log.info("No valuemap exists for server. No need for deleting it.");
        }
    }

    @Override
    public void cleanAwayOrphanedServerValueMaps(String ownerUser) {
        // Only value-map objects owned by the given user are checked.
        InventoryFilter serverMapTypeFilter = InventoryFilter.searchInventory().byType("c8yInternal_opcuaValueMap").byOwner(ownerUser);
        ManagedObjectCollection  allServerValueMaps = this.inventoryApi.getManagedObjectsByFilter(serverMapTypeFilter);
        Iterable<ManagedObjectRepresentation> allServerMapMos =
                allServerValueMaps.get(1000).allPages();
        int cleanedMaps = 0;
        for (ManagedObjectRepresentation serverValueMapMo : allServerMapMos) {
            ExternalIDCollection externalIDCollection = identityApi.getExternalIdsOfGlobalId(serverValueMapMo.getId());
            Iterable<ExternalIDRepresentation> externalIDRepresentations =  externalIDCollection.get(1000).allPages();
            // Starts as true, so a map with no "valueMapForServer" external ID is deleted as well.
            boolean toDelete = true;
            // We only delete a server map if we know that the server that is referenced by the servermap does not exist anymore
            for (ExternalIDRepresentation extId : externalIDRepresentations) {
                if (extId.getType().equalsIgnoreCase("valueMapForServer")) {
                    try {
                        GId referencedServerManagedObjectID = new GId(extId.getExternalId());
                        // A successful get means the server still exists; with several matching
                        // IDs, the last one checked decides.
                        this.inventoryApi.get(referencedServerManagedObjectID);
                        toDelete = false;
                    } catch (SDKException e) {
                        if (e.getHttpStatus() == 404) {
                            toDelete = true;
                        } else {
                            // Any status other than 404 stops the whole cleanup, and maps already
                            // deleted stay deleted.
                            throw e;
                        }
                    }
                }
            }
            if (toDelete) {
                log.info("Deleting orphaned server value map with ID {}", serverValueMapMo.getId().getValue());
                this.inventoryApi.delete(serverValueMapMo.getId());
                cleanedMaps++;
            }
        }
        if (cleanedMaps > 0) {
            log.info("Successfully cleaned away {} orphaned server maps.", cleanedMaps);
        } else {
            log.info("No orphaned server maps found. All good!");
        }
    }

    protected ManagedObjectRepresentation findServerValueMapInInventory(String managedObjectId) {
        // The lookup key is the fixed type plus the server's id, the same pair updateValueMap
        // creates.
        ID serverMapExternalId = new ID("valueMapForServer", managedObjectId);
        ExternalIDRepresentation externalIDRepresentation = identityApi.getExternalId(serverMapExternalId);
        log.info("Found value map for server {} with MO id {}", managedObjectId, externalIDRepresentation.getManagedObject().getId().getValue());
        // A missing external ID or object surfaces as SDKException, which
        // findServerValueMapInInventoryOrNull turns into null on a 404.
        return this.inventoryApi.get(externalIDRepresentation.getManagedObject().getId());
    }

    public ManagedObjectRepresentation findServerValueMapInInventoryOrNull(String managedObjectId) {
        try {
            return findServerValueMapInInventory(managedObjectId);
        } catch (SDKException e) {
            // Only a 404 means "no map"; every other failure is passed on to the caller.
            if (e.getHttpStatus() == 404) {
                log.info("No server value map found for server {}", managedObjectId);
                return null;
            } else {
                throw e;
            }
        }
    }


    /**
     * Subclasses decide how a server id maps to its stored object; returning null makes
     * updateValueMap create one and fetchServerValueMap return an empty map.
     */
    @Override
    public abstract ManagedObjectRepresentation getManagedObjectForServerMap(String serverMapKey);

    /**
     * Returns the live cache itself, so callers can read or change its entries.
     */
    public ExpiringMap<String, ServerValueMap> getCachedServerValueMaps() {
        return this.cachedServerValueMaps;
    }

    /**
     * Non-static so it can call the enclosing fetchServerValueMap.
     */
    private class ExpiringServerMapEntryLoader implements ExpiringEntryLoader<String, ServerValueMap> {
        @Override
        public ExpiringValue<ServerValueMap> load(String serverId) {
            ServerValueMap serverValueMap = fetchServerValueMap(serverId);
            // With CREATED, the entry expires a fixed time after it is loaded, however often it is
            // read; a lifetime of 300 means it is reloaded on the first get after 300 seconds.
            ExpiringValue<ServerValueMap> result = new ExpiringValue<>(serverValueMap, ExpirationPolicy.CREATED, serverValueMap.getLifeTime(), TimeUnit.SECONDS);
            log.info("Cache miss for server value map of server {}, fetched entry from platform. Entry expires in {} seconds ", serverId, result.getDuration());
            return result;
        }
    }

}

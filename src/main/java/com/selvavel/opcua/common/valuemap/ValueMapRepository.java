package com.selvavel.opcua.common.valuemap;

import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

/**
 * Keeps the latest value of each node of a server in one managed object of type
 * c8yInternal_opcuaValueMap, found through the external id "valueMapForServer" = server id.
 */
public interface ValueMapRepository {

    void updateValueMap(String opcuaManagedObjectId, ServerValueMap serverValueMap);

    ServerValueMap fetchServerValueMap(String managedObjectId);

    ServerValueMap fetchServerValueMapCached(String managedObjectId);

    void deleteServerValueMapForServer(String managedObjectId);

    void cleanAwayOrphanedServerValueMaps(String ownerUser);

    ManagedObjectRepresentation getManagedObjectForServerMap(String serverMapKey);
}

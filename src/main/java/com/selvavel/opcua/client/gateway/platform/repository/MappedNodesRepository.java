/*
 * Keeps one mapped-node collection per server id in the ChronicleMap injected under the
 * deviceTypeMappingStore qualifier. create and update both call put, so each one inserts or
 * replaces. get returns null for an id with no entry, and delete on an unknown id leaves the map
 * unchanged. The store field is public and can also be replaced through the setter.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import net.openhft.chronicle.map.ChronicleMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class MappedNodesRepository {

    private static final Logger log = LoggerFactory.getLogger(MappedNodesRepository.class);

    @Autowired
    @Qualifier("deviceTypeMappingStore")
    public ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore;

    public DeviceTypeMappedNodeCollection get(final String serverId) {
        return deviceTypeMappingStore.get(serverId);
    }

    public void update(final String serverId, final DeviceTypeMappedNodeCollection deviceTypeMappedNodeCollection) {
        // Identical to create; there is no check that an entry already exists.
        create(serverId, deviceTypeMappedNodeCollection);
    }

    public void create(final String serverId, final DeviceTypeMappedNodeCollection deviceTypeMappedNodeCollection) {
        deviceTypeMappingStore.put(serverId, deviceTypeMappedNodeCollection);
    }

    public void delete(final String serverId) {
        deviceTypeMappingStore.remove(serverId);
    }

    @Autowired
    public MappedNodesRepository() {

    }

    public void setDeviceTypeMappingStore(ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore) {
        this.deviceTypeMappingStore = deviceTypeMappingStore;
    }
}

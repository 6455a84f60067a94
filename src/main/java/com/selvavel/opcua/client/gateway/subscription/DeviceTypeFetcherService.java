/*
 * Decides which device types a subscription pass should apply, returning either the full set from
 * the repository or only those changed since the previous check. It remembers the time and total
 * count of the last check. The first call always loads everything and seeds that state, and later
 * incremental calls compare counts to spot deletions. The method is synchronized, so one caller at
 * a time reads and updates these fields.
 */
package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.subscription.model.DeviceTypeFetchedItems;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceTypeFetcherService {

    private static final Logger log = LoggerFactory.getLogger(DeviceTypeFetcherService.class);

    @Autowired
    private DeviceTypeRepository deviceTypeRepository;

    /**
     * Not advanced when a caller asks for all device types after the first call, so the next
     * incremental call still looks back to the last incremental check.
     */
    private DateTime lastCheckTimeForUpdates;
    /**
     * Total count seen at the last check, used to detect deletions.
     */
    private Integer lastCheckAllDeviceTypeCount;
    private boolean initialCheckForUpdates = true;

    public synchronized DeviceTypeFetchedItems getDeviceTypesToApply(boolean withAllDeviceTypes) {
        DeviceTypeFetchedItems applyItems;
        // Taken before querying, so changes made during this call are seen again next time rather
        // than missed.
        DateTime currentCheckTimeForUpdates = DateTime.now();
        if (initialCheckForUpdates) {
            lastCheckTimeForUpdates = currentCheckTimeForUpdates;
            lastCheckAllDeviceTypeCount = deviceTypeRepository.getAllDeviceTypeCount();
            withAllDeviceTypes = true;

            this.initialCheckForUpdates = false;
        }

        if (withAllDeviceTypes) {
            applyItems = getAllDeviceTypesToApply();
        } else {
            int currentAllDeviceTypeCount = deviceTypeRepository.getAllDeviceTypeCount();
            List<ManagedObjectRepresentation> lastUpdatedDeviceTypes = deviceTypeRepository.getDeviceTypeMOsUpdatedAfter(lastCheckTimeForUpdates);
            if (lastUpdatedDeviceTypes.isEmpty()) {
                log.debug("No new or updated device type(s) detected after {}", lastCheckTimeForUpdates);
            } else {
                log.info("Detected {} new or updated device type(s) after {}", lastUpdatedDeviceTypes.size(), lastCheckTimeForUpdates);
            }

            int newItemCount = getNewItemCount(lastUpdatedDeviceTypes);
            // Example: last count 10, 2 created since then, current count 11; 11 < 12 means one
            // type was deleted, so everything is reloaded.
            if (currentAllDeviceTypeCount < lastCheckAllDeviceTypeCount + newItemCount) {
                log.info("Detected deletion of {} device type(s). Fetching all device types to update.", ((lastCheckAllDeviceTypeCount + newItemCount) - currentAllDeviceTypeCount));
                applyItems = getAllDeviceTypesToApply();
                applyItems.setDeletionDetected(true);
            } else {
                applyItems = getLastUpdatedDeviceTypesToApply(lastUpdatedDeviceTypes);
            }

            lastCheckAllDeviceTypeCount = currentAllDeviceTypeCount;
            lastCheckTimeForUpdates = currentCheckTimeForUpdates;
        }

        return applyItems;

    }

    private DeviceTypeFetchedItems getAllDeviceTypesToApply() {
        Map<String, DeviceType> deviceTypes = deviceTypeRepository.getAllDeviceTypes();
        return new DeviceTypeFetchedItems(deviceTypes, true);
    }

    private DeviceTypeFetchedItems getLastUpdatedDeviceTypesToApply(List<ManagedObjectRepresentation> deviceTypesMOs) {
        if (deviceTypesMOs.isEmpty()) {
            // No changes yields an empty result rather than a partial map.
            return DeviceTypeFetchedItems.empty();
        }
        final Map<String, DeviceType> deviceTypes = DeviceTypeConverter.toDeviceTypeMap(deviceTypesMOs);
        return new DeviceTypeFetchedItems(deviceTypes, false);
    }

    private int getNewItemCount(List<ManagedObjectRepresentation> deviceTypeMOs) {
        int newItemCount = 0;
        for (ManagedObjectRepresentation deviceTypeMO : deviceTypeMOs) {
            // Only creation after the last check counts as new; types that were merely updated do
            // not change the total and are excluded.
            if (deviceTypeMO.getCreationDateTime().isAfter(lastCheckTimeForUpdates)) {
                newItemCount++;
            }
        }
        return newItemCount;
    }
}

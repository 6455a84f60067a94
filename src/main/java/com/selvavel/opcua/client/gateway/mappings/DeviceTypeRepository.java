/*
 * Reads OPC UA device type definitions from the inventory, which are managed objects of type
 * c8y_OpcuaDeviceType that carry the DeviceType fragment. The full list and the count use the same
 * filter, so the two agree. Single lookups go by inventory id. The full list and single lookups
 * are turned into DeviceType values through DeviceTypeConverter. The query for recently updated
 * types builds its own filter string, because it must also compare lastUpdated, and it returns the
 * raw managed objects.
 */
package com.selvavel.opcua.client.gateway.mappings;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.util.ExtensibilityConverter;
import com.selvavel.opcua.client.gateway.subscription.DeviceTypeConverter;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.QueryParam;
import com.selvavel.sdk.client.inventory.InventoryFilter;
import com.google.common.collect.Lists;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceTypeRepository {

    @Autowired
    private InventoryRepository inventoryRepository;

    public Map<String, DeviceType> getAllDeviceTypes() {
        final InventoryFilter filter = new InventoryFilter().byType("c8y_OpcuaDeviceType").byFragmentType(DeviceType.class);
        // Pages of 1000 are requested, and allPages() walks every page, so the result holds every
        // matching device type and not just the first page.
        final List<ManagedObjectRepresentation> allDeviceTypesMOs = Lists.newLinkedList(
                inventoryRepository.getManagedObjectsByFilter(filter).get(1000).allPages());

        return DeviceTypeConverter.toDeviceTypeMap(allDeviceTypesMOs);
    }

    /**
     * Unlike getAllDeviceTypes, this result is not converted, and it holds only objects whose
     * lastUpdated date is strictly after dateFrom.
     */
    public List<ManagedObjectRepresentation> getDeviceTypeMOsUpdatedAfter(DateTime dateFrom) {
        return Lists.newLinkedList(
                inventoryRepository.getManagedObjects()
                        .get(1000, new DeviceTypeQueryParamDateFrom(dateFrom))
                        .allPages());
    }

    public Integer getAllDeviceTypeCount() {
        final InventoryFilter filter = new InventoryFilter().byType("c8y_OpcuaDeviceType").byFragmentType(DeviceType.class);
        return inventoryRepository.countManagedObjectsByFilter(filter);
    }

    public DeviceType getDeviceType(String deviceTypeId) {
        // The string id is turned into a GId before lookup; the converter gets whatever the
        // repository returns for that id.
        ManagedObjectRepresentation deviceTypeMO = inventoryRepository.get(GId.asGId(deviceTypeId));
        return DeviceTypeConverter.toDeviceType(deviceTypeMO);
    }

    /**
     * A query parameter named "query" whose value is the encoded filter expression built below.
     */
    private static class DeviceTypeQueryParamDateFrom extends QueryParam {

        public DeviceTypeQueryParamDateFrom(DateTime dateFrom) {
            super(() -> "query", getDeviceTypeFilterWithDateFrom(dateFrom));
        }

        /**
         * URLEncoder.encode with a charset name declares a checked exception, which SneakyThrows
         * lets propagate undeclared.
         */
        @SneakyThrows
        private static String getDeviceTypeFilterWithDateFrom(DateTime dateFrom) {
            // Builds, for example, "$filter=(type eq c8y_OpcuaDeviceType and has(<fragment name>)
            // and lastUpdated.date gt '<dateFrom>')". The date text comes from DateTime.toString,
            // which is ISO 8601.
            StringBuilder filterString = new StringBuilder("$filter=").
                    append("(").
                    append("type eq ").append("c8y_OpcuaDeviceType").
                    append(" and has(").append(ExtensibilityConverter.classToStringRepresentation(DeviceType.class)).append(")").
                    append(" and lastUpdated.date gt ").append("'").append(dateFrom).append("'").
                    append(")");
            // The whole string, "$filter=" included, is form-encoded in UTF-8, so spaces become
            // '+' and the quotes and parentheses are percent-escaped.
            return URLEncoder.encode(filterString.toString(), StandardCharsets.UTF_8.toString());
        }
    }
}

/*
 * Converts inventory managed objects into DeviceType models by reading their DeviceType fragment
 * and copying the object's id and last update time onto it. It can also undo HTML escaping on a
 * device type's text fields.
 */
package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;

public class DeviceTypeConverter {

  /**
   * Objects without a DeviceType fragment are dropped; if two share an id, the later one in the
   * list replaces the earlier in the map.
   */
  public static Map<String, DeviceType> toDeviceTypeMap(
      List<ManagedObjectRepresentation> deviceTypesMOs) {
    Map<String, DeviceType> deviceTypes = new HashMap<>();
    deviceTypesMOs.stream()
        .map(DeviceTypeConverter::toDeviceType)
        .filter(Objects::nonNull)
        .forEach(deviceType -> deviceTypes.put(deviceType.getId(), deviceType));
    return deviceTypes;
  }

  /**
   * Returns null when the object carries no DeviceType fragment; otherwise the fragment is updated
   * in place with the object's id and last update time.
   */
  public static DeviceType toDeviceType(ManagedObjectRepresentation deviceTypeMO) {
    DeviceType deviceType = deviceTypeMO.get(DeviceType.class);
    if (Objects.nonNull(deviceType)) {
      deviceType.setId(deviceTypeMO.getId().getValue());
      deviceType.setLastUpdated(deviceTypeMO.getLastUpdatedDateTime());
    }
    return deviceType;
  }

  /**
   * Undoes the HTML escaping that DeviceTypeValidator applies to the text fields. A null device
   * type or field is left as it is.
   */
  public static DeviceType unEscapeHtml(DeviceType deviceType) {
    // Fields are changed on the given object, which is also returned.
    if (Objects.nonNull(deviceType)) {
      deviceType.setName(StringEscapeUtils.unescapeHtml(deviceType.getName()));
      deviceType.setDescription(StringEscapeUtils.unescapeHtml(deviceType.getDescription()));
      deviceType.setReferencedRootNodeId(StringEscapeUtils.unescapeHtml(deviceType.getReferencedRootNodeId()));
      deviceType.setReferencedServerId(StringEscapeUtils.unescapeHtml(deviceType.getReferencedServerId()));
      deviceType.setReferencedServerName(StringEscapeUtils.unescapeHtml(deviceType.getReferencedServerName()));
    }
    return deviceType;
  }

}

package com.selvavel.opcua.client.gateway.subscription;

import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DeviceTypeConverter {

  public static Map<String, DeviceType> toDeviceTypeMap(
      List<ManagedObjectRepresentation> deviceTypesMOs) {
    Map<String, DeviceType> deviceTypes = new HashMap<>();
    deviceTypesMOs.stream()
        .map(DeviceTypeConverter::toDeviceType)
        .forEach(deviceType -> deviceTypes.put(deviceType.getId(), deviceType));
    return deviceTypes;
  }

  public static DeviceType toDeviceType(ManagedObjectRepresentation deviceTypeMO) {
    DeviceType deviceType = deviceTypeMO.get(DeviceType.class);
    // With no DeviceType fragment, null is returned. Id and last-updated are always taken from the
    // managed object, never from the fragment.
    if (Objects.nonNull(deviceType)) {
      deviceType.setId(deviceTypeMO.getId().getValue());
      deviceType.setLastUpdated(deviceTypeMO.getLastUpdatedDateTime());
    }
    return deviceType;
  }

}

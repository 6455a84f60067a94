// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import com.selvavel.sdk.client.alarm.AlarmApi;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.devicecontrol.DeviceCredentialsApi;
import com.selvavel.sdk.client.event.EventApi;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.inventory.BinariesApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.measurement.MeasurementApi;
import com.selvavel.sdk.client.option.SystemOptionApi;

/**
 * A connection to the platform with one set of credentials, and the APIs that use it.
 */
public interface Platform {

    RestOperations rest();

    InventoryApi getInventoryApi();

    IdentityApi getIdentityApi();

    AlarmApi getAlarmApi();

    EventApi getEventApi();

    MeasurementApi getMeasurementApi();

    DeviceControlApi getDeviceControlApi();

    BinariesApi getBinariesApi();

    SystemOptionApi getSystemOptionApi();

    DeviceCredentialsApi getDeviceCredentialsApi();
}

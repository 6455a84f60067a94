/*
 * Fixed alarm statuses; asAlarmStatus maps a name to its constant and passes null through.
 */
package com.selvavel.model.event;

public enum SelvavelAlarmStatuses implements AlarmStatus {
    ACTIVE, ACKNOWLEDGED, CLEARED;

    public static SelvavelAlarmStatuses asAlarmStatus(final String status) {
        return status == null ? null : valueOf(status);
    }

}

package com.selvavel.model.event;

import com.selvavel.model.ExtensibleEnum;

/**
 * Implemented by SelvavelAlarmStatuses; lets statuses be typed through this interface.
 */
public interface AlarmStatus extends ExtensibleEnum{

}

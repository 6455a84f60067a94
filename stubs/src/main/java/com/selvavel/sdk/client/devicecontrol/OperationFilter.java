// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.devicecontrol;

import com.selvavel.model.operation.OperationStatus;
import com.selvavel.model.util.ExtensibilityConverter;
import com.selvavel.sdk.client.BaseFilter;

/**
 * Filter of operations: target device, command fragment, status.
 */
public class OperationFilter extends BaseFilter {

    public OperationFilter byDevice(String deviceId) {
        put("deviceId", deviceId);
        return this;
    }

    /**
     * Operations that carry the fragment of the given class.
     */
    public OperationFilter byFragmentType(Class<?> fragmentClass) {
        put("fragmentType", ExtensibilityConverter.classToStringRepresentation(fragmentClass));
        return this;
    }

    public OperationFilter byStatus(OperationStatus status) {
        put("status", status == null ? null : status.name());
        return this;
    }
}

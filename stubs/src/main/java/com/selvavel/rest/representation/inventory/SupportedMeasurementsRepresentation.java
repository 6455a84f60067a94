// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.rest.representation.BaseResourceRepresentation;

import java.util.List;

import org.svenson.JSONProperty;

/**
 * The measurement fragment names a managed object has data for:
 * {"c8y_SupportedMeasurements": [...]}.
 */
public class SupportedMeasurementsRepresentation extends BaseResourceRepresentation {

    private List<String> supportedMeasurements;

    @JSONProperty("c8y_SupportedMeasurements")
    public List<String> getSupportedMeasurements() {
        return supportedMeasurements;
    }

    @JSONProperty("c8y_SupportedMeasurements")
    public void setSupportedMeasurements(List<String> supportedMeasurements) {
        this.supportedMeasurements = supportedMeasurements;
    }
}

// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.rest.representation.BaseResourceRepresentation;

import java.util.List;

import org.svenson.JSONProperty;

/**
 * The measurement series ("fragment.series") a managed object has data for:
 * {"c8y_SupportedSeries": [...]}.
 */
public class SupportedSeriesRepresentation extends BaseResourceRepresentation {

    private List<String> supportedSeries;

    @JSONProperty("c8y_SupportedSeries")
    public List<String> getSupportedSeries() {
        return supportedSeries;
    }

    @JSONProperty("c8y_SupportedSeries")
    public void setSupportedSeries(List<String> supportedSeries) {
        this.supportedSeries = supportedSeries;
    }
}

// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.measurement;

import com.selvavel.rest.representation.BaseCollectionRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.svenson.JSONTypeHint;

/**
 * Several measurements: {"measurements": [...]}, the body of a bulk create and a page of the
 * measurement collection.
 */
public class MeasurementCollectionRepresentation extends BaseCollectionRepresentation<MeasurementRepresentation> {

    private List<MeasurementRepresentation> measurements = new ArrayList<>();

    @JSONTypeHint(MeasurementRepresentation.class)
    public List<MeasurementRepresentation> getMeasurements() {
        return measurements;
    }

    @JSONTypeHint(MeasurementRepresentation.class)
    public void setMeasurements(List<MeasurementRepresentation> measurements) {
        this.measurements = measurements;
    }

    @Override
    protected List<MeasurementRepresentation> elements() {
        return measurements;
    }
}

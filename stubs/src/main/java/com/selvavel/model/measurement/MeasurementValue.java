// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.measurement;

import java.math.BigDecimal;

import org.svenson.JSONProperty;

/**
 * One series value of a measurement: {"value": n, "unit": "..."}.
 */
public class MeasurementValue {

    private BigDecimal value;
    private String unit;

    public MeasurementValue() {
    }

    public MeasurementValue(BigDecimal value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}

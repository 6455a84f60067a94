/*
 * Configures measurement creation, derives series and fragment names from a node id when none are
 * set, and copies itself along with its inherited settings.
 */
package com.selvavel.opcua.common.model.mapping.action;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode(callSuper = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MeasurementCreation extends C8YMappingAction {

    private String series;
    private String fragmentName;
    private String unit;

    /**
     * This constructor leaves fragmentName null, so getFragmentName falls back to the name derived
     * from the node id.
     */
    public MeasurementCreation(String series, String unit) {
        this.series = series;
        this.unit = unit;
    }

    public String getSeriesName(String nodeId) {
        if (!StringUtils.isBlank(series)) {
            return series.trim();
        }
        // Example: with a blank series and nodeId "ns=2;s=Temp.1" this returns "series_ns2sTemp1";
        // a null nodeId that reaches this fallback throws NullPointerException.
        return "series_" + simplify(nodeId);
    }

    public String getFragmentName(String nodeId) {
        if (!StringUtils.isBlank(fragmentName)) {
            return fragmentName.trim();
        }
        return "measurement_" + simplify(nodeId);
    }

    private String simplify(String nodeId) {
        // Removes every character other than ASCII letters and digits, so distinct ids such as
        // "a.b" and "ab" map to the same name.
        return nodeId.replaceAll("[^a-zA-Z0-9]", "");
    }

    @Override
    public MeasurementCreation copy() {
        MeasurementCreation newInstance = new MeasurementCreation(series, fragmentName, unit);
        newInstance.setType(getType());
        newInstance.setStaticFragments(getStaticFragments());
        newInstance.setOverriddenProcessingMode(getOverriddenProcessingMode());
        for (String attrKey : propertyNames()) {
            newInstance.setProperty(attrKey, getProperty(attrKey));
        }
        return newInstance;
    }

    @Override
    public String getMappingActionName() {
        return "Measurement";
    }

}

/*
 * Holds CPU and memory totals together with the detail entries they come from, and converts to and
 * from plain maps by a JSON round trip. withUsage appends details and recomputes the totals from
 * the whole list. aggregate instead adds another instance's totals and details onto this one
 * without recomputing, so its totals can differ from the sums of its details.
 */
package com.selvavel.model.mongotenant;

import com.selvavel.model.JSONBase;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections.MapUtils;
import org.svenson.JSONTypeHint;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ResourceUsage {

    @Builder.Default
    private Long cpu = 0L;

    @Builder.Default
    private Long memory = 0L;

    @Builder.Default
    private List<ResourceUsageDetails> usedBy = new ArrayList<>();

    /**
     * A null or empty map yields zero totals and an empty list; otherwise the map is written to
     * JSON and parsed back into this type.
     */
    public static ResourceUsage fromMap(Map<String, Object> map) {
        if (MapUtils.isEmpty(map)) {
            return new ResourceUsage();
        }
        return JSONBase.getJSONParser().parse(ResourceUsage.class, JSONBase.getJSONGenerator().forValue(map));
    }

    /**
     * A null argument yields an empty immutable map rather than null.
     */
    public static Map<String, Object> asMap(ResourceUsage resources) {
        if (resources == null) {
            return ImmutableMap.of();
        }
        return JSONBase.fromJSON(JSONBase.getJSONGenerator().forValue(resources), Map.class);
    }

    /**
     * The hint lets the JSON parser build list elements as ResourceUsageDetails instead of plain
     * maps.
     */
    @JSONTypeHint(ResourceUsageDetails.class)
    public List<ResourceUsageDetails> getUsedBy() {
        return usedBy;
    }

    // Appends the given details and recomputes the totals from all details
    public ResourceUsage withUsage(List<ResourceUsageDetails> resourceUsageDetails) {
        // Copies into a new mutable list, so a null or unmodifiable current list still accepts the
        // additions.
        List<ResourceUsageDetails> mergedUsedBy = Lists.newArrayList(MoreObjects.firstNonNull(usedBy, Collections.emptyList()));
        mergedUsedBy.addAll(resourceUsageDetails);
        setUsedBy(mergedUsedBy);
        // Any totals set earlier are replaced; for example, cpu 5 with no details, after adding
        // one detail of cpu 2, becomes cpu 2.
        recalculateCpuAndMemory();
        return this;
    }

    /**
     * Null fields on either side count as zero or empty.
     */
    public void aggregate(ResourceUsage resources) {
        if (resources == null) {
            return;
        }

        if (cpu == null) {
            cpu = 0L;
        }
        if (memory == null) {
            memory = 0L;
        }
        if (usedBy == null) {
            usedBy = new ArrayList<>();
        }
        cpu += MoreObjects.firstNonNull(resources.getCpu(), 0L);
        memory += MoreObjects.firstNonNull(resources.getMemory(), 0L);
        if (resources.getUsedBy() != null) {
            usedBy.addAll(resources.getUsedBy());
        }
    }

    private void recalculateCpuAndMemory() {
        long cpu = 0;
        long memory = 0;
        // Each detail needs a non-null cpu and memory, since unboxing a null here throws.
        for (ResourceUsageDetails detail : getUsedBy()) {
            cpu += detail.getCpu();
            memory += detail.getMemory();
        }
        setCpu(cpu);
        setMemory(memory);
    }

}

/*
 * Describes one contributor to a ResourceUsage: its name, cpu, memory and cause, each of which may
 * be null.
 */
package com.selvavel.model.mongotenant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ResourceUsageDetails {

    private String name;

    private Long cpu;

    private Long memory;

    private String cause;

}

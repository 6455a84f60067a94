package com.selvavel.opcua.client.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One reference of a scanned node: the reference type and its label (the inverse name for an
 * inverse reference), the node at the other end with its label and browse name, and whether the
 * reference is inverse and hierarchical.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReferenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String referenceId;
    private String targetId;
    private String referenceLabel;
    private String targetLabel;
    private String targetBrowseName;
    private boolean inverse;
    private boolean hierarchical;

    /**
     * A reference found by a light scan, which knows only the target and its browse name.
     */
    public ReferenceInfo(String referenceId, String targetId, String targetBrowseName, boolean inverse, boolean hierarchical) {
        this(referenceId, targetId, null, null, targetBrowseName, inverse, hierarchical);
    }
}

/*
 * Value key for grouping cyclic reads: two keys are equal and hash alike only when parameters,
 * device type id, root node id and bulk number all match, so one group split into numbered bulks
 * gets one key per bulk.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import c8y.ua.data.CyclicReadParameters;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class CyclicReadGroupKey {

    private CyclicReadParameters parameters;
    private String deviceTypeId;
    private String rootNodeId;
    private int bulkNo;

    public CyclicReadGroupKey(CyclicReadParameters parameters, String deviceTypeId, String rootNodeId, int bulkNo) {
        this.parameters = parameters;
        this.deviceTypeId = deviceTypeId;
        this.rootNodeId = rootNodeId;
        this.bulkNo = bulkNo;
    }
}

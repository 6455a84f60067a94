/*
 * Holds one subscription id and the list of item ids added to it; the list starts empty, so
 * addItemId can append right away.
 */
package com.selvavel.opcua.client.model;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class SubscriptionResult {
    private UnsignedInteger subscriptionId;
    private List<UnsignedInteger> itemIds;

    public SubscriptionResult() {
        itemIds = new ArrayList<>();
    }

    public void addItemId(UnsignedInteger itemId) {
        itemIds.add(itemId);
    }

    public void setSubscriptionId(UnsignedInteger subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Replaces the list reference itself, so passing null makes later addItemId calls throw.
     */
    public void setItemIds(List<UnsignedInteger> itemIds) {
        this.itemIds = itemIds;
    }
}

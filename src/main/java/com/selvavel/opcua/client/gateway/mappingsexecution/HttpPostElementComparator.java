/*
 * Orders HTTP post elements for processing: any element never retried sorts before one that was,
 * and the id breaks every remaining tie.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import com.selvavel.opcua.client.gateway.mappingsexecution.model.HttpPostElement;

import java.util.Comparator;
import java.util.Objects;

class HttpPostElementComparator implements Comparator<HttpPostElement> {

    private static final int LESS_THAN = -1;
    private static final int GREATER_THAN = 1;

    @Override
    public int compare(HttpPostElement aPostElement, HttpPostElement bPostElement) {
        if (!aPostElement.everRetried() && bPostElement.everRetried()) {
            return LESS_THAN;
        } else if (aPostElement.everRetried() && !bPostElement.everRetried()) {
            return GREATER_THAN;
        }
        // When both have a last try time, the earlier one sorts first; for example times 100 and
        // 250 give -150, so the first element leads.
        if (Objects.nonNull(aPostElement.getLastTryAt()) && Objects.nonNull(bPostElement.getLastTryAt())) {
            long diff = aPostElement.getLastTryAt() - bPostElement.getLastTryAt();
            if (diff == 0) { // last retry at is the same
                // With equal try times the higher sequence number sorts first, the reverse of the
                // branch below.
                diff = bPostElement.getSequence() - aPostElement.getSequence();
            }
            return diff == 0 ? aPostElement.getId().compareTo(bPostElement.getId()) : (int) diff;
        } else { // order by sequence number so older elements are worked first
            // If either last try time is null, ascending sequence decides.
            long diff = aPostElement.getSequence() - bPostElement.getSequence();
            return diff == 0 ? aPostElement.getId().compareTo(bPostElement.getId()) : (int) diff;
        }
    }

}

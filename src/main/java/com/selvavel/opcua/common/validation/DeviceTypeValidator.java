/*
 * Checks a DeviceType request and returns either the same object, normalised, or every error
 * message found. validateParameter runs independent checks on the escaped text fields, the name,
 * the apply constraints, the subscription type and the three browse-path lists. vavr's
 * Validation.combine gathers the failures of all of them rather than stopping at the first.
 * Several checks mutate the input as they go: text fields are HTML-escaped, a missing subscription
 * type becomes SubscriptionType.none(), and subscription defaults are filled in. Only when all
 * seven checks pass does update write the checked values back onto the DeviceType.
 */
package com.selvavel.opcua.common.validation;

import c8y.ua.data.BrowsePathProperty;
import c8y.ua.data.BrowsePathSubscription;
import c8y.ua.data.SubscriptionParameters;
import c8y.ua.data.SubscriptionType;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.common.model.mapping.ApplyConstraints;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.model.mapping.DeviceTypeMappingEntry;
import com.selvavel.opcua.common.model.mapping.UaEventMapping;
import com.galbevo.ua.stack.core.DeadbandType;

import io.vavr.collection.Seq;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DeviceTypeValidator {

    /**
     * Inclusive upper limit for samplingRate; a larger value is rejected.
     */
    private static final int MAX_SAMPLING_RATE = 604800000;
    /**
     * Inclusive upper limit for an optional queueSize.
     */
    private static final int MAX_QUEUE_SIZE = 1000000;

    /**
     * Message used both for a null deviceType and for an empty name.
     */
    public String emptyDeviceTypeName = "deviceType name cannot be empty";

    public Validation<Seq<String>, DeviceType> validateParameter(DeviceType deviceType) {
        // A null deviceType returns at once, because every other check reads its fields.
        if (Objects.isNull(deviceType)) {
            return Validation.invalid(io.vavr.collection.List.of(emptyDeviceTypeName));
        }
        // Arguments are evaluated left to right, so the name that validateEmpty checks, and that
        // update later stores, is already escaped. If all seven results are valid, their values
        // reach update in the same order; otherwise every message is collected into the Seq and
        // update is not called. For example, an empty name plus a CyclicRead type with no rate
        // yields two messages.
        return Validation.combine(
                validateAndSanitizeRequest(deviceType),
                validateEmpty(deviceType.getName()),
                validateNodeIds(deviceType.getApplyConstraints()),
                validateSubscriptionType(deviceType.getSubscriptionType()),
                validateLists(Try.of(deviceType::getMappings).getOrNull()),
                validateLists(Try.of(deviceType::getUaEventMappings).getOrNull()),
                validateLists(Try.of(deviceType::getOverriddenSubscriptions).getOrNull()))
                .ap(this::update);
    }

    private Validation<String, String> validateEmpty(String value) {
        // isEmpty rejects only null and the empty string, so a name made of spaces passes.
        return StringUtils.isEmpty(value)
                ? Validation.invalid(emptyDeviceTypeName)
                : Validation.valid(value);
    }

    /**
     * Mutates the given object. Escaping is not idempotent: validating the same object twice turns
     * & into &amp; and then into &amp;amp;.
     */
    private Validation<String, DeviceType> validateAndSanitizeRequest(DeviceType deviceType) {
        if (Objects.isNull(deviceType)) {
            return Validation.invalid(emptyDeviceTypeName);
        }
        // Only these five text fields are escaped, and a null field stays null.
        deviceType.setName(escapeHtmlAndJavaScript(deviceType.getName()));
        deviceType.setDescription(escapeHtmlAndJavaScript(deviceType.getDescription()));
        deviceType.setReferencedRootNodeId(escapeHtmlAndJavaScript(deviceType.getReferencedRootNodeId()));
        deviceType.setReferencedServerId(escapeHtmlAndJavaScript(deviceType.getReferencedServerId()));
        deviceType.setReferencedServerName(escapeHtmlAndJavaScript(deviceType.getReferencedServerName()));
        return Validation.valid(deviceType);
    }

    private Validation<String, ApplyConstraints> validateNodeIds(ApplyConstraints applyConstraints) {
        if (!Objects.isNull(applyConstraints)) {
            Collection<String> nodeIds = applyConstraints.getMatchesNodeIds();
            // A null or empty list of node ids is accepted without parsing.
            if (CollectionUtils.isNotEmpty(nodeIds)) {
                String invalidNodes = "";
                // Every id is tried, so that one message lists all bad ids, each followed by a
                // newline; two bad ids x and y give the prefix followed by x, newline, y, newline.
                for (String nodeId : nodeIds) {
                    try {
                        NodeIds.parseExpandedNodeId(nodeId);
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // Only IllegalArgumentException marks an id invalid; any other exception
                        // from the parser propagates out of the validation.
                        invalidNodes = invalidNodes + nodeId + "\n";
                    }
                }
                if (StringUtils.isNotEmpty(invalidNodes)) {
                    return Validation
                            .invalid("Invalid string representation of a nodeId: " + invalidNodes);
                }
            }
        }
        return Validation.valid(applyConstraints);
    }

    private Validation<String, SubscriptionType> validateSubscriptionType(SubscriptionType subscriptionType) {
        SubscriptionType newSubscriptionType;
        // A missing type, or a type with no name, is replaced by SubscriptionType.none() and
        // accepted; update then stores this new object on the DeviceType.
        if (Objects.isNull(subscriptionType) || Objects.isNull(subscriptionType.getType())) {
            newSubscriptionType = SubscriptionType.none();
            return Validation.valid(newSubscriptionType);
        }
        // CyclicRead is matched case-sensitively, and only the presence of a rate is checked, not
        // its range.
        if (subscriptionType.getType().equals("CyclicRead") && (Objects.isNull(subscriptionType.getCyclicReadParameters()) ||
                Objects.isNull(subscriptionType.getCyclicReadParameters().getRate()))) {
            return Validation.invalid("cyclicReadParameters in subscriptionType cannot be null");
        }
        // Subscription is matched ignoring case; its checks stop at the first problem, so at most
        // one message comes from here.
        if (subscriptionType.getType()
                .equalsIgnoreCase("Subscription")) {
            if (Objects.isNull(subscriptionType.getSubscriptionParameters())) {
                return Validation.invalid("subscriptionParameters cannot be null");
            }
            SubscriptionParameters subScriptionParameters = subscriptionType.getSubscriptionParameters();
            if (Objects.isNull(subScriptionParameters.getSamplingRate())) {
                return Validation.invalid("samplingRate in subscriptionType.subscriptionParameters cannot be null");
            }
            // A sampling rate passes only if it is greater than 0 and at most MAX_SAMPLING_RATE.
            if (subScriptionParameters.getSamplingRate() <= 0) {
                return Validation
                        .invalid("samplingRate in subscriptionType.subscriptionParameters cannot be 0 or less");
            }
            if (subScriptionParameters.getSamplingRate() > MAX_SAMPLING_RATE) {
                return Validation
                        .invalid("samplingRate in subscriptionType.subscriptionParameters cannot exceed "
                                + MAX_SAMPLING_RATE);
            }
            // queueSize may be absent; when present, it must be greater than 0 and at most
            // MAX_QUEUE_SIZE.
            if (Objects.nonNull(subScriptionParameters.getQueueSize())) {
                if (subScriptionParameters.getQueueSize() <= 0) {
                    return Validation
                            .invalid("queueSize in subscriptionType.subscriptionParameters cannot be 0 or less");
                }
                if (subScriptionParameters.getQueueSize() > MAX_QUEUE_SIZE) {
                    return Validation
                            .invalid("queueSize in subscriptionType.subscriptionParameters cannot exceed "
                                    + MAX_QUEUE_SIZE);
                }
            }
            // A deadband type other than None (compared ignoring case) needs a deadbandValue that
            // is present and not zero; a negative value passes this check.
            if (Objects.nonNull(subScriptionParameters.getDeadbandType())
                    && !subScriptionParameters.getDeadbandType().equalsIgnoreCase(DeadbandType.None.name())) {
                if (Objects.isNull(subScriptionParameters.getDeadbandValue()) || subScriptionParameters.getDeadbandValue()==0d) {
                    return Validation.invalid("deadBandValue cannot be null or 0");
                }
            }
            // Defaults are written into the request only after every check above has passed: a
            // blank trigger becomes StatusValue, and a missing discardOldest becomes true.
            if (StringUtils.isBlank(subScriptionParameters.getDataChangeTrigger())) {
                subScriptionParameters.setDataChangeTrigger("StatusValue");
            }
            if (Objects.isNull(subScriptionParameters.getDiscardOldest())) {
                subScriptionParameters.setDiscardOldest(true);
            }
        }
        return Validation.valid(subscriptionType);
    }

    private <T extends BrowsePathProperty> Validation<String, List<T>> validateLists(
            List<T> propertyList) {
        // A null list is valid and hands null on to update.
        if (Objects.nonNull(propertyList)) {
            int errCount = 0;
            String typeError = "";
            // Duplicates are found by comparing whole browse paths with List equality, and only
            // for DeviceTypeMappingEntry items.
            Set<List<String>> allBrowsePaths = new HashSet<>();
            for (T sub : propertyList) {
                // A browse path is usable when it exists, holds no null and has no empty segment;
                // an empty path passes, because allMatch over nothing is true.
                if (!Objects.isNull(sub.getBrowsePath()) && !sub.getBrowsePath()
                        .contains(null)
                        && sub.getBrowsePath()
                        .parallelStream()
                        .allMatch(StringUtils::isNoneEmpty)) {
                    if (sub instanceof DeviceTypeMappingEntry) {
                        if (allBrowsePaths.contains(sub.getBrowsePath())) {
                            typeError = "Duplicate browsePath " + sub.getBrowsePath() + " not allowed.";
                            errCount++;
                            // A duplicate ends the scan, so later entries go unchecked and
                            // errCount counts only the faults seen so far.
                            break;
                        } else {
                            allBrowsePaths.add(sub.getBrowsePath());
                        }
                    }
                    // An eventTypeId that is null or empty sets the message but not errCount, so
                    // the result starts with "At least 0 entry(ies)"; a later event error replaces
                    // an earlier one.
                    if (sub instanceof UaEventMapping) {
                        if (Objects.isNull(((UaEventMapping) sub).getEventTypeId())) {
                            typeError = "The eventTypeId cannot be null.";
                        } else if (((UaEventMapping) sub).getEventTypeId().isEmpty()) {
                            typeError = "The eventTypeId cannot be empty.";
                        }
                    } else if (sub instanceof BrowsePathSubscription) {
                        // A subscription entry without a usable type is given
                        // SubscriptionType.none() rather than rejected.
                        if (Objects.isNull(((BrowsePathSubscription) sub).getSubscriptionType()) ||
                                Objects.isNull(((BrowsePathSubscription) sub).getSubscriptionType().getType()) ||
                                ((BrowsePathSubscription) sub).getSubscriptionType().getType().isEmpty()) {
                            ((BrowsePathSubscription) sub).setSubscriptionType(SubscriptionType.none());
                        }
                    }
                } else {
                    // A bad browse path only increments the count; no text is recorded for the
                    // entry.
                    errCount++;
                }
            }
            // For example, two entries with bad paths and no other error give "At least 2
            // entry(ies) has(ve) a not valid browsePath. " with nothing after it.
            return (errCount > 0 || !typeError.isEmpty())
                    ? Validation
                    .invalid("At least " + errCount + " entry(ies) has(ve) a not valid browsePath. " + typeError)
                    : Validation.valid(propertyList);
        }
        return Validation.valid(null);
    }

    /**
     * Receives the seven validated values in combine's order; the first is the same, already
     * escaped deviceType, so it is updated in place and returned.
     */
    private DeviceType update(DeviceType deviceType, String name, ApplyConstraints applyConstraints, SubscriptionType subscriptionType,
                              List<DeviceTypeMappingEntry> mappings, List<UaEventMapping> uaEventMappings, List<BrowsePathSubscription> overriddenSubscriptions) {
        deviceType.setName(name);
        deviceType.setMappings(mappings);
        deviceType.setSubscriptionType(subscriptionType);
        deviceType.setOverriddenSubscriptions(overriddenSubscriptions);
        deviceType.setUaEventMappings(uaEventMappings);
        deviceType.setApplyConstraints(applyConstraints);
        return deviceType;
    }

    /**
     * Applies HTML escaping only, e.g. <b> becomes &lt;b&gt;; null passes through unchanged.
     */
    private String escapeHtmlAndJavaScript(String value) {
        if (Objects.nonNull(value)) {
            value = StringEscapeUtils.escapeHtml(value);
        }
        return value;
    }

}

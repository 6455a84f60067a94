/*
 * Subscription request that pairs an inherited browse path with a subscription type, built through
 * Lombok and compared including the superclass fields.
 */
package c8y.ua.data;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BrowsePathSubscription extends BrowsePathProperty implements Serializable {
    private SubscriptionType subscriptionType;

    public BrowsePathSubscription() {
    }

    @Builder
    public BrowsePathSubscription(List<String> browsePath, SubscriptionType subscriptionType) {
        super(browsePath);
        this.subscriptionType = subscriptionType;
    }

    /**
     * Seeds a builder with both current fields, so a modified copy can be built while this
     * instance stays unchanged.
     */
    public BrowsePathSubscriptionBuilder toBuilder() {
        return new BrowsePathSubscriptionBuilder().browsePath(browsePath).subscriptionType(subscriptionType);
    }
}

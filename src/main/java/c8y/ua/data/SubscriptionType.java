/*
 * Describes how a data point is polled, by a type of "None", "CyclicRead" or "Subscription"
 * together with the matching parameter object. Static factories build each kind, and the rate and
 * max-age setters create the cyclic-read parameters on first use. isValid dispatches on the type
 * to the nested object's own check. Cyclic-read parameters can also come from a dynamic "rate"
 * property held by the svenson base class, which getCyclicReadParameters turns into an object and
 * stores in the field.
 */
package c8y.ua.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.svenson.AbstractDynamicProperties;
import org.svenson.JSONProperty;

@Data
public class SubscriptionType extends AbstractDynamicProperties {

    private static final Logger log                              = LoggerFactory.getLogger(SubscriptionType.class);
    public static final String  SUBSCRIPTION_TYPE_CYCLIC_READ    = "CyclicRead";
    public static final String  SUBSCRIPTION_TYPE_SUBSCRIPTION   = "Subscription";
    public static final String  SUBSCRIPTION_TYPE_NONE           = "None";
    /**
     * Name of the dynamic property read when no cyclic-read parameters were set explicitly.
     */
    private static final String ATTR_CYCLIC_READ_RATE            = "rate";

    private String                       type;
    private SubscriptionParameters       subscriptionParameters  = null;
    private CyclicReadParameters         cyclicReadParameters    = null;

    public SubscriptionType() {
    }

    public static SubscriptionType none() {
        SubscriptionType none = new SubscriptionType();
        none.setType(SUBSCRIPTION_TYPE_NONE);
        return none;
    }

    public static SubscriptionType subscribe(Long interval) {
        SubscriptionType s = new SubscriptionType();
        // Arguments follow field order, so interval becomes samplingRate. Trigger and
        // discardOldest are passed as null rather than taking the builder defaults, and isValid
        // does not check a null trigger.
        SubscriptionParameters parameters =  new SubscriptionParameters(interval,null, null, null, null,null, null);
        s.setSubscriptionParameters(parameters);
        s.setType(SUBSCRIPTION_TYPE_SUBSCRIPTION);
        return s;
    }


    public static SubscriptionType cyclicRead(Long interval) {
        SubscriptionType subscriptionType = new SubscriptionType();
        subscriptionType.setType(SUBSCRIPTION_TYPE_CYCLIC_READ);
        subscriptionType.setRate(interval);

        return subscriptionType;
    }

    /**
     * Both setters create the parameter object on first use, so setRate followed by setMaxAge
     * fills the same instance.
     */
    public void setRate(Long cyclicRate) {
        if (cyclicReadParameters == null){
            cyclicReadParameters = new CyclicReadParameters();
        }
        cyclicReadParameters.setRate(cyclicRate);
    }

    public void setMaxAge(double maxAge) {
        if (cyclicReadParameters == null){
            cyclicReadParameters = new CyclicReadParameters();
        }
        cyclicReadParameters.setMaxAge(maxAge);
    }

    /**
     * Checks if required attributes depending on given type are in valid state
     *
     * @return if valid
     */
    @JsonIgnore
    @JSONProperty(ignore = true)
    public boolean isValid() {
        if (type == null) {
            return false;
        }
        switch (type) {
        case SUBSCRIPTION_TYPE_NONE:
            return true;
        case SUBSCRIPTION_TYPE_CYCLIC_READ:
            // The getter is used rather than the field, so a rate held only as a dynamic property
            // is turned into parameters and cached by this check.
            CyclicReadParameters cyclicReadParameters  = getCyclicReadParameters();
            return !Objects.isNull(cyclicReadParameters) && cyclicReadParameters.isValid();
        case SUBSCRIPTION_TYPE_SUBSCRIPTION:
            return !Objects.isNull(subscriptionParameters) && subscriptionParameters.isValid();
        default:
            return false;
        }
    }

    /**
     * Returns explicit parameters if set, null for type "none" in any letter case, else builds and
     * caches them from the dynamic "rate" property. A null type with no parameters set gives
     * null.
     */
    public CyclicReadParameters getCyclicReadParameters() {
        if(!Objects.isNull(this.cyclicReadParameters)){
            return this.cyclicReadParameters;
        }
        // Matched case-insensitively, whereas isValid accepts only the exact constant.
        if( type == null || type.equalsIgnoreCase("NONE")){ return null; }
        CyclicReadParameters directCyclicReadParameters = new CyclicReadParameters();
        if (hasProperty(ATTR_CYCLIC_READ_RATE)) {
            Object rateObject = getProperty(ATTR_CYCLIC_READ_RATE);
            if (rateObject instanceof Number) {
                directCyclicReadParameters.setRate(((Number) rateObject).longValue());
            } else if (rateObject instanceof String) {
                try {
                    directCyclicReadParameters.setRate(Long.valueOf(rateObject.toString()));
                } catch (NumberFormatException e) {
                    log.error("Cyclic read rate parameter cannot be set",e);
                    return null;
                }
            }
        }
        // Cached even when no usable rate was found, because the property was absent or was
        // neither a number nor a string, leaving an object whose rate was never set.
        this.cyclicReadParameters = directCyclicReadParameters;
        return this.cyclicReadParameters;
    }
}

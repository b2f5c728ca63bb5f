/*
 * Decides whether one firewall rule masks another by comparing a single property chosen at
 * construction: packet type, app GUID list, direction or firewall type. The constructor picks a
 * matching extractor and comparison function once. addRule runs the extractor and caches each
 * non-null result by rule index, removeRule drops it, and isMasked looks up both cached values and
 * applies the comparison. A rule with no entry counts as one that leaves the property unset.
 */
package com.pelvanix.events.firewall.mask;

import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.vmware.vcenter.core.FirewallPacketType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This masking stage match masked and masking rules based on some simple properties
 * <p>
 * {@link MaskingTypes.SimpleProperty} enum defines the type of property evaluated in this stage
 * Simple property corresponds to a direct mapping in {@link RuleDataDO} model.
 */

public class SimplePropertyMaskingStage extends BooleanMaskingStage {

    private static final Logger logger = LoggerFactory.getLogger(SimplePropertyMaskingStage.class);

    /**
     * Used only in the debug log in isMasked.
     */
    private MaskingTypes.SimpleProperty propertyType;

    /**
     * Maps rule index to extracted property. A ConcurrentHashMap holds no null values, so addRule
     * skips null properties, and a missing key means the property is unset.
     */
    private final Map<Integer, Object> rulePropertyMap = new ConcurrentHashMap<>();

    private final Function<RuleDataDO, Object> propExtractFn;
    private final BiFunction<Object, Object, Boolean> maskingFn;

    /**
     * Both factories throw UnsupportedOperationException for any type outside the four handled
     * cases, so construction fails before the stage can be used.
     */
    public SimplePropertyMaskingStage(MaskingTypes.SimpleProperty propertyType) {
        propExtractFn = SimplePropertyMaskingStage.getPropertyExtractFunction(propertyType);
        maskingFn = getMaskingFunction(propertyType);
        this.propertyType = propertyType;
    }

    @Override
    public boolean addRule(Integer ruleIndex, RuleDataDO ruleDataDO) {
        Object property = propExtractFn.apply(ruleDataDO);
        if (property != null) {
            rulePropertyMap.put(ruleIndex, property);
        }
        // Always reports success, even when nothing is stored because the rule lacks the property.
        return true;
    }

    @Override
    public void removeRule(Integer ruleIndex) {
        rulePropertyMap.remove(ruleIndex);
    }

    @Override
    public boolean isMasked(Integer maskedRuleIndex, Integer maskingRuleIndex) {

        boolean isMasked;

        Object maskedRuleProperty = rulePropertyMap.get(maskedRuleIndex);
        Object maskingRuleProperty = rulePropertyMap.get(maskingRuleIndex);

        // if both property are not specified
        // do not compute masking further
        if (maskedRuleProperty == null && maskingRuleProperty == null) {
            isMasked = true;

        } else if (maskedRuleProperty != null && maskingRuleProperty != null) {
            // Both set: the type-specific function decides, taking the masked value first and the
            // masking value second.
            isMasked = maskingFn.apply(maskedRuleProperty, maskingRuleProperty);

        } else {
            // Exactly one side set: a rule with the property is never masked by one without it,
            // nor the reverse.
            isMasked = false;
        }

        logger.debug("[{}] result for maskedRule - {}, maskingRule - {} is {}",
                propertyType, maskedRuleIndex, maskingRuleIndex, isMasked);
        return isMasked;
    }

    private static Function<RuleDataDO, Object> getPropertyExtractFunction(MaskingTypes.SimpleProperty propertyType) {
        Function<RuleDataDO, Object> fn;
        switch (propertyType) {
            case PACKET_TYPE:
                // hasPacketType guards the getter, so an unset field becomes null and is not
                // cached.
                fn = rule -> rule.hasPacketType() ? rule.getPacketType() : null;
                break;
            case APP_GUID:
                // No has-check here, so any non-null list is cached, even an empty one. An empty
                // masked list is then covered by any masking list, since containsAll of an empty
                // list is true.
                fn = RuleDataDO::getAppIdGuidList;
                break;
            case DIRECTION:
                fn = rule -> rule.hasDirection() ? rule.getDirection() : null;
                break;
            case FIREWALL_TYPE:
                fn = rule -> rule.hasFirewallType() ? rule.getFirewallType() : null;
                break;
            default:
                throw new UnsupportedOperationException("Invalid stage type - " + propertyType);

        }
        return fn;
    }

    private static BiFunction<Object, Object, Boolean> getMaskingFunction(MaskingTypes.SimpleProperty propertyType) {
        BiFunction<Object, Object, Boolean> maskingFn;
        switch (propertyType) {
            case PACKET_TYPE:
                maskingFn = (maskedProperty, maskingProperty) -> {
                    String maskedPktType = (String) maskedProperty;
                    String maskingPktType = (String) maskingProperty;

                    // A masking value equal to FirewallPacketType.ANY's value covers every packet
                    // type. Otherwise the two must match ignoring case, e.g. "x" masks "X".
                    return maskingPktType.equalsIgnoreCase(FirewallPacketType.ANY.getValue()) || maskingPktType.equalsIgnoreCase(maskedPktType);
                };
                break;

            case APP_GUID:
                maskingFn = (maskedProperty, maskingProperty) -> {
                    List<String> maskedAppGuids = (List<String>) maskedProperty;
                    List<String> maskingAppGuids = (List<String>) maskingProperty;

                    // Masked when the masking list holds the literal "ANY" or every masked GUID.
                    // For example, [a, b] covers [b] but not [b, c]. These comparisons are
                    // case-sensitive.
                    return maskingAppGuids.contains("ANY") || maskingAppGuids.containsAll(maskedAppGuids);
                };
                break;

            case DIRECTION:
                maskingFn = (maskedProperty, maskingProperty) -> {
                    String maskedDirection = (String) maskedProperty;
                    String maskingDirection = (String) maskingProperty;
                    // Substring test ignoring case: "AB" covers "b" and "ab", but "b" does not
                    // cover "ab".
                    return StringUtils.containsIgnoreCase(maskingDirection, maskedDirection);
                };
                break;

            case FIREWALL_TYPE:
                maskingFn = (maskedProperty, maskingProperty) -> {
                    String maskedRuleType = (String) maskedProperty;
                    String maskingRuleType = (String) maskingProperty;
                    // Exact match ignoring case.
                    return StringUtils.equalsIgnoreCase(maskingRuleType, maskedRuleType);
                };
                break;

            default:
                throw new UnsupportedOperationException("Invalid stage type - " + propertyType);

        }
        return maskingFn;
    }
}

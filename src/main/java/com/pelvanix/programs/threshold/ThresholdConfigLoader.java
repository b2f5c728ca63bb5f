/*
 * Reads the threshold rules as protobuf text and validates them against the data model. The file
 * named by the threshold_rules.txt system property is used when that property is set and
 * non-blank; otherwise the classpath resource of that name is read. Read, parse and validation
 * failures all surface as RuntimeException, so a bad config fails the load.
 */
package com.pelvanix.programs.threshold;

import com.google.common.collect.Sets;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdRule;
import com.pelvanix.metrics.threshold.ThresholdRules;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.MetricDetails;

import java.io.IOException;
import java.util.Set;

public class ThresholdConfigLoader {

    private static final String THRESHOLD_RULES_CONF_FILE = "threshold_rules.txt";

    public static ThresholdRules getThresholdRules(DataModel datamodel) {
        String thresholdRulesConfig;
        try {
            // The property key and the resource name are the same string. An unset property yields
            // the empty default and falls through to the resource.
            String confFile = System.getProperty(THRESHOLD_RULES_CONF_FILE, "");
            if (!NullOrEmpty.isTrue(confFile, true)) {
                thresholdRulesConfig = CommonUtils.readFile(confFile);
            } else {
                // Load from resources
                thresholdRulesConfig = new String(CommonUtils.loadResource(THRESHOLD_RULES_CONF_FILE));
            }
        } catch (IOException ex) {
            throw new RuntimeException("Unable to read configuration for threshold rules ", ex);
        }
        ThresholdRules.Builder builder = ThresholdRules.newBuilder();
        try {
            TextFormat.merge(thresholdRulesConfig, builder);
        } catch (TextFormat.ParseException e) {
            throw new RuntimeException("Unable to parse threshold rules configuration", e);
        }
        ThresholdRules rules = builder.build();
        validate(rules, datamodel);
        return rules;
    }

    /**
     * Checks each rule in turn. No two rules may share an object type number, at least one metric
     * must be marked anchor, and every percent-unit metric needs a multiplier of exactly .01, so a
     * reading of 85 becomes 0.85. The first violation throws.
     */
    private static void validate(ThresholdRules rules, DataModel dataModel) {
        Set<Integer>  seenRules = Sets.newHashSet();
        for(ThresholdRule r : rules.getThresholdRuleList()) {
            if (seenRules.contains(r.getRuleObjectType().getNumber())) {
                throw new RuntimeException("duplicate rule id: " + r.getRuleObjectType());
            }
            seenRules.add(r.getRuleObjectType().getNumber());
            boolean foundAnchor = false;
            for(ThresholdRule.Metric m : r.getMetricList()) {
                if (m.getAnchor()) {
                    foundAnchor = true;
                }
                // percent metrics need a factor to reduce to [0,1] for threshold comparison.
                if (dataModel.getMetricInfo(m.getName()).getMetricDetails().getUnit() == MetricDetails.Unit.percent &&
                   m.getMultiplier() != .01) {
                        throw new RuntimeException("percent metric " + m.getName() + 
                                           " in rule " + r.getRuleObjectType() +
                                           " does not have correct multiplier.");

                }
            }
            if (!foundAnchor) {
                throw new RuntimeException("no anchor defined for rule : " +
                        r.toString());
            }
        }
    }
}

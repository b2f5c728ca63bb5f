/*
 * Carries counts for one region's security groups: inbound and outbound rule counts and
 * security-group counts per VPC. Each count set is a string-keyed map of boxed integers that is
 * set and read whole.
 */
package com.pelvanix.model.aws.ec2.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.Map;

/**
 * A canonical AWS object of the config store.
 */
public class AWSSGCountExtended extends BaseDataEntity {
    private String region;
    /**
     * All three maps start null, unlike the collections of the other extended types, so a reader
     * must check for null before a lookup. A missing key also gives null, which throws if unboxed
     * into an int.
     */
    private Map<String, Integer> sgInboundRuleCountMap;
    private Map<String, Integer> sgOutboundRuleCountMap;
    private Map<String, Integer> vpcSGCountMap;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Map<String, Integer> getSgInboundRuleCountMap() {
        return sgInboundRuleCountMap;
    }

    public void setSgInboundRuleCountMap(Map<String, Integer> sgInboundRuleCountMap) {
        this.sgInboundRuleCountMap = sgInboundRuleCountMap;
    }

    public Map<String, Integer> getSgOutboundRuleCountMap() {
        return sgOutboundRuleCountMap;
    }

    public void setSgOutboundRuleCountMap(Map<String, Integer> sgOutboundRuleCountMap) {
        this.sgOutboundRuleCountMap = sgOutboundRuleCountMap;
    }

    public Map<String, Integer> getVpcSGCountMap() {
        return vpcSGCountMap;
    }

    public void setVpcSGCountMap(Map<String, Integer> vpcSGCountMap) {
        this.vpcSGCountMap = vpcSGCountMap;
    }
}

/*
 * Holds the masking settings with their defaults, each field tagged with the policy property it
 * maps to through the Policy annotation. Plain getters and setters expose each value.
 */
package com.pelvanix.events.firewall.mask;

import com.pelvanix.common.utils.IPolicyManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class MaskingConfig
{
    /**
     * When true, the membership stage maps every IPSet member to one shared row instead of a row
     * per IPSet.
     */
    @Policy(IPolicyManager.PROPERTY.ENABLE_IPRANGE_MASKING)
    private boolean enableIPRangeMasking = true;

    /**
     * When false, the membership stage refuses any rule whose direct members include a security
     * group with excluded members.
     */
    @Policy(IPolicyManager.PROPERTY.CONSIDER_SG_EXCLUSION)
    private boolean considerSGExclusion = true;

    @Policy(IPolicyManager.PROPERTY.IPRANGE_CACHE_SIZE_MB)
    private long ipRangeCacheSizeMb = 20;

    @Policy(IPolicyManager.PROPERTY.MEMORY_LIMIT_MB)
    private long memoryLimitMb = 300;

    /**
     * Default is 15 * 60 = 900 seconds.
     */
    @Policy(IPolicyManager.PROPERTY.TIME_LIMIT_SECS)
    private long timeLimitPerFirewallInSecs = 15 * 60;

    @Policy(IPolicyManager.PROPERTY.IPS_PER_RULE_LIMIT)
    private long ipRangesPerRuleLimit = 50000;

    /**
     * A rule with more direct members than this is refused by the membership stage, which also
     * opens a protection event when a protection event service is set.
     */
    @Policy(IPolicyManager.PROPERTY.DIRECT_MEMBERS_PER_RULE_LIMIT)
    private long directMembersPerRuleLimit = 5000;

    @Policy(IPolicyManager.PROPERTY.ENABLE_NSXT_FW_MASKING)
    private boolean enableNsxtFwMasking = true;

    public boolean isIPRangeMaskingEnabled()
    {
        return enableIPRangeMasking;
    }

    public void enableIPRangeMasking(boolean enableIPRangeMasking)
    {
        this.enableIPRangeMasking = enableIPRangeMasking;
    }

    public boolean isSGExclusionConsidered()
    {
        return considerSGExclusion;
    }

    public void considerSGExclusion(boolean considerSGExclusion)
    {
        this.considerSGExclusion = considerSGExclusion;
    }

    public long getIpRangeCacheSizeMb()
    {
        return ipRangeCacheSizeMb;
    }

    public void setIpRangeCacheSizeMb(long ipRangeCacheSizeMb)
    {
        this.ipRangeCacheSizeMb = ipRangeCacheSizeMb;
    }

    public long getMemoryLimitMb()
    {
        return memoryLimitMb;
    }

    public void setMemoryLimitMb(long memoryLimitMb)
    {
        this.memoryLimitMb = memoryLimitMb;
    }

    public long getTimeLimitPerFirewallInSecs()
    {
        return timeLimitPerFirewallInSecs;
    }

    public void setTimeLimitPerFirewallInSecs(long timeLimitPerFirewallInSecs)
    {
        this.timeLimitPerFirewallInSecs = timeLimitPerFirewallInSecs;
    }

    public long getIpRangesPerRuleLimit()
    {
        return ipRangesPerRuleLimit;
    }

    public void setIpRangesPerRuleLimit(long ipRangesPerRuleLimit)
    {
        this.ipRangesPerRuleLimit = ipRangesPerRuleLimit;
    }

    public long getDirectMembersPerRuleLimit()
    {
        return directMembersPerRuleLimit;
    }

    public void setDirectMembersPerRuleLimit(long directMembersPerRuleLimit)
    {
        this.directMembersPerRuleLimit = directMembersPerRuleLimit;
    }

    public boolean isNsxtFwMaskingEnabled() {
        return enableNsxtFwMasking;
    }

    public void enableNsxtFwMasking(boolean enableNsxtFwMasking)
    {
        this.enableNsxtFwMasking = enableNsxtFwMasking;
    }

    /**
     * Runtime retention and the field target let the property for each field be read by
     * reflection.
     */
    @Target(value = ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Policy
    {
        IPolicyManager.PROPERTY value();
    }
}

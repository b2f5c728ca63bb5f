/*
 * Kinds of protection limit that a ProtectionEvent can report as reached.
 */
package com.pelvanix.model.core.events;

/**
 * Values of protection limit type.
 */
public enum ProtectionLimitType {
    FwMaskTime,
    FwMaskMemory,
    FwMaskRuleIpCount,
    FwMaskRuleDirectMemberCount,
    IpsetIpCount,
    SGTranslatedIpCount,
    VnicFwRuleTranslation;
}

/*
 * Holds one NAT rule: its action, match and translation addresses and ports, flags, priority,
 * target vnic and the objects it is applied to.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nat rule object as the collector sends it, read from JSON.
 */
public class NatRule {
    /**
     * When read from JSON the text goes through NatRuleType.fromValue, which upper-cases it before
     * valueOf: "dnat" and "DNAT" both give DNAT, while text that names no constant, such as "nat",
     * makes valueOf throw IllegalArgumentException.
     */
    private NatRuleType action;
    private AppliedToList appliedToList;
    private String description;
    private String dnatMatchSourceAddress;
    /**
     * Boxed, so a missing match port stays null; the original and translated ports are kept as
     * text instead, so comparing this with originalPort needs a conversion first.
     */
    private Integer dnatMatchSourcePort;
    /**
     * Primitive, so an unset flag reads false: a rule with no enabled value reads as disabled, and
     * the same holds for loggingEnabled and natPass.
     */
    private boolean enabled;
    private String icmpCode;
    private String icmpType;
    private boolean loggingEnabled;
    private boolean natPass;
    private String originalAddress;
    /**
     * Stored as text with no parsing, unlike dnatMatchSourcePort and snatMatchDestinationPort;
     * translatedPort follows the same rule, and any conversion to a number is left to the reader.
     */
    private String originalPort;
    private String protocol;
    /**
     * Boxed like rulePriority and vnic, so each may be null; compare two of them with equals,
     * because == on Integer objects checks identity and is only dependable inside the cached range
     * -128 to 127.
     */
    private Integer ruleId;
    private Integer rulePriority;
    /**
     * Free text kept apart from action; nothing in this class checks that the two agree.
     */
    private String ruleType;
    private String snatMatchDestinationAddress;
    private Integer snatMatchDestinationPort;
    private String translatedAddress;
    private String translatedPort;
    private Integer vnic;

    public NatRuleType getAction() {
        return action;
    }

    public void setAction(NatRuleType action) {
        this.action = action;
    }

    public AppliedToList getAppliedToList() {
        return appliedToList;
    }

    public void setAppliedToList(AppliedToList appliedToList) {
        this.appliedToList = appliedToList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDnatMatchSourceAddress() {
        return dnatMatchSourceAddress;
    }

    public void setDnatMatchSourceAddress(String dnatMatchSourceAddress) {
        this.dnatMatchSourceAddress = dnatMatchSourceAddress;
    }

    public Integer getDnatMatchSourcePort() {
        return dnatMatchSourcePort;
    }

    public void setDnatMatchSourcePort(Integer dnatMatchSourcePort) {
        this.dnatMatchSourcePort = dnatMatchSourcePort;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getIcmpCode() {
        return icmpCode;
    }

    public void setIcmpCode(String icmpCode) {
        this.icmpCode = icmpCode;
    }

    public String getIcmpType() {
        return icmpType;
    }

    public void setIcmpType(String icmpType) {
        this.icmpType = icmpType;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isNatPass() {
        return natPass;
    }

    public void setNatPass(boolean natPass) {
        this.natPass = natPass;
    }

    public String getOriginalAddress() {
        return originalAddress;
    }

    public void setOriginalAddress(String originalAddress) {
        this.originalAddress = originalAddress;
    }

    public String getOriginalPort() {
        return originalPort;
    }

    public void setOriginalPort(String originalPort) {
        this.originalPort = originalPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public void setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
    }

    public Integer getRulePriority() {
        return rulePriority;
    }

    public void setRulePriority(Integer rulePriority) {
        this.rulePriority = rulePriority;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getSnatMatchDestinationAddress() {
        return snatMatchDestinationAddress;
    }

    public void setSnatMatchDestinationAddress(String snatMatchDestinationAddress) {
        this.snatMatchDestinationAddress = snatMatchDestinationAddress;
    }

    public Integer getSnatMatchDestinationPort() {
        return snatMatchDestinationPort;
    }

    public void setSnatMatchDestinationPort(Integer snatMatchDestinationPort) {
        this.snatMatchDestinationPort = snatMatchDestinationPort;
    }

    public String getTranslatedAddress() {
        return translatedAddress;
    }

    public void setTranslatedAddress(String translatedAddress) {
        this.translatedAddress = translatedAddress;
    }

    public String getTranslatedPort() {
        return translatedPort;
    }

    public void setTranslatedPort(String translatedPort) {
        this.translatedPort = translatedPort;
    }

    public Integer getVnic() {
        return vnic;
    }

    public void setVnic(Integer vnic) {
        this.vnic = vnic;
    }
}

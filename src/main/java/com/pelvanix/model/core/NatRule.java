/*
 * Holds one network address translation rule as a data entity: what traffic it matches, what
 * addresses and ports it rewrites to, where it applies and whether it is on. Some values come in
 * two forms, a raw string and a parsed set (originalAddressString and originalIpAddresses,
 * translatedAddressString and translatedIpAddresses), and the accessors keep each form separately
 * with no syncing. Every setter only stores its argument; no field is validated or derived from
 * another.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: nat rule.
 */
public class NatRule extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NatRule.config";
    /**
     * The SNAT destination and DNAT source match strings are separate fields; nothing here checks
     * them against type.
     */
    private String snatMatchDestinationPortString;
    private boolean loggingEnabled;
    private String dnatMatchSourcePortString;

    /**
     * Held as strings, while the router interface fields below are reference sets; the two are not
     * linked.
     */
    private String anyDestinationRouterInterface;
    private String anySourceRouterInterface;
    /**
     * Reference and address sets start empty, never null, keep insertion order and drop equal
     * duplicates.
     */
    private Set<Reference> destinationRouterInterface = new LinkedHashSet<>();
    /**
     * Primitive flags start false, so a rule built without setEnabled(true) reads as disabled.
     */
    private boolean enabled;
    private String icmpCode;
    private String icmpType;
    private Reference natFunction;
    private String natPass;
    /**
     * True marks the original address as any; it is stored apart from originalAddressString and
     * originalIpAddresses, which keep whatever was set.
     */
    private boolean originalAddressAny;
    private String originalAddressString;
    private Set<IpAddress> originalIpAddresses = new LinkedHashSet<>();
    private String originalPortString;
    private Reference routerInterface;
    private String ruleId;
    /**
     * Priority is text, so ordering rules by it needs a numeric parse first: compared as strings,
     * "10" sorts before "9".
     */
    private String rulePriority;
    private Set<Reference> sourceRouterInterface = new LinkedHashSet<>();
    private String translatedAddressString;
    private Set<IpAddress> translatedIpAddresses = new LinkedHashSet<>();
    private String translatedPortString;
    /**
     * type is the translation kind from NatRuleType, while ruleType further down is a free string;
     * the two are set and read independently.
     */
    private NatRuleType type;
    private String protocol;
    private String dnatMatchSourceAddressString;
    private String snatMatchDestinationAddressString;
    private String description;
    private String ruleType;

    public String getAnyDestinationRouterInterface() {
        return anyDestinationRouterInterface;
    }

    public void setAnyDestinationRouterInterface(String anyDestinationRouterInterface) {
        this.anyDestinationRouterInterface = anyDestinationRouterInterface;
    }

    public String getAnySourceRouterInterface() {
        return anySourceRouterInterface;
    }

    public void setAnySourceRouterInterface(String anySourceRouterInterface) {
        this.anySourceRouterInterface = anySourceRouterInterface;
    }

    public Set<Reference> getDestinationRouterInterface() {
        return destinationRouterInterface;
    }

    public void setDestinationRouterInterface(Set<Reference> destinationRouterInterface) {
        this.destinationRouterInterface = destinationRouterInterface;
    }

    /**
     * Uses the is prefix while getLoggingEnabled uses get; bean-based tools such as Jackson still
     * see both, as properties named enabled and loggingEnabled.
     */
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

    /**
     * Points at a NAT function; setting it does not add this rule to that function's natRuleRefs
     * or natRules.
     */
    public Reference getNatFunction() {
        return natFunction;
    }

    public void setNatFunction(Reference natFunction) {
        this.natFunction = natFunction;
    }

    public String getNatPass() {
        return natPass;
    }

    public void setNatPass(String natPass) {
        this.natPass = natPass;
    }

    public boolean isOriginalAddressAny() {
        return originalAddressAny;
    }

    public void setOriginalAddressAny(boolean originalAddressAny) {
        this.originalAddressAny = originalAddressAny;
    }

    public String getOriginalAddressString() {
        return originalAddressString;
    }

    public void setOriginalAddressString(String originalAddressString) {
        this.originalAddressString = originalAddressString;
    }

    /**
     * Returns the live set; adding an address here does not change originalAddressString.
     */
    public Set<IpAddress> getOriginalIpAddresses() {
        return originalIpAddresses;
    }

    /**
     * Takes the caller's set as is; passing null leaves the field null, and getOriginalIpAddresses
     * then returns null.
     */
    public void setOriginalIpAddresses(Set<IpAddress> originalIpAddresses) {
        this.originalIpAddresses = originalIpAddresses;
    }

    public String getOriginalPortString() {
        return originalPortString;
    }

    public void setOriginalPortString(String originalPortString) {
        this.originalPortString = originalPortString;
    }

    /**
     * A single reference, apart from the source and destination interface sets; setting it leaves
     * those sets as they are.
     */
    public Reference getRouterInterface() {
        return routerInterface;
    }

    public void setRouterInterface(Reference routerInterface) {
        this.routerInterface = routerInterface;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRulePriority() {
        return rulePriority;
    }

    public void setRulePriority(String rulePriority) {
        this.rulePriority = rulePriority;
    }

    public Set<Reference> getSourceRouterInterface() {
        return sourceRouterInterface;
    }

    public void setSourceRouterInterface(Set<Reference> sourceRouterInterface) {
        this.sourceRouterInterface = sourceRouterInterface;
    }

    public String getTranslatedAddressString() {
        return translatedAddressString;
    }

    public void setTranslatedAddressString(String translatedAddressString) {
        this.translatedAddressString = translatedAddressString;
    }

    /**
     * As on the original side: the live set, not kept in step with translatedAddressString.
     */
    public Set<IpAddress> getTranslatedIpAddresses() {
        return translatedIpAddresses;
    }

    public void setTranslatedIpAddresses(Set<IpAddress> translatedIpAddresses) {
        this.translatedIpAddresses = translatedIpAddresses;
    }

    public String getTranslatedPortString() {
        return translatedPortString;
    }

    public void setTranslatedPortString(String translatedPortString) {
        this.translatedPortString = translatedPortString;
    }

    /**
     * Null until set, since an enum field has no default constant.
     */
    public NatRuleType getType() {
        return type;
    }

    public void setType(NatRuleType type) {
        this.type = type;
    }

    public String getDnatMatchSourcePortString() {
        return dnatMatchSourcePortString;
    }

    public void setDnatMatchSourcePortString(String dnatMatchSourcePortString) {
        this.dnatMatchSourcePortString = dnatMatchSourcePortString;
    }

    public boolean getLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public String getSnatMatchDestinationPortString() {
        return snatMatchDestinationPortString;
    }

    public void setSnatMatchDestinationPortString(String snatMatchDestinationPortString) {
        this.snatMatchDestinationPortString = snatMatchDestinationPortString;
    }

    /** @return the protocol the rule translates, as the manager names it */
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** @return for a DNAT rule, the source addresses it matches, as the manager gives them */
    public String getDnatMatchSourceAddressString() {
        return dnatMatchSourceAddressString;
    }

    public void setDnatMatchSourceAddressString(String dnatMatchSourceAddressString) {
        this.dnatMatchSourceAddressString = dnatMatchSourceAddressString;
    }

    /** @return for an SNAT rule, the destination addresses it matches, as the manager gives them */
    public String getSnatMatchDestinationAddressString() {
        return snatMatchDestinationAddressString;
    }

    public void setSnatMatchDestinationAddressString(String snatMatchDestinationAddressString) {
        this.snatMatchDestinationAddressString = snatMatchDestinationAddressString;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** @return who made the rule (e.g. user or internal), as the manager names it */
    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }
}

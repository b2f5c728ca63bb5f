package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.veriflow.core.enums.AclProtocolType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One entry of an ACL list: traffic from the source object group to the destination object group
 * (an unset group matches any address), of the protocol and port ranges (unset: any), is allowed
 * or denied on the entities it is applied to (none: everywhere the list applies).
 */
public class AclEntry {
    private String id;
    private String sourceIpObjectGroupName;
    private String destinationIpObjectGroupName;
    private boolean allowed;
    private AclProtocolType protocolType;
    private Set<IdRange> srcPortRanges = new LinkedHashSet<>();
    private Set<IdRange> dstPortRanges = new LinkedHashSet<>();
    private Set<ModelKey> appliedTo = new LinkedHashSet<>();
    private final List<ContextEntry> contexts = new ArrayList<>();

    public AclEntry() {
    }

    /** A copy of the entry's match and action; the id and the contexts are not copied. */
    public AclEntry(AclEntry other) {
        this.sourceIpObjectGroupName = other.sourceIpObjectGroupName;
        this.destinationIpObjectGroupName = other.destinationIpObjectGroupName;
        this.allowed = other.allowed;
        this.protocolType = other.protocolType;
        this.srcPortRanges = new LinkedHashSet<>(other.srcPortRanges);
        this.dstPortRanges = new LinkedHashSet<>(other.dstPortRanges);
        this.appliedTo = new LinkedHashSet<>(other.appliedTo);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The first context the entry traces back to, or null when it has none. */
    public ContextEntry getContext() {
        return contexts.isEmpty() ? null : contexts.get(0);
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }

    public String getDestinationIpObjectGroupName() {
        return destinationIpObjectGroupName;
    }

    public void setDestinationIpObjectGroupName(String destinationIpObjectGroupName) {
        this.destinationIpObjectGroupName = destinationIpObjectGroupName;
    }

    public String getSourceIpObjectGroupName() {
        return sourceIpObjectGroupName;
    }

    public void setSourceIpObjectGroupName(String sourceIpObjectGroupName) {
        this.sourceIpObjectGroupName = sourceIpObjectGroupName;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public AclProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(AclProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public Set<IdRange> getSrcPortRanges() {
        return srcPortRanges;
    }

    public void setSrcPortRanges(Set<IdRange> srcPortRanges) {
        this.srcPortRanges = srcPortRanges;
    }

    public Set<IdRange> getDstPortRanges() {
        return dstPortRanges;
    }

    public void setDstPortRanges(Set<IdRange> dstPortRanges) {
        this.dstPortRanges = dstPortRanges;
    }

    public Set<ModelKey> getAppliedTo() {
        return appliedTo;
    }

    public void setAppliedTo(Set<ModelKey> appliedTo) {
        this.appliedTo = appliedTo;
    }
}

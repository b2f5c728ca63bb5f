/*
 * Holds one VeloCloud business policy: the edge and profile references, its segment, sequence and
 * scope, and nested match and action objects. The match leads to PolicyMatch, which says which
 * traffic the policy selects. The action leads to PolicyAction, which says what the policy does
 * with that traffic. Nested objects at every level are null until set.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.sdwan.SDWanPolicyEnums.Scope;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudBusinessPolicy extends BaseDataEntity {
    /**
     * Edge and profile are separate references; nothing here requires exactly one of them to be
     * set.
     */
    private Reference edge;
    private Reference profile;
    private PolicyAction action;
    /**
     * Kept as its own string field alongside whatever the base entity holds.
     */
    private String id;
    private PolicyMatch match;
    private Reference segment;
    /**
     * An int that defaults to 0, so an unset sequence comes first in ascending order.
     */
    private int sequence;
    /**
     * A Scope enum; null when unset.
     */
    private Scope type;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public Reference getProfile() {
        return profile;
    }

    public void setProfile(Reference profile) {
        this.profile = profile;
    }

    public PolicyAction getAction() {
        return action;
    }

    public void setAction(PolicyAction action) {
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PolicyMatch getMatch() {
        return match;
    }

    public void setMatch(PolicyMatch match) {
        this.match = match;
    }

    public Reference getSegment() {
        return segment;
    }

    public void setSegment(Reference segment) {
        this.segment = segment;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Scope getType() {
        return type;
    }

    public void setType(Scope type) {
        this.type = type;
    }
}

/*
 * Records one attachment of a resource to a transit gateway: references to the attached resource,
 * its route table and the gateway, a state string, and three sets of IpAddress subnets. The subnet
 * sets are split into learnt, successfully advertised and failed to advertise. FieldsEnum maps six
 * of the fields to their names.
 */
package com.pelvanix.model.aws.core;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The attachment of a resource (a VPC, VPN, peering, ...) to an AWS transit gateway.
 */
public class AWSTGWAttachment extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSTGWAttachment.config";
    /**
     * A HashSet, so learnt subnets iterate in no fixed order. The getter hands out this live set
     * for in-place edits.
     */
    private Set<IpAddress> learntSubnets = new HashSet<>();
    private Reference resource;
    private Reference routeTable;
    private String state;
    private Set<IpAddress> successfulAdvertisedSubnets = new HashSet<>();
    private Reference tgw;
    /**
     * Unlike the other two subnet sets this is a LinkedHashSet, so failed subnets iterate in the
     * order they were added. The setter replaces it with whatever set type the caller passes,
     * which loses that order if the new set does not keep one.
     */
    private Set<IpAddress> failedAdvertisedSubnets = new LinkedHashSet<>();

    public Set<IpAddress> getLearntSubnets() {
        return learntSubnets;
    }

    public void setLearntSubnets(Set<IpAddress> learntSubnets) {
        this.learntSubnets = learntSubnets;
    }

    public Reference getResource() {
        return resource;
    }

    public void setResource(Reference resource) {
        this.resource = resource;
    }

    public Reference getRouteTable() {
        return routeTable;
    }

    public void setRouteTable(Reference routeTable) {
        this.routeTable = routeTable;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Set<IpAddress> getSuccessfulAdvertisedSubnets() {
        return successfulAdvertisedSubnets;
    }

    public void setSuccessfulAdvertisedSubnets(Set<IpAddress> successfulAdvertisedSubnets) {
        this.successfulAdvertisedSubnets = successfulAdvertisedSubnets;
    }

    public Reference getTgw() {
        return tgw;
    }

    public void setTgw(Reference tgw) {
        this.tgw = tgw;
    }

    /**
     * The fields of this class, by the names the differ reports changed paths with.
     */
    public enum FieldsEnum {
        /**
         * Each string equals the declared name of the field it stands for. For example, ROUTETABLE
         * gives "routeTable", so the two names must stay equal.
         */
        LEARNTSUBNETS("learntSubnets"),
        RESOURCE("resource"),
        ROUTETABLE("routeTable"),
        STATE("state"),
        SUCCESSFULADVERTISEDSUBNETS("successfulAdvertisedSubnets"),
        TGW("tgw");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * Returns the string given in the constant's declaration, unchanged.
         */
        public String getFieldName() {
            return fieldName;
        }
    }

    public Set<IpAddress> getFailedAdvertisedSubnets() {
        return failedAdvertisedSubnets;
    }

    public void setFailedAdvertisedSubnets(Set<IpAddress> failedAdvertisedSubnets) {
        this.failedAdvertisedSubnets = failedAdvertisedSubnets;
    }
}

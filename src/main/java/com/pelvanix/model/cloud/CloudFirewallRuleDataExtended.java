/*
 * Holds one firewall rule of a public-cloud object as flat strings and string lists, which Jackson
 * fills through the setters when the JSON is read. The getters return the stored values and lists
 * themselves, so a caller that changes a returned list changes this object.
 */
package com.pelvanix.model.cloud;

import java.util.List;
import java.util.ArrayList;
/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudFirewallRuleDataExtended {
    private String action;
    private String description;
    /**
     * Starts empty, so a rule whose JSON lacks this key still gives an empty list rather than
     * null. The other list fields work the same way, but a setter called with null, as for a JSON
     * null, stores null.
     */
    private List<String> destinationIpAddressesList = new ArrayList<>();
    private List<String> destinationPortsList = new ArrayList<>();
    private List<String> destinationSecurityGroupsList = new ArrayList<>();
    /**
     * CloudUtils.getServiceTagId(ruleId, "dest", tag) joins this to the rule id, e.g. "r1:dest:"
     * followed by the tag.
     */
    private String destinationServiceTag;
    private String direction;
    /**
     * CloudUtils builds per-rule ids from this value: IP sets and service tags as id:side:value,
     * and the service as id:protocol.
     */
    private String id;
    private String name;
    /**
     * Held as the text received, not as a number, so ordering rules by it as strings would put
     * "100" before "65".
     */
    private String priority;
    /**
     * CloudUtils.getServiceId(id, protocol) gives one service per rule and protocol, e.g. "r1" and
     * "Tcp" give "r1:Tcp".
     */
    private String protocol;
    private List<String> sourceIpAddressesList = new ArrayList<>();
    private List<String> sourcePortsList = new ArrayList<>();
    private List<String> sourceSecurityGroupsList = new ArrayList<>();
    private String sourceServiceTag;
    private String state;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getDestinationIpAddressesList() {
        return destinationIpAddressesList;
    }

    public void setDestinationIpAddressesList(List<String> destinationIpAddressesList) {
        this.destinationIpAddressesList = destinationIpAddressesList;
    }

    public List<String> getDestinationPortsList() {
        return destinationPortsList;
    }

    public void setDestinationPortsList(List<String> destinationPortsList) {
        this.destinationPortsList = destinationPortsList;
    }

    public List<String> getDestinationSecurityGroupsList() {
        return destinationSecurityGroupsList;
    }

    public void setDestinationSecurityGroupsList(List<String> destinationSecurityGroupsList) {
        this.destinationSecurityGroupsList = destinationSecurityGroupsList;
    }

    public String getDestinationServiceTag() {
        return destinationServiceTag;
    }

    public void setDestinationServiceTag(String destinationServiceTag) {
        this.destinationServiceTag = destinationServiceTag;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<String> getSourceIpAddressesList() {
        return sourceIpAddressesList;
    }

    public void setSourceIpAddressesList(List<String> sourceIpAddressesList) {
        this.sourceIpAddressesList = sourceIpAddressesList;
    }

    public List<String> getSourcePortsList() {
        return sourcePortsList;
    }

    public void setSourcePortsList(List<String> sourcePortsList) {
        this.sourcePortsList = sourcePortsList;
    }

    public List<String> getSourceSecurityGroupsList() {
        return sourceSecurityGroupsList;
    }

    public void setSourceSecurityGroupsList(List<String> sourceSecurityGroupsList) {
        this.sourceSecurityGroupsList = sourceSecurityGroupsList;
    }

    public String getSourceServiceTag() {
        return sourceServiceTag;
    }

    public void setSourceServiceTag(String sourceServiceTag) {
        this.sourceServiceTag = sourceServiceTag;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}

package com.pelvanix.model.cloud;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudFirewallRuleDataExtended {
    private String action;
    private String description;
    private String destinationIpAddressesList;
    private String destinationPortsList;
    private String destinationSecurityGroupsList;
    private String destinationServiceTag;
    private String direction;
    private String id;
    private String name;
    private String priority;
    private String protocol;
    private String sourceIpAddressesList;
    private String sourcePortsList;
    private String sourceSecurityGroupsList;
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

    public String getDestinationIpAddressesList() {
        return destinationIpAddressesList;
    }

    public void setDestinationIpAddressesList(String destinationIpAddressesList) {
        this.destinationIpAddressesList = destinationIpAddressesList;
    }

    public String getDestinationPortsList() {
        return destinationPortsList;
    }

    public void setDestinationPortsList(String destinationPortsList) {
        this.destinationPortsList = destinationPortsList;
    }

    public String getDestinationSecurityGroupsList() {
        return destinationSecurityGroupsList;
    }

    public void setDestinationSecurityGroupsList(String destinationSecurityGroupsList) {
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

    public String getSourceIpAddressesList() {
        return sourceIpAddressesList;
    }

    public void setSourceIpAddressesList(String sourceIpAddressesList) {
        this.sourceIpAddressesList = sourceIpAddressesList;
    }

    public String getSourcePortsList() {
        return sourcePortsList;
    }

    public void setSourcePortsList(String sourcePortsList) {
        this.sourcePortsList = sourcePortsList;
    }

    public String getSourceSecurityGroupsList() {
        return sourceSecurityGroupsList;
    }

    public void setSourceSecurityGroupsList(String sourceSecurityGroupsList) {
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

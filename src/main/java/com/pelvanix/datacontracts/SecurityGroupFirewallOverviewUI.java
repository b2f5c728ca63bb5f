package com.pelvanix.datacontracts;

/**
 * The firewall rules of a security group: those with it as destination (incoming), as source
 * (outgoing) and all.
 */
public class SecurityGroupFirewallOverviewUI extends PelvanixBaseUiObject {

    private int totalRules;
    private int incomingRules;
    private int outGoingRules;

    public int getTotalRules() {
        return totalRules;
    }

    public void setTotalRules(int totalRules) {
        this.totalRules = totalRules;
    }

    public int getIncomingRules() {
        return incomingRules;
    }

    public void setIncomingRules(int incomingRules) {
        this.incomingRules = incomingRules;
    }

    public int getOutGoingRules() {
        return outGoingRules;
    }

    public void setOutGoingRules(int outGoingRules) {
        this.outGoingRules = outGoingRules;
    }

}

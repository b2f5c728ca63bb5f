/*
 * Describes one cloud firewall: id, name, region and state as text, two rule collections, lists of
 * network interface and subnet identifiers, and key-value tags. Every collection starts as an
 * empty ArrayList, and the getters return the stored containers themselves, so callers see and
 * make changes in place.
 */
package com.pelvanix.model.cloud;

import com.pelvanix.model.common.KeyValue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudFirewallExtended {
    /**
     * The two rule fields are typed as Collection rather than List, so callers get no index
     * access. A setter may pass any Collection, such as a HashSet, whose iteration order is not
     * defined.
     */
    private Collection<CloudFirewallRuleDataExtended> defaultFwRulesList = new ArrayList<>();
    private Collection<CloudFirewallRuleDataExtended> firewallRulesList = new ArrayList<>();
    private String id;
    private String name;
    /**
     * Network interfaces and subnets are held only as strings; no object for them is reachable
     * from here.
     */
    private List<String> networkInterfacesList = new ArrayList<>();
    private String region;
    private String state;
    private List<String> subnetsList = new ArrayList<>();
    /**
     * Tags are KeyValue entries in a List, so duplicate keys are kept side by side, and nothing
     * here merges or checks them.
     */
    private List<KeyValue> tagsList = new ArrayList<>();

    public Collection<CloudFirewallRuleDataExtended> getDefaultFwRulesList() {
        return defaultFwRulesList;
    }

    public void setDefaultFwRulesList(Collection<CloudFirewallRuleDataExtended> defaultFwRulesList) {
        this.defaultFwRulesList = defaultFwRulesList;
    }

    public Collection<CloudFirewallRuleDataExtended> getFirewallRulesList() {
        return firewallRulesList;
    }

    public void setFirewallRulesList(Collection<CloudFirewallRuleDataExtended> firewallRulesList) {
        this.firewallRulesList = firewallRulesList;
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

    public List<String> getNetworkInterfacesList() {
        return networkInterfacesList;
    }

    public void setNetworkInterfacesList(List<String> networkInterfacesList) {
        this.networkInterfacesList = networkInterfacesList;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getSubnetsList() {
        return subnetsList;
    }

    public void setSubnetsList(List<String> subnetsList) {
        this.subnetsList = subnetsList;
    }

    public List<KeyValue> getTagsList() {
        return tagsList;
    }

    public void setTagsList(List<KeyValue> tagsList) {
        this.tagsList = tagsList;
    }
}

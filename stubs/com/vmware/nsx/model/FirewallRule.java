// Stand-in for com.vmware.nsx.model.FirewallRule, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

/**
 * Holds a firewall rule's fields as plain properties: each setter stores its argument as given,
 * null included, with no check, and the matching getter returns that same reference, so the lists
 * passed in are shared with the caller, not copied.
 */
public class FirewallRule implements StaticStructure {

    private String id;
    private String displayName;
    private Boolean disabled;
    private List<ResourceReference> sources;
    private Boolean sourcesExcluded;
    private List<ResourceReference> destinations;
    private Boolean destinationsExcluded;
    private Boolean logged;
    private List<ResourceReference> appliedTos;
    private List<FirewallService> services;
    private String action;
    private String direction;
    private String notes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public List<ResourceReference> getSources() {
        return sources;
    }

    public void setSources(List<ResourceReference> sources) {
        this.sources = sources;
    }

    public Boolean getSourcesExcluded() {
        return sourcesExcluded;
    }

    public void setSourcesExcluded(Boolean sourcesExcluded) {
        this.sourcesExcluded = sourcesExcluded;
    }

    public List<ResourceReference> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<ResourceReference> destinations) {
        this.destinations = destinations;
    }

    public Boolean getDestinationsExcluded() {
        return destinationsExcluded;
    }

    public void setDestinationsExcluded(Boolean destinationsExcluded) {
        this.destinationsExcluded = destinationsExcluded;
    }

    public Boolean getLogged() {
        return logged;
    }

    public void setLogged(Boolean logged) {
        this.logged = logged;
    }

    public List<ResourceReference> getAppliedTos() {
        return appliedTos;
    }

    public void setAppliedTos(List<ResourceReference> appliedTos) {
        this.appliedTos = appliedTos;
    }

    public List<FirewallService> getServices() {
        return services;
    }

    public void setServices(List<FirewallService> services) {
        this.services = services;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}

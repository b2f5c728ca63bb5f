/*
 * Stores one firewall rule: its action, direction and packet type, and what it is applied to. It
 * also holds its sources, destinations and services, an optional service instance profile, and
 * flags for disabled and logged. Rules sit in FirewallSection.rule lists, and sectionId holds a
 * section number alongside.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical firewall rule as the programs store it in the config store.
 */
public class FirewallRule extends BaseDataEntity {
    private String action;
    private AppliedToList appliedToList;
    /**
     * FirewallDestinations and FirewallSources each carry an excluded flag beside their list. Read
     * the flag and the list together, since the list alone does not give the whole setting.
     */
    private FirewallDestinations destinations;
    private String direction;
    /**
     * Primitive, so a rule that never set it reads false.
     */
    private boolean disabled;
    /**
     * Boxed Long, null until set. By contrast, sectionId is a primitive long that reads 0 when
     * unset. sectionId is numeric here, though FirewallSection.id is a String.
     */
    private Long id;
    /**
     * Boxed, so it is null when unset. Use Boolean.TRUE.equals(isLogged()) in a condition to avoid
     * a NullPointerException on unboxing.
     */
    private Boolean logged;
    private List<String> managedBy = new ArrayList<>();
    private String packetType;
    private long sectionId;
    private FirewallServices services;
    private ServiceInstanceProfile siProfile;
    private FirewallSources sources;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public AppliedToList getAppliedToList() {
        return appliedToList;
    }

    public void setAppliedToList(AppliedToList appliedToList) {
        this.appliedToList = appliedToList;
    }

    public FirewallDestinations getDestinations() {
        return destinations;
    }

    public void setDestinations(FirewallDestinations destinations) {
        this.destinations = destinations;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean isLogged() {
        return logged;
    }

    public void setLogged(Boolean logged) {
        this.logged = logged;
    }

    public List<String> getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(List<String> managedBy) {
        this.managedBy = managedBy;
    }

    public String getPacketType() {
        return packetType;
    }

    public void setPacketType(String packetType) {
        this.packetType = packetType;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public FirewallServices getServices() {
        return services;
    }

    public void setServices(FirewallServices services) {
        this.services = services;
    }

    public ServiceInstanceProfile getSiProfile() {
        return siProfile;
    }

    public void setSiProfile(ServiceInstanceProfile siProfile) {
        this.siProfile = siProfile;
    }

    public FirewallSources getSources() {
        return sources;
    }

    public void setSources(FirewallSources sources) {
        this.sources = sources;
    }
}

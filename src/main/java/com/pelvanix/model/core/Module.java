/*
 * Holds a module installed on a server: its network connections, enabled and loaded flags,
 * installed-on-server-connected flag, type, operational status and a server reference.
 * getModuleGuid is static and builds the guid string for such a module from a manager key, host
 * key and module name.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: module.
 */
public class Module extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Module.config";

    /**
     * Starts as an empty insertion-ordered set so addConnection works at once; setConnections
     * stores the given set itself, and later adds go into it, so a null set makes addConnection
     * throw.
     */
    private Set<NetworkConnection> connections = new LinkedHashSet<>();
    /**
     * enabled and loaded are boxed, so null means never set; their is-getters return the Boolean,
     * and testing a null one in an if statement throws NullPointerException.
     */
    private Boolean enabled;
    /**
     * Primitive, so it reads false until set and has no unset state, unlike enabled and loaded.
     */
    private boolean installedOnServerConnected;
    private Boolean loaded;
    private ModuleType moduleType;
    private OperationalStatus operationalStatus;
    private Reference server;

    public Set<NetworkConnection> getConnections() {
        return connections;
    }

    public void setConnections(Set<NetworkConnection> connections) {
        this.connections = connections;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getInstalledOnServerConnected() {
        return installedOnServerConnected;
    }

    public void setInstalledOnServerConnected(boolean installedOnServerConnected) {
        this.installedOnServerConnected = installedOnServerConnected;
    }

    public Boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(Boolean loaded) {
        this.loaded = loaded;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    public void addConnection(NetworkConnection value) {
        getConnections().add(value);
    }

    /**
     * @return the guid of a module (e.g. a kernel module) installed on a host of a manager
     */
    public static String getModuleGuid(String managerKey, String hostKey, String moduleName) {
        // Joins the three parts after a "Module:" prefix, e.g. ("m1", "h1", "nsx") gives
        // "Module:m1:h1:nsx"; a null part is written as the text "null".
        return "Module:" + managerKey + ":" + hostKey + ":" + moduleName;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }
}

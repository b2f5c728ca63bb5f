// Stand-in for com.vmware.nsx.model.LbVirtualServer, a model class of the network manager SDK,
// which no registry serves: a data holder with only the members the project calls; what is set is
// what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

/**
 * As with the other model stubs here, the generated SDK methods for validating fields and
 * converting to a vAPI data value are absent, so nothing checks a port string, a rate or a pool id
 * before it is stored.
 */
public class LbVirtualServer implements StaticStructure {

    private String id;
    private String displayName;
    private String ipAddress;
    private String ipProtocol;
    private Boolean enabled;
    private String port;
    private List<String> ports;
    private String defaultPoolMemberPort;
    private List<String> defaultPoolMemberPorts;
    private Long maxNewConnectionRate;
    private Long maxConcurrentConnections;
    private String applicationProfileId;
    private List<Tag> tags;
    private String poolId;
    private String sorryPoolId;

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

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpProtocol() {
        return ipProtocol;
    }

    public void setIpProtocol(String ipProtocol) {
        this.ipProtocol = ipProtocol;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public List<String> getPorts() {
        return ports;
    }

    public void setPorts(List<String> ports) {
        this.ports = ports;
    }

    public String getDefaultPoolMemberPort() {
        return defaultPoolMemberPort;
    }

    public void setDefaultPoolMemberPort(String defaultPoolMemberPort) {
        this.defaultPoolMemberPort = defaultPoolMemberPort;
    }

    public List<String> getDefaultPoolMemberPorts() {
        return defaultPoolMemberPorts;
    }

    public void setDefaultPoolMemberPorts(List<String> defaultPoolMemberPorts) {
        this.defaultPoolMemberPorts = defaultPoolMemberPorts;
    }

    public Long getMaxNewConnectionRate() {
        return maxNewConnectionRate;
    }

    public void setMaxNewConnectionRate(Long maxNewConnectionRate) {
        this.maxNewConnectionRate = maxNewConnectionRate;
    }

    public Long getMaxConcurrentConnections() {
        return maxConcurrentConnections;
    }

    public void setMaxConcurrentConnections(Long maxConcurrentConnections) {
        this.maxConcurrentConnections = maxConcurrentConnections;
    }

    public String getApplicationProfileId() {
        return applicationProfileId;
    }

    public void setApplicationProfileId(String applicationProfileId) {
        this.applicationProfileId = applicationProfileId;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public String getSorryPoolId() {
        return sorryPoolId;
    }

    public void setSorryPoolId(String sorryPoolId) {
        this.sorryPoolId = sorryPoolId;
    }
}

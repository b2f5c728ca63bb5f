package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX flow configuration entity object as the collector sends it, read from JSON.
 */
public class FlowConfigurationEntity extends NSXEntity<FlowConfiguration> {
    private FlowConfiguration nsxFlowConfig;
    private IpfixConfiguration nsxIpfixConfig;

    public FlowConfiguration getNsxFlowConfig() {
        return nsxFlowConfig;
    }

    public void setNsxFlowConfig(FlowConfiguration nsxFlowConfig) {
        this.nsxFlowConfig = nsxFlowConfig;
    }

    public IpfixConfiguration getNsxIpfixConfig() {
        return nsxIpfixConfig;
    }

    public void setNsxIpfixConfig(IpfixConfiguration nsxIpfixConfig) {
        this.nsxIpfixConfig = nsxIpfixConfig;
    }
}

package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The vCenter host port group object as the collector sends it, read from JSON.
 */
public class HostPortGroup {
    private ComputedPolicy computedPolicy;
    private String key;
    private Spec spec;

    public ComputedPolicy getComputedPolicy() {
        return computedPolicy;
    }

    public void setComputedPolicy(ComputedPolicy computedPolicy) {
        this.computedPolicy = computedPolicy;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Spec getSpec() {
        return spec;
    }

    public void setSpec(Spec spec) {
        this.spec = spec;
    }

    /**
     * The vCenter computed policy object as the collector sends it, read from JSON.
     */
    public static class ComputedPolicy {
        private boolean nicTeaming;

        public boolean getNicTeaming() {
            return nicTeaming;
        }

        public void setNicTeaming(boolean nicTeaming) {
            this.nicTeaming = nicTeaming;
        }
    }

    /**
     * The canonical spec as the programs store it in the config store.
     */
    public static class Spec extends BaseDataEntity {
        private Integer vlanId;

        public Integer getVlanId() {
            return vlanId;
        }

        public void setVlanId(Integer vlanId) {
            this.vlanId = vlanId;
        }
    }
}

package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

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
        private NicTeaming nicTeaming;

        public NicTeaming getNicTeaming() {
            return nicTeaming;
        }

        public void setNicTeaming(NicTeaming nicTeaming) {
            this.nicTeaming = nicTeaming;
        }

        /**
         * How a port group teams its physical nics.
         */
        public static class NicTeaming {
            private NicOrder nicOrder;

            public NicOrder getNicOrder() {
                return nicOrder;
            }

            public void setNicOrder(NicOrder nicOrder) {
                this.nicOrder = nicOrder;
            }

            /**
             * The physical nics a port group uses, active first, then standby.
             */
            public static class NicOrder {
                private List<String> activeNic = new ArrayList<>();
                private List<String> standbyNic = new ArrayList<>();

                public List<String> getActiveNic() {
                    return activeNic;
                }

                public void setActiveNic(List<String> activeNic) {
                    this.activeNic = activeNic;
                }

                public List<String> getStandbyNic() {
                    return standbyNic;
                }

                public void setStandbyNic(List<String> standbyNic) {
                    this.standbyNic = standbyNic;
                }
            }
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

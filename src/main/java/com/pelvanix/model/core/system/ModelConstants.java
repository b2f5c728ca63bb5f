package com.pelvanix.model.core.system;

/**
 * Constants of the model shared by the vendor programs, grouped per vendor.
 */
public final class ModelConstants {

    private ModelConstants() {
    }

    /**
     * Entity type of the canonical object a vCenter managed object of the given type is stored as,
     * for the vCenter types that have a canonical kind; other types are not in the map.
     */
    public static final java.util.Map<String, String> vcTypeToCanonicalType;

    static {
        java.util.Map<String, String> vcTypes = new java.util.HashMap<>();
        vcTypes.put("VirtualMachine", com.pelvanix.model.core.VirtualMachineData.ENTITY_TYPE);
        vcTypes.put("HostSystem", com.pelvanix.model.core.HostData.ENTITY_TYPE);
        vcTypes.put("ClusterComputeResource", com.pelvanix.model.core.Cluster.ENTITY_TYPE);
        vcTypes.put("Datastore", com.pelvanix.model.core.Datastore.ENTITY_TYPE);
        vcTypes.put("ResourcePool", com.pelvanix.model.core.ResourcePool.ENTITY_TYPE);
        vcTypeToCanonicalType = java.util.Collections.unmodifiableMap(vcTypes);
    }

    /**
     * Constants of the Kubernetes model.
     */
    public static final class KubernetesConstants {

        private KubernetesConstants() {
        }

        /** The distribution a cluster runs as. */
        public enum RunningAs {
            NATIVE,
            OPENSHIFT,
            TKGI
        }
    }

    /**
     * Constants of the NSX-T model.
     */
    public static final class NSXTConstants {

        private NSXTConstants() {
        }

        /** The compute managers an NSX-T manager can be attached to; the name is the NSX-T type. */
        public enum NSXTSupportedManagerTypes {
            vcenter,
            aws
        }
    }

    /**
     * Constants of the SD-WAN model.
     */
    public static final class VeloCloudConstants {

        private VeloCloudConstants() {
        }

        /** What a business policy's match tags may name. */
        public enum SupportedTags {
            Application,
            Edge,
            IPV6,
            NonVeloCloudSite,
            Profile,
            Unsupported,
            vLAN,
            veloCloudL7ApplicationCategory
        }
    }

    /**
     * Constants of the NSX policy manager model.
     */
    public static final class POLICY_MANAGER_Constants {

        private POLICY_MANAGER_Constants() {
        }

        /** The kinds of firewall the policy manager keeps rules in. */
        public enum PolicyManagerFirewallType {
            GATEWAY_FIREWALL_TYPE;

            /**
             * @return the type as stored in a rule's FIREWALL_TYPE value
             */
            public String getName() {
                return name();
            }
        }
    }
}

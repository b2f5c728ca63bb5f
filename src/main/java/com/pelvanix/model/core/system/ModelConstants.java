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
     * Entity type of the canonical object a vCenter object that an NSX-V manager names (a firewall
     * rule's member, an exclusion list entry) is stored as: the vCenter types of
     * {@link #vcTypeToCanonicalType} and NSX-V's logical switches ("VirtualWire").
     */
    public static final java.util.Map<String, String> nsxVcTypeToCanonicalType;

    static {
        java.util.Map<String, String> nsxVcTypes = new java.util.HashMap<>(vcTypeToCanonicalType);
        nsxVcTypes.put("VirtualWire", com.pelvanix.model.core.VxlanLayer2Network.ENTITY_TYPE);
        nsxVcTypeToCanonicalType = java.util.Collections.unmodifiableMap(nsxVcTypes);
    }

    /**
     * Name of each fabric feature an NSX-V manager reports, by the feature id it reports it with;
     * features of other ids are not tracked.
     */
    public static final java.util.Map<String, String> nsxFeatureIdToNameMap;

    static {
        java.util.Map<String, String> features = new java.util.LinkedHashMap<>();
        features.put("com.vmware.vshield.vsm.nwfabric.hostPrep", "Host Preparation");
        features.put("com.vmware.vshield.vsm.messagingInfra", "Messaging Infrastructure");
        features.put("com.vmware.vshield.vsm.vxlan", "VXLAN");
        features.put("com.vmware.vshield.firewall", "Firewall");
        nsxFeatureIdToNameMap = java.util.Collections.unmodifiableMap(features);
    }

    /**
     * Status (left) and name (right) of the fabric feature that an NSX-V system event of the code
     * (the key) reports on a host, as the event properties resource gives them (systemEventInfo's
     * featureStatus and featureName); codes of other events are not in the map.
     */
    public static final java.util.Map<Integer, org.apache.commons.lang3.tuple.Pair<String, String>>
            nsxEventCodeToFeatureTypeAndStatus;

    static {
        java.util.Map<Integer, org.apache.commons.lang3.tuple.Pair<String, String>> featureEvents =
                new java.util.HashMap<>();
        for (com.pelvanix.events.SystemEventInfo info : com.pelvanix.programs.events.ProblemEventPropertiesData
                .getProperties().getSystemEventInfoList()) {
            if (info.hasFeatureName() && info.hasFeatureStatus()) {
                featureEvents.put(info.getEventCode(),
                        org.apache.commons.lang3.tuple.Pair.of(info.getFeatureStatus(), info.getFeatureName()));
            }
        }
        nsxEventCodeToFeatureTypeAndStatus = java.util.Collections.unmodifiableMap(featureEvents);
    }

    /**
     * Entity type of the canonical object an NSX-V object of the given type (as a firewall rule
     * names its sources, destinations and services) is stored as; other types (the vCenter ones of
     * {@link #nsxVcTypeToCanonicalType} among them) are not in the map.
     */
    public static final java.util.Map<String, String> nsxTypeToCanonicalType;

    static {
        java.util.Map<String, String> nsxTypes = new java.util.HashMap<>();
        nsxTypes.put("IPSet", com.pelvanix.model.core.IPSet.ENTITY_TYPE);
        nsxTypes.put("Ipv4Address", com.pelvanix.model.core.IPSet.ENTITY_TYPE);
        nsxTypes.put("SecurityGroup", com.pelvanix.model.core.SecurityGroup.ENTITY_TYPE);
        nsxTypes.put("SecurityTag", com.pelvanix.model.core.SecurityTag.ENTITY_TYPE);
        nsxTypes.put("Application", com.pelvanix.model.core.Service.ENTITY_TYPE);
        nsxTypes.put("ApplicationGroup", com.pelvanix.model.core.ServiceGroup.ENTITY_TYPE);
        nsxTypeToCanonicalType = java.util.Collections.unmodifiableMap(nsxTypes);
    }

    /** The protobuf extensions of the model's messages, for parsing stored messages that carry them. */
    public static final com.google.protobuf.ExtensionRegistry extensionRegistry;

    static {
        com.google.protobuf.ExtensionRegistry registry = com.google.protobuf.ExtensionRegistry.newInstance();
        registry.add(com.pelvanix.model.protobufs.ObjectTypeQualificationRule.objectTypeRule);
        registry.add(com.pelvanix.model.protobufs.ParameterQualificationRule.parameterQualificationRule);
        registry.add(com.pelvanix.model.denormalized.SearchMembershipDef.searchMembershipDef);
        extensionRegistry = registry.getUnmodifiable();
    }

    /**
     * Entity type of the canonical object an NSX-T resource of the given type (as NSX-T names it in
     * references, e.g. a firewall rule's source "NSGroup") is stored as; types without a canonical
     * kind are not in the map.
     */
    public static final java.util.Map<String, String> nsxtTypeToCanonicalType;

    static {
        java.util.Map<String, String> nsxtTypes = new java.util.HashMap<>();
        nsxtTypes.put("NSGroup", com.pelvanix.model.core.NSGroup.ENTITY_TYPE);
        nsxtTypes.put("IPSet", com.pelvanix.modelnew.core.NSXTIPSet.ENTITY_TYPE);
        nsxtTypes.put("LogicalPort", com.pelvanix.model.core.NSXTLogicalPort.ENTITY_TYPE);
        nsxtTypes.put("LogicalSwitch", com.pelvanix.model.core.NSXTLogicalSwitch.ENTITY_TYPE);
        nsxtTypes.put("NSService", com.pelvanix.model.core.NSService.ENTITY_TYPE);
        nsxtTypes.put("NSServiceGroup", com.pelvanix.modelnew.core.NSServiceGroup.ENTITY_TYPE);
        nsxtTypes.put("VirtualMachine", com.pelvanix.model.core.VirtualMachineData.ENTITY_TYPE);
        nsxtTypes.put("ComputeManager", com.pelvanix.model.core.NSXTComputeManager.ENTITY_TYPE);
        nsxtTypes.put("FirewallRule", com.pelvanix.model.core.NSXTFirewallRuleData.ENTITY_TYPE);
        // raw addresses in rules (IPCollectionStoreUtils.isNsxtRawIp) are IP collections
        nsxtTypes.put("IPAddress", com.pelvanix.model.core.IPCollectionData.ENTITY_TYPE);
        nsxtTypes.put("IPv4Address", com.pelvanix.model.core.IPCollectionData.ENTITY_TYPE);
        // routers and transport nodes, as their metrics name them (NSXTRouterDeviceStoreConfigProgram,
        // NSXTTransportNodeStoreConfigProgram)
        nsxtTypes.put("LogicalRouter", ModelObjectMapper.getEntityTypeForClass(
                com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice.class));
        nsxtTypes.put("TransportNode", ModelObjectMapper.getEntityTypeForClass(
                com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode.class));
        nsxtTypeToCanonicalType = java.util.Collections.unmodifiableMap(nsxtTypes);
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

    /**
     * The event types users define themselves (a saved search to watch, an analytics threshold):
     * one type has many such events, told apart by the description the user gave them.
     */
    public static final java.util.Set<com.pelvanix.model.protobufs.ObjectType> userDefinedEventsType =
            java.util.Collections.unmodifiableSet(java.util.EnumSet.of(
                    com.pelvanix.model.protobufs.ObjectType.EmptySearchStreamChangeEvent,
                    com.pelvanix.model.protobufs.ObjectType.EmptySearchStreamProblemEvent,
                    com.pelvanix.model.protobufs.ObjectType.SearchStreamMembershipChangeEvent,
                    com.pelvanix.model.protobufs.ObjectType.SearchStreamMembershipProblemEvent,
                    com.pelvanix.model.protobufs.ObjectType.AnalyticsThresholdEvent));

    /**
     * Where each NSX host module that the host module programs track runs: in the hypervisor's
     * kernel or as a user-space process. Modules not named here have no type.
     */
    public static final java.util.Map<String, com.pelvanix.model.core.ModuleType> moduleTypeMap;

    /**
     * The NSX fabric feature (by the name a host's Feature entity carries) that installs each
     * tracked host module. A module is expected on a host only when that feature is installed
     * there; modules not named here belong to no known feature.
     */
    public static final java.util.Map<String, String> moduleFeatureMap;

    static {
        java.util.Map<String, com.pelvanix.model.core.ModuleType> types = new java.util.HashMap<>();
        for (String kernelModule : new String[] {"vsip", "vdl2", "vdrb", "traceflow", "dvfilter-switch-security"}) {
            types.put(kernelModule, com.pelvanix.model.core.ModuleType.KERNEL);
        }
        for (String userModule : new String[] {"vsfwd", "netcpa-worker"}) {
            types.put(userModule, com.pelvanix.model.core.ModuleType.USER_SPACE);
        }
        moduleTypeMap = java.util.Collections.unmodifiableMap(types);

        java.util.Map<String, String> moduleFeatures = new java.util.HashMap<>();
        moduleFeatures.put("vsip", "Firewall");
        moduleFeatures.put("vsfwd", "Firewall");
        moduleFeatures.put("vdl2", "VXLAN");
        moduleFeatures.put("netcpa-worker", "VXLAN");
        moduleFeatures.put("vdrb", "Host Preparation");
        moduleFeatures.put("traceflow", "Host Preparation");
        moduleFeatures.put("dvfilter-switch-security", "Host Preparation");
        moduleFeatureMap = java.util.Collections.unmodifiableMap(moduleFeatures);
    }

    /**
     * The inventories the store programs keep under a manager, by inventory type: the object type
     * of the inventory's members and the entity type of the manager that holds it. An inventory
     * object is the manager's list of its objects of one kind ("Inventory:<inventory type>:<manager>",
     * of type <member type>_INVENTORY). The switch mappers file the devices they store under these
     * types (a Nexus 5000 switch under "...N5KSwitchDevice.inventory", a Force10 switch under
     * "...L3SwitchDevice.inventory"), both under an L3 switch manager. The vCenter and NSX kinds are
     * named by the entity types of the vendor objects their store programs take (VendorModelTypes);
     * the NSX-T, Kubernetes, load-balancer and cloud kinds, whose vendor objects carry the collector's
     * type, by their object type (as VeriflowNsxTProgram names the NSX-T inventories).
     */
    public static final java.util.Map<String, org.apache.commons.lang3.tuple.Pair<com.pelvanix.model.protobufs.ObjectType, String>> inventoryMessageObjectType =
            inventories(
            inventory("com.pelvanix.model.core.N5KSwitchDevice.inventory", com.pelvanix.model.protobufs.ObjectType.CISCO_N5K_DEVICE,
                    com.pelvanix.model.cisco.core.L3SwitchManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.core.L3SwitchDevice.inventory", com.pelvanix.model.protobufs.ObjectType.CISCO_L3SWITCH_DEVICE,
                    com.pelvanix.model.cisco.core.L3SwitchManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.vcenter.Datacenter.inventory", com.pelvanix.model.protobufs.ObjectType.VC_DATACENTER, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.Folder.inventory", com.pelvanix.model.protobufs.ObjectType.GROUP, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.ClusterComputeResource.inventory", com.pelvanix.model.protobufs.ObjectType.CLUSTER, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.HostSystem.inventory", com.pelvanix.model.protobufs.ObjectType.HOST, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.VirtualMachine.inventory", com.pelvanix.model.protobufs.ObjectType.VM, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.Datastore.inventory", com.pelvanix.model.protobufs.ObjectType.DATASTORE, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.ResourcePool.inventory", com.pelvanix.model.protobufs.ObjectType.RESOURCE_POOL, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.Network.inventory", com.pelvanix.model.protobufs.ObjectType.VMWARE_STANDARD_NETWORK, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitch.inventory", com.pelvanix.model.protobufs.ObjectType.DVS, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.DistributedVirtualPortgroup.inventory", com.pelvanix.model.protobufs.ObjectType.DVPG, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.vcenter.HostDisk.inventory", com.pelvanix.model.protobufs.ObjectType.HOST_SCSI_DISK, "com.pelvanix.model.core.VCManager.config"),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.IPSetEntity.inventory", com.pelvanix.model.protobufs.ObjectType.IPSET, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupEntity.inventory", com.pelvanix.model.protobufs.ObjectType.SECURITY_GROUP, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity.inventory", com.pelvanix.model.protobufs.ObjectType.SECURITY_TAG, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.ApplicationEntity.inventory", com.pelvanix.model.protobufs.ObjectType.SERVICE, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.ApplicationGroupEntity.inventory", com.pelvanix.model.protobufs.ObjectType.SERVICE_GROUP, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.VdnScopeEntity.inventory", com.pelvanix.model.protobufs.ObjectType.TRANSPORT_ZONE, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.LogicalSwitchEntity.inventory", com.pelvanix.model.protobufs.ObjectType.VXLAN_L2_MANAGEMENT_DOMAIN, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity.inventory", com.pelvanix.model.protobufs.ObjectType.EDGE_DEVICE, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.DistributedRouterEdgeEntity.inventory", com.pelvanix.model.protobufs.ObjectType.EDGE_DEVICE, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.FabricAgentEntity.inventory", com.pelvanix.model.protobufs.ObjectType.NSX_FABRIC_AGENT, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.NSXControllerClusterDataEntity.inventory", com.pelvanix.model.protobufs.ObjectType.NSX_CONTROLLER_CLUSTER, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBindingEntity.inventory", com.pelvanix.model.protobufs.ObjectType.HARDWARE_VTEP_L2_BRIDGE, com.pelvanix.model.vmware.nsx.core.NSXManager.ENTITY_TYPE),
            inventory("NSGROUP", com.pelvanix.model.protobufs.ObjectType.NSGROUP, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_IPSET", com.pelvanix.model.protobufs.ObjectType.NSXT_IPSET, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSSERVICE", com.pelvanix.model.protobufs.ObjectType.NSSERVICE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSSERVICE_GROUP", com.pelvanix.model.protobufs.ObjectType.NSSERVICE_GROUP, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_MP_NODE", com.pelvanix.model.protobufs.ObjectType.NSXT_MP_NODE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_CONTROLLER", com.pelvanix.model.protobufs.ObjectType.NSXT_CONTROLLER, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_EDGE_CLUSTER", com.pelvanix.model.protobufs.ObjectType.NSXT_EDGE_CLUSTER, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_FABRIC_NODE", com.pelvanix.model.protobufs.ObjectType.NSXT_FABRIC_NODE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_TRANSPORT_NODE", com.pelvanix.model.protobufs.ObjectType.NSXT_TRANSPORT_NODE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_TRANSPORT_ZONE", com.pelvanix.model.protobufs.ObjectType.NSXT_TRANSPORT_ZONE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_NAMED_TEAM_POLICY", com.pelvanix.model.protobufs.ObjectType.NSXT_NAMED_TEAM_POLICY, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_LOGICAL_SWITCH", com.pelvanix.model.protobufs.ObjectType.NSXT_LOGICAL_SWITCH, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_LOGICAL_PORT", com.pelvanix.model.protobufs.ObjectType.NSXT_LOGICAL_PORT, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_ROUTER_DEVICE", com.pelvanix.model.protobufs.ObjectType.NSXT_ROUTER_DEVICE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_IPSEC_VPN_SERVICE", com.pelvanix.model.protobufs.ObjectType.NSXT_IPSEC_VPN_SERVICE, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_POLICY_BASED_IPSEC_VPN_SESSION", com.pelvanix.model.protobufs.ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_LOAD_BALANCER", com.pelvanix.model.protobufs.ObjectType.NSXT_LOAD_BALANCER, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_VIRTUAL_SERVER", com.pelvanix.model.protobufs.ObjectType.NSXT_VIRTUAL_SERVER, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NSXT_SERVER_POOL", com.pelvanix.model.protobufs.ObjectType.NSXT_SERVER_POOL, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("KVM_VM", com.pelvanix.model.protobufs.ObjectType.KVM_VM, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("NVDS", com.pelvanix.model.protobufs.ObjectType.NVDS, com.pelvanix.model.vmware.nsxt.core.NSXTManager.ENTITY_TYPE),
            inventory("KUBERNETES_NAMESPACE", com.pelvanix.model.protobufs.ObjectType.KUBERNETES_NAMESPACE, com.pelvanix.model.core.kubernetes.KubernetesCluster.ENTITY_TYPE),
            inventory("KUBERNETES_NODE", com.pelvanix.model.protobufs.ObjectType.KUBERNETES_NODE, com.pelvanix.model.core.kubernetes.KubernetesCluster.ENTITY_TYPE),
            inventory("KUBERNETES_POD", com.pelvanix.model.protobufs.ObjectType.KUBERNETES_POD, com.pelvanix.model.core.kubernetes.KubernetesCluster.ENTITY_TYPE),
            inventory("KUBERNETES_SERVICE", com.pelvanix.model.protobufs.ObjectType.KUBERNETES_SERVICE, com.pelvanix.model.core.kubernetes.KubernetesCluster.ENTITY_TYPE),
            inventory("NSX_ALB_CONTROLLER", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_CONTROLLER, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_CLOUD", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_CLOUD, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_TENANT", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_TENANT, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_SE_GROUP", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_SE_GROUP, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_SE", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_SE, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_POOL", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_POOL, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_POOL_GROUP", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_POOL_GROUP, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("NSX_ALB_VIRTUAL_SERVICE", com.pelvanix.model.protobufs.ObjectType.NSX_ALB_VIRTUAL_SERVICE, com.pelvanix.model.core.nsxalb.NSXALBCluster.ENTITY_TYPE),
            inventory("CLOUD_NETWORK", com.pelvanix.model.protobufs.ObjectType.CLOUD_NETWORK, com.pelvanix.model.cloud.core.CloudManager.ENTITY_TYPE),
            inventory("CLOUD_VIRTUAL_MACHINE", com.pelvanix.model.protobufs.ObjectType.CLOUD_VIRTUAL_MACHINE, com.pelvanix.model.cloud.core.CloudManager.ENTITY_TYPE),
            inventory("CLOUD_NETWORK_INTERFACE", com.pelvanix.model.protobufs.ObjectType.CLOUD_NETWORK_INTERFACE, com.pelvanix.model.cloud.core.CloudManager.ENTITY_TYPE),
            inventory("CLOUD_SECURITY_GROUP", com.pelvanix.model.protobufs.ObjectType.CLOUD_SECURITY_GROUP, com.pelvanix.model.cloud.core.CloudManager.ENTITY_TYPE),
            inventory("CLOUD_FIREWALL", com.pelvanix.model.protobufs.ObjectType.CLOUD_FIREWALL, com.pelvanix.model.cloud.core.CloudManager.ENTITY_TYPE));

    private static java.util.Map.Entry<String, org.apache.commons.lang3.tuple.Pair<com.pelvanix.model.protobufs.ObjectType, String>> inventory(
            String inventoryType, com.pelvanix.model.protobufs.ObjectType memberType, String managerEntityType) {
        return java.util.Map.entry(inventoryType, org.apache.commons.lang3.tuple.Pair.of(memberType, managerEntityType));
    }

    @SafeVarargs
    private static <K, V> java.util.Map<K, V> inventories(java.util.Map.Entry<K, V>... entries) {
        java.util.Map<K, V> map = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<K, V> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return java.util.Collections.unmodifiableMap(map);
    }

    /**
     * The same inventories by the object type of their manager: each inventory type a manager of
     * that type holds, with the object type of its members.
     */
    public static final java.util.Map<com.pelvanix.model.protobufs.ObjectType, java.util.Set<org.apache.commons.lang3.tuple.Pair<String, com.pelvanix.model.protobufs.ObjectType>>> inventoryTypesReverseMap =
            new java.util.HashMap<>();

    static {
        inventoryMessageObjectType.forEach((inventoryType, members) -> inventoryTypesReverseMap
                .computeIfAbsent(com.pelvanix.model.protobufs.ObjectType.forNumber(
                        ModelObjectMapper.mapObjectType(members.getRight())), t -> new java.util.LinkedHashSet<>())
                .add(org.apache.commons.lang3.tuple.Pair.of(inventoryType, members.getLeft())));
    }

    /**
     * Entity type of the canonical object a switch (or generic device) object is stored as, by the
     * manager type of its collector (a metric batch's manager type) and the vendor object type its
     * store program reads it as: the device, its interfaces and port channels. Other types are not
     * in the map.
     */
    public static final java.util.Map<org.apache.commons.lang3.tuple.Pair<String, String>, String> ciscoTypeToCanonicalType;

    static {
        String device = com.pelvanix.model.cisco.core.CiscoL3SwitchDevice.ENTITY_TYPE;
        String port = com.pelvanix.model.core.SwitchPort.ENTITY_TYPE;
        String bundledPort = com.pelvanix.model.core.BundledSwitchPort.ENTITY_TYPE;
        String routerInterface = com.pelvanix.model.core.RouterInterface.ENTITY_TYPE;
        java.util.Map<String, String[][]> kinds = new java.util.LinkedHashMap<>();
        // CiscoL3SwitchEntityStoreConfigProgram
        kinds.put("CISCOCATALYST4500", new String[][] {{"Hostname", device}, {"EthernetInterface", port},
                {"MgmtInterface", port}, {"EthernetInterfaceSwitchPort", port}, {"VlanInterface", routerInterface},
                {"VirtualSwitchDomain", com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain.ENTITY_TYPE}});
        // CiscoN5KEntityStoreConfigProgram
        kinds.put("CISCON5K", new String[][] {{"Hostname", com.pelvanix.model.cisco.core.CiscoN5KDevice.ENTITY_TYPE},
                {"EthernetInterface", port}, {"MgmtInterface", port}, {"VlanInterface", routerInterface}});
        // CiscoUCSEntityStoreConfigProgram
        kinds.put("CISCOUCS", new String[][] {{"Hostname", ModelObjectMapper.getEntityTypeForClass(
                com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice.class)}, {"EthernetInterface", port}});
        // Force10L3SwitchStoreProgram: the device comes from its running configuration
        kinds.put("FORCE10", new String[][] {{"RunningConfig", device}, {"GigabitEthernet", port},
                {"TenGigabitEthernet", port}, {"ManagementEthernet", port}, {"twentyFiveGigE", port},
                {"fortyGigE", port}, {"fiftyGigE", port}, {"hundredGigE", port}, {"Port-channel", bundledPort},
                {"VlanInterface", routerInterface}});
        // AristaL3SwitchEntityStoreConfigProgram
        kinds.put("ARISTA", new String[][] {{"Hostname", device}, {"EthernetInterface", port},
                {"EthernetInterfaceSwitchPort", port}, {"RouterInterface", routerInterface}});
        // JuniperL3SwitchEntityStoreConfigProgram
        kinds.put("JUNIPER", new String[][] {{"Hostname", device}, {"EthernetInterface", port},
                {"RouterInterface", routerInterface}});
        // BrocadeL3SwitchEntityStoreConfigProgram
        kinds.put("BROCADE_SWITCH", new String[][] {{"Hostname", device}, {"EthernetInterface", port},
                {"EthernetInterfaceSwitchPort", port}, {"PortChannel", bundledPort}, {"RouterInterface", routerInterface}});
        // the GD*StoreConfigPrograms, by the generic device messages they read
        kinds.put("GENERIC_DEVICE", new String[][] {{"L3SwitchDevice", device}, {"SwitchPort", port},
                {"PortChannel", bundledPort}, {"RouterInterface", routerInterface}});
        // the ACI*StoreConfigPrograms
        kinds.put("CISCOACI", new String[][] {{"ACINode", com.pelvanix.model.cisco.core.aci.ACISwitch.ENTITY_TYPE},
                {"ACISwitchPort", port}, {"ACIPortChannel", bundledPort}, {"ACIRouterInterface", routerInterface}});
        java.util.Map<org.apache.commons.lang3.tuple.Pair<String, String>, String> ciscoTypes = new java.util.HashMap<>();
        kinds.forEach((managerType, types) -> {
            for (String[] type : types) {
                ciscoTypes.put(org.apache.commons.lang3.tuple.Pair.of(managerType, type[0]), type[1]);
            }
        });
        ciscoTypeToCanonicalType = java.util.Collections.unmodifiableMap(ciscoTypes);
    }

    /**
     * Entity type of the canonical object an NSX ALB object is stored as, by its kind as the
     * controller's API names it (the kind in a reference such as "/api/pool/&lt;uuid&gt;"); other
     * kinds are not in the map.
     */
    public static final java.util.Map<String, String> nsxalbTypeToCanonicalType;

    static {
        java.util.Map<String, String> albTypes = new java.util.HashMap<>();
        albTypes.put("tenant", com.pelvanix.model.core.nsxalb.NSXALBTenant.ENTITY_TYPE);
        albTypes.put("cloud", com.pelvanix.model.core.nsxalb.NSXALBCloud.ENTITY_TYPE);
        albTypes.put("serviceenginegroup", com.pelvanix.model.core.nsxalb.NSXALBSEGroup.ENTITY_TYPE);
        albTypes.put("serviceengine", com.pelvanix.model.core.nsxalb.NSXALBServiceEngine.ENTITY_TYPE);
        albTypes.put("pool", com.pelvanix.model.core.nsxalb.NSXALBServerPool.ENTITY_TYPE);
        albTypes.put("poolgroup", com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup.ENTITY_TYPE);
        albTypes.put("virtualservice", com.pelvanix.model.core.nsxalb.NSXALBVirtualServer.ENTITY_TYPE);
        nsxalbTypeToCanonicalType = java.util.Collections.unmodifiableMap(albTypes);
    }

    /**
     * Object type an SD-WAN orchestrator object is stored as, by the entity type the orchestrator
     * names it with (as the SD-WAN store programs read them, e.g. an enterprise's "Segment"s);
     * other types are not in the map.
     */
    public static final java.util.Map<String, com.pelvanix.model.protobufs.ObjectType> veloCloudTypeToCanonicalType =
            java.util.Collections.unmodifiableMap(new java.util.HashMap<>(java.util.Map.of(
                    "Enterprise", com.pelvanix.model.protobufs.ObjectType.VELOCLOUD_ENTERPRISE,
                    "Edge", com.pelvanix.model.protobufs.ObjectType.VELOCLOUD_EDGE,
                    "Segment", com.pelvanix.model.protobufs.ObjectType.VELOCLOUD_SEGMENT,
                    "Profile", com.pelvanix.model.protobufs.ObjectType.VELOCLOUD_PROFILE)));

    /**
     * Object type a policy manager object is stored as, by its type (the policy model class the
     * policy manager store programs read it as); other types are not in the map.
     */
    public static final java.util.Map<String, com.pelvanix.model.protobufs.ObjectType> policyManagerTypeToCanonicalType;

    static {
        java.util.Map<String, com.pelvanix.model.protobufs.ObjectType> policyTypes = new java.util.HashMap<>();
        policyTypes.put("Tier0", com.pelvanix.model.protobufs.ObjectType.LOGICAL_ROUTER);
        policyTypes.put("Tier1", com.pelvanix.model.protobufs.ObjectType.LOGICAL_ROUTER);
        policyTypes.put("Segment", com.pelvanix.model.protobufs.ObjectType.POLICYMANAGER_SEGMENT);
        policyTypes.put("Group", com.pelvanix.model.protobufs.ObjectType.POLICY_GROUPS);
        policyTypes.put("Service", com.pelvanix.model.protobufs.ObjectType.POLICYMANAGER_SERVICE_CONFIG);
        policyTypes.put("Rule", com.pelvanix.model.protobufs.ObjectType.POLICYMANAGER_FIREWALL_RULE);
        policyTypes.put("IPSecVpnService", com.pelvanix.model.protobufs.ObjectType.IPSEC_VPN_SERVICE);
        policyTypes.put("PolicyBasedIPSecVpnSession",
                com.pelvanix.model.protobufs.ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION);
        policyTypes.put("L3Vpn", com.pelvanix.model.protobufs.ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION);
        policyManagerTypeToCanonicalType = java.util.Collections.unmodifiableMap(policyTypes);
    }
}

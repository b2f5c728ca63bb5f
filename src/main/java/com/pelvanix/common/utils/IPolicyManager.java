package com.pelvanix.common.utils;

import java.util.Map;

/**
 * Policies: values that tune the programs, kept per customer and per namespace (a group of
 * related keys, e.g. the SAMZA namespace holds the job configuration). A value set for a customer
 * overrides the system-wide value (customer id -1), which overrides the default the caller gives.
 * <p>
 * A tenant policy is the whole policy of one customer: namespace -> key -> value.
 */
public interface IPolicyManager {

    /** Policy namespaces; {@code value} is the namespace name used in the policy. */
    enum NAMESPACE {
        ANALYTICS("analytics"),
        APP_EXTRA_PROP_POLICY("appExtraPropPolicy"),
        AWS("aws"),
        CONSUMER_SPEC("consumerSpec"),
        DISCOVERED_APP_POLICY("discoveredAppPolicy"),
        FEATURES("features"),
        FIREWALL_MASK("firewallMask"),
        FLOW_BASED_DISCOVERY_POLICY("flowBasedDiscoveryPolicy"),
        MICRO_SEG_LIMITS("microSegLimits"),
        NETOPA_POLICY("netopaPolicy"),
        NI_INFRA("niInfra"),
        POLICY("policy"),
        POLICY_NAMESPACE_FOR_TAGS("policyNamespaceForTags"),
        PROTECTION("protection"),
        SAMZA("samzaJobConfiguration"),
        SAVED_APP_API_POLICY("savedAppApiPolicy"),
        SERVICE_NOW_POLICY("serviceNowPolicy"),
        TASK_PROGRESS("taskProgress"),
        UI_POLICY("uiPolicy"),
        VELOCLOUD("velocloud"),
        VMC("vmc"),
        VMNETWORKTOGGLE("vmnetworktoggle"),
        VM_TRANSLATION("vmTranslation");

        public final String value;

        NAMESPACE(String value) {
            this.value = value;
        }
    }

    /** Policy keys; {@code value} is the key name used in the policy. */
    enum PROPERTY {
        ANALYTICS_DEFINITION_DELETE_TIME("analyticsDefinitionDeleteTime"),
        APPLICATION_BULK_ACTION_CONCURRENCY("applicationBulkActionConcurrency"),
        APP_BULK_TASK_TIME_OUT_IN_SEC("appBulkTaskTimeOutInSec"),
        APP_MEM_EDGE_LIMIT("appMemEdgeLimit"),
        APP_MEM_NODE_LIMIT("appMemNodeLimit"),
        ATTACH_SECURITY_GROUP_IPSET_FOR_NIC_ON_FLOWS("attachSecurityGroupIpsetForNicOnFlows"),
        ATTACH_SECURITY_GROUP_IPSET_FOR_PHYSICAL_ON_FLOWS("attachSecurityGroupIpsetForPhysicalOnFlows"),
        ATTACH_SECURITY_GROUP_IPSET_ON_EIP("attachSecurityGroupIpsetOnEip"),
        AWS_INTERFACE_SG_LIMIT("awsInterfaceSgLimit"),
        AWS_LIMITS_WARNING_THRESHOLD("awsLimitsWarningThreshold"),
        AWS_REGION_SG_LIMIT("awsRegionSgLimit"),
        AWS_SG_INBOUND_RULE_LIMIT("awsSgInboundRuleLimit"),
        AWS_SG_OUTBOUND_RULE_LIMIT("awsSgOutboundRuleLimit"),
        AWS_VPC_SG_LIMIT("awsVpcSgLimit"),
        BULK_APP_ACTION_CANCEL_TIME_IN_SEC("bulkAppActionCancelTimeInSec"),
        CI_VERIFY_TRANSLATION_INTERVAL_IN_SEC("ciVerifyTranslationIntervalInSec"),
        CONSIDER_SG_EXCLUSION("considerSgExclusion"),
        CURATION_SDM_RETRY_COUNT("curationSdmRetryCount"),
        DIRECT_MEMBERS_PER_RULE_LIMIT("directMembersPerRuleLimit"),
        ENABLE_ENTITY_PUBLISH("enableEntityPublish"),
        ENABLE_IPRANGE_MASKING("enableIprangeMasking"),
        ENABLE_K8S("enableK8s"),
        ENABLE_NSXT_FEDERATION("enableNsxtFederation"),
        ENABLE_NSXT_FW_MASKING("enableNsxtFwMasking"),
        ENABLE_NSXT_STANDALONE_L2_DOMAIN("enableNsxtStandaloneL2Domain"),
        ENABLE_OPENSHIFT("enableOpenshift"),
        ENABLE_PKS("enablePks"),
        ENABLE_VF_FORCE_TRIGGER_DEVICE_PIPELINE("enableVfForceTriggerDevicePipeline"),
        ENABLE_VMC_DX_NETWORKING("enableVmcDxNetworking"),
        EXTRA_PROP_STALE_TIME("extraPropStaleTime"),
        FALLBACK_RI_LOGIC_ENABLED_VENDORS("fallbackRiLogicEnabledVendors"),
        FBAD_APP_MATCHING_THRESHOLD("fbadAppMatchingThreshold"),
        FBAD_MEDIUM_CONF_LEVEL_LOWER_BOUND("fbadMediumConfLevelLowerBound"),
        FBAD_MEDIUM_CONF_LEVEL_UPPER_BOUND("fbadMediumConfLevelUpperBound"),
        FBAD_TIER_MATCHING_THRESHOLD("fbadTierMatchingThreshold"),
        FLOW_AGE_DIVISION_FACTOR("flowAgeDivisionFactor"),
        FLOW_ANALYTICS_TOPTALKERS_GRP_LIMIT("flowAnalyticsToptalkersGrpLimit"),
        FLOW_BASED_APP_EXTRA_PROP_CACHE_LIMIT("flowBasedAppExtraPropCacheLimit"),
        FLOW_TUPLE_LIMIT("flowTupleLimit"),
        FULL_TRANSLATION_INTERVAL_IN_SEC("fullTranslationIntervalInSec"),
        FW_TRANSLATION_CHANGE_SIZE("fwTranslationChangeSize"),
        FW_TRANSLATION_QUEUE_BATCH_SIZE("fwTranslationQueueBatchSize"),
        FW_TRANSLATION_THRESHOLD_MAPPING_COUNT("fwTranslationThresholdMappingCount"),
        GENERATE_FINE_GRAINED_RULES("generateFineGrainedRules"),
        GENERIC_CONSISTENCY_REPAIR("genericConsistencyRepair"),
        GO_TRANSLATION_QUEUE_BATCH_SIZE("goTranslationQueueBatchSize"),
        GO_TRANSLATION_THRESHOLD_MESSAGE_SIZE("goTranslationThresholdMessageSize"),
        IGNORE_VM_NETWORK_TOGGLE("ignoreVmNetworkToggle"),
        INDEXER_BATCH_THRESHOLD_BYTES("indexerBatchThresholdBytes"),
        INDEXER_BATCH_THRESHOLD_COUNT("indexerBatchThresholdCount"),
        INDEXER_ERROR_LAG_THRESHOLD_MILLIS("indexerErrorLagThresholdMillis"),
        INDEXER_INTERVAL_SEC("indexerIntervalSec"),
        INDEXER_MAX_VALUE_LENGTH("indexerMaxValueLength"),
        INDEXER_MAX_VERSION_COUNT("indexerMaxVersionCount"),
        INDEXER_RUN_IN_BACKGROUND("indexerRunInBackground"),
        IPRANGE_CACHE_SIZE_MB("iprangeCacheSizeMb"),
        IPS_PER_RULE_LIMIT("ipsPerRuleLimit"),
        L2_METRIC_FORCED_LAG_MINUTES("l2MetricForcedLagMinutes"),
        LAST_REBOOT_THRESHOLD_DAYS("lastRebootThresholdDays"),
        MAXIMUM_OBJECTS_PER_SPRAY_COUNT("maximumObjectsPerSprayCount"),
        MAX_ALLOWED_FLOW_CLOSURE("maxAllowedFlowClosure"),
        MAX_FW_RULES_ON_TOPOLOGY("maxFwRulesOnTopology"),
        MAX_MEMBERS_PER_SAVED_APP("maxMembersPerSavedApp"),
        MAX_SAVED_MYAPP("maxSavedMyapp"),
        MAX_TIERS("maxTiers"),
        MAX_TIERS_PER_APPLICATION("maxTiersPerApplication"),
        MEMORY_LIMIT_MB("memoryLimitMb"),
        NAME_TAGS("nameTags"),
        NETOPA_HOST_NO_DATA_THRESHOLD_ALERT_IN_MINUTE("netopaHostNoDataThresholdAlertInMinute"),
        NETWORK_BUILDER_QUIET_MODE("networkBuilderQuietMode"),
        NETWORK_BUILDER_TIMEOUT_MINUTES("networkBuilderTimeoutMinutes"),
        NETWORK_SNAPSHOT_DEVICE_BLACKLIST_EXPIRY_HRS("networkSnapshotDeviceBlacklistExpiryHrs"),
        NETWORK_SNAPSHOT_FAIL_ON_DEVICE_RULE_COUNT_EXCEEDED("networkSnapshotFailOnDeviceRuleCountExceeded"),
        NETWORK_SNAPSHOT_MAX_MB_PER_PLATFORM("networkSnapshotMaxMbPerPlatform"),
        NETWORK_SNAPSHOT_TIMEOUT_HRS("networkSnapshotTimeoutHrs"),
        NSXT_DUPLICATE_IP_SUPPORT("nsxtDuplicateIpSupport"),
        NUM_DEVICES_LIMIT_ENFORCED("numDevicesLimitEnforced"),
        OPTIMIZE_FOR_POWEREDOFF_VMS("optimizeForPoweredoffVms"),
        PARENT_CHILD_CONSISTENCY_REPAIR("parentChildConsistencyRepair"),
        PATTERN_APP_EXTRA_PROP_CACHE_LIMIT("patternAppExtraPropCacheLimit"),
        PERMIT_ACQUISITION_TIMEOUT_MS("permitAcquisitionTimeoutMs"),
        PERMIT_ACQUISITION_TIMEOUT_REST_MS("permitAcquisitionTimeoutRestMs"),
        PKS_VM_CUSTOM_VALUES("pksVmCustomValues"),
        PLATFORM_NUM_DEVICES_OVERRIDE("platformNumDevicesOverride"),
        PLATFORM_VERIFLOW_DEVICE_RULE_COUNT_OVERRIDE("platformVeriflowDeviceRuleCountOverride"),
        PLATFORM_VERIFLOW_ENTITY_COUNT_OVERRIDE("platformVeriflowEntityCountOverride"),
        PLATFORM_VERIFLOW_NETWORK_RULE_COUNT_OVERRIDE("platformVeriflowNetworkRuleCountOverride"),
        PRB_MAX_APPLICATIONS("prbMaxApplications"),
        PRB_MAX_TIERS("prbMaxTiers"),
        PRB_MAX_TIERS_PER_APPLICATIONS("prbMaxTiersPerApplications"),
        PROCESS_ETHERNET_SUB_INTERFACE_VLAN("processEthernetSubInterfaceVlan"),
        PROCESS_PORTCHANNEL_SUB_INTERFACE_VLAN("processPortchannelSubInterfaceVlan"),
        PROCESS_VM_TO_VM_PATH_WITH_RI_SEARCH("processVmToVmPathWithRiSearch"),
        RETENTION_MINS_NETWORK_SNAPHSOT("retentionMinsNetworkSnaphsot"),
        RETENTION_MINS_NETWORK_SNAP_TEMP_FILES("retentionMinsNetworkSnapTempFiles"),
        RULE_GENERATOR_TOPOLOGY_EDGE_LIMIT("ruleGeneratorTopologyEdgeLimit"),
        RULE_GENERATOR_TOPOLOGY_NODE_LIMIT("ruleGeneratorTopologyNodeLimit"),
        SAVED_APP_EXTRA_PROP_CACHE_LIMIT("savedAppExtraPropCacheLimit"),
        SERVICE_NOW_MAX_MEMBERS_PER_APP("serviceNowMaxMembersPerApp"),
        SERVICE_NOW_MAX_STACK_SIZE("serviceNowMaxStackSize"),
        SERVICE_NOW_MAX_TIERS_PER_APP("serviceNowMaxTiersPerApp"),
        SERVICE_NOW_WAIT_TIME_AFTER_DS_UPDATE_IN_SEC("serviceNowWaitTimeAfterDsUpdateInSec"),
        SNOW_APP_EXTRA_PROP_CACHE_LIMIT("snowAppExtraPropCacheLimit"),
        TIME_LIMIT_SECS("timeLimitSecs"),
        VC_CUSTOM_SKIP_LIST("vcCustomSkipList"),
        VC_TAGS_SKIP_LIST("vcTagsSkipList"),
        VELOCLOUD_EDGE_APPLICATION_EVENT_QOE_THRESHOLD("velocloudEdgeApplicationEventQoeThreshold"),
        VELOCLOUD_QOE_EVENT_THRESHOLD("velocloudQoeEventThreshold"),
        VELOCLOUD_QOE_GREEN_THRESHOLD("velocloudQoeGreenThreshold"),
        VELOCLOUD_QOE_RED_THRESHOLD("velocloudQoeRedThreshold"),
        VELOCLOUD_QOE_YELLOW_THRESHOLD("velocloudQoeYellowThreshold"),
        VF_FORCE_TRIGGER_DEVICE_PIPELINE_FREQUENCY_HRS("vfForceTriggerDevicePipelineFrequencyHrs"),
        VF_NSXT_FW_RULES_LIMIT("vfNsxtFwRulesLimit"),
        VF_RETENTION_CLEANUP_PERIOD_MIN("vfRetentionCleanupPeriodMin"),
        VM_VM_PATH_COMPUTATION_LIMIT("vmVmPathComputationLimit");

        public final String value;

        PROPERTY(String value) {
            this.value = value;
        }
    }

    /**
     * Returns the value of a key for a customer, falling back to the system-wide value and then to
     * defaultValue. The value is converted to the type of defaultValue (Long, Integer, Double,
     * Boolean, String, or String[] from a comma separated list).
     */
    <T> T getSystemValue(int customerId, String namespace, String property, T defaultValue);

    /** Returns the value of a key for a customer or system-wide, or null when it is not set. */
    Object getSystemValue(int customerId, String namespace, String property);

    /** Sets the value of a key for a customer (-1 for the system-wide value). */
    void setSystemValue(int customerId, String namespace, String property, Object value);

    /** Returns the policy of a customer merged over the system-wide policy: namespace -> key -> value. */
    Map<String, Map<String, Object>> getTenantPolicy(int customerId);

    /** Returns the value of a key in a tenant policy, or null when it is not set. */
    Object getValue(Map<String, Map<String, Object>> tenantPolicy, String namespace, String property);

    /** Returns the keys and values of one namespace of a tenant policy (empty when it has none). */
    Map<String, Object> policyToMap(Map<String, Map<String, Object>> tenantPolicy, String namespace);
}

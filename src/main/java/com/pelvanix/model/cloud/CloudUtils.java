package com.pelvanix.model.cloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.pelvanix.model.common.KeyValue;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the public-cloud store programs: the guids and ids of cloud entities, the cloud
 * objects read from the collector's JSON (a vendor object's entityData), and the sizes of
 * cloud VM sizes.
 */
public class CloudUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** SDM type of the change that a cloud network was created or changed (read by the L3 domain program). */
    public static final String CLOUD_NETWORK_CREATE_CHANGE_TYPE = "com.pelvanix.model.change.AzureVnetCreateChange";

    /** Azure size names: "Standard_" or "Basic_", the family letters, the vCPUs, then suffixes and version. */
    private static final Pattern AZURE_SIZE = Pattern.compile("(?i)^(?:standard|basic)_([a-z]+)(\\d+)");

    /**
     * Guid of a cloud entity: vendor, object type and the vendor's resource id joined by ':',
     * e.g. ("AZURE", CLOUD_NETWORK, "/subscriptions/1/.../vnet1").
     */
    public static String getCloudEntityGuid(String vendorType, ObjectType objectType, String id) {
        return vendorType + ":" + objectType.name() + ":" + id;
    }

    /**
     * Guid of an Azure entity.
     */
    public static String getAzureEntityGuid(ObjectType objectType, String id) {
        return getCloudEntityGuid(CloudVendorType.AZURE.name(), objectType, id);
    }

    public CloudFirewallExtended getCloudFirewall(String entityData) throws IOException {
        return MAPPER.readValue(entityData, CloudFirewallExtended.class);
    }

    public CloudManagerExtended getCloudManager(String entityData) throws IOException {
        return MAPPER.readValue(entityData, CloudManagerExtended.class);
    }

    public CloudNetworkExtended getCloudNetwork(String entityData) throws IOException {
        return MAPPER.readValue(entityData, CloudNetworkExtended.class);
    }

    public CloudNetworkInterfaceExtended getCloudNetworkInterface(String entityData) throws IOException {
        return MAPPER.readValue(entityData, CloudNetworkInterfaceExtended.class);
    }

    public CloudSGExtended getCloudSecurityGroup(String entityData) throws IOException {
        return MAPPER.readValue(entityData, CloudSGExtended.class);
    }

    public CloudVMExtended getCloudVM(String entityData) throws IOException {
        return MAPPER.readValue(entityData, CloudVMExtended.class);
    }

    /**
     * The key/value entries of a cloud object (e.g. its tags) as a map, in their order; a later
     * entry of the same key replaces an earlier one. No entries give an empty map.
     */
    public Map<String, String> getMapfromProtoEntries(List<KeyValue> entries) {
        Map<String, String> map = new LinkedHashMap<>();
        if (entries != null) {
            for (KeyValue entry : entries) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    /**
     * The rule set type of a vendor's rule list, e.g. ("AZURE", "standard") gives AZURE_STANDARD
     * and ("AZURE", "default") AZURE_DEFAULT.
     */
    public RuleSetType getRuleSetType(String vendorType, String ruleSetType) {
        return RuleSetType.valueOf(vendorType.toUpperCase(Locale.ROOT) + "_" + ruleSetType.toUpperCase(Locale.ROOT));
    }

    /** Id of the IP set of one address on one side ("src"/"dest") of a firewall rule. */
    public String getIPSetId(String fwRuleId, String affix, String ip) {
        return fwRuleId + ":" + affix + ":" + ip;
    }

    /** Id of the service tag on one side ("src"/"dest") of a firewall rule. */
    public String getServiceTagId(String fwRuleId, String affix, String serviceTag) {
        return fwRuleId + ":" + affix + ":" + serviceTag;
    }

    /** Id of the service of a firewall rule for a protocol (one service per rule and protocol). */
    public String getServiceId(String fwRuleId, String protocol) {
        return fwRuleId + ":" + protocol;
    }

    /** The entity type the canonical objects of a vendor's cloud object type are stored as. */
    public String getCloudEntityType(String vendorType, ObjectType objectType) {
        return ModelObjectMapper.getEntityTypeForClass(getCloudEntityClass(vendorType, objectType));
    }

    /** The class of the canonical objects of a vendor's cloud object type. */
    public Class getCloudEntityClass(String vendorType, ObjectType objectType) {
        return ModelObjectMapper.getClassForId(new CloudObjectMapper().getCloudVendorOT(objectType, vendorType).getNumber());
    }

    /**
     * The name a vendor's cloud object type is shown by, e.g. ("AZURE", CLOUD_HOST) gives
     * "Azure-Host".
     */
    public String getCloudEntityName(String vendorType, ObjectType objectType) {
        return capitalize(vendorType) + "-" + capitalize(objectType.name().replaceFirst("^CLOUD_", ""));
    }

    /** Name of the VRF of a cloud network, e.g. "vnet1" gives "vnet1-vrf". */
    public String getVRFName(String cloudNetworkName) {
        return cloudNetworkName + "-vrf";
    }

    /**
     * A CREATE change of a cloud network's canonical object, for the programs that build the L3
     * graph; the one timestamp is the event, new and message timestamp.
     */
    public SelfDescribingMessageDO getCloudNetworkCreateChangeSDM(Reference cloudNetwork, int customerId, String source,
                                                                 long timestamp) {
        ChangeEvent event = ChangeEvent.newBuilder()
                .setEventType(ChangeEventType.CREATE)
                .setEvtTimestamp(timestamp)
                .setNewTimestamp(timestamp)
                .setModelKey(cloudNetwork.getModelKey().toString())
                .setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name())
                .build();
        return SelfDescribingMessageDO.newBuilder()
                .setSourceId(source)
                .setCustomerId(customerId)
                .setTimestamp(timestamp)
                .setType(CLOUD_NETWORK_CREATE_CHANGE_TYPE)
                .setHashKey("L3GraphTrigger")
                .addPayloads(ByteString.copyFrom(event.toByteArray()))
                .build();
    }

    /**
     * The vCPUs of a VM size, worked out from the size name: Azure "Standard_D4s_v3" gives 4. 0
     * when the name does not tell.
     */
    public int getCloudVMCpu(String vendorType, String size, int customerId) {
        Matcher m = size == null ? null : AZURE_SIZE.matcher(size);
        return m != null && m.find() ? Integer.parseInt(m.group(2)) : 0;
    }

    /**
     * The memory of a VM size in GB, worked out from the size name: the vCPUs times the memory
     * per vCPU of the family (A 2, B/D 4, E/G 8, F 2, L 8, M 28), e.g. Azure "Standard_D4s_v3"
     * gives 16. 0 when the name does not tell.
     */
    public double getCloudVMMemory(String vendorType, String size, int customerId) {
        Matcher m = size == null ? null : AZURE_SIZE.matcher(size);
        if (m == null || !m.find()) {
            return 0;
        }
        String family = m.group(1).toUpperCase(Locale.ROOT);
        int vcpus = Integer.parseInt(m.group(2));
        switch (family.charAt(0)) {
            case 'A':
            case 'F':
                return 2.0 * vcpus;
            case 'B':
            case 'D':
                return 4.0 * vcpus;
            case 'E':
            case 'G':
            case 'L':
                return 8.0 * vcpus;
            case 'M':
                return 28.0 * vcpus;
            default:
                return 0;
        }
    }

    private static String capitalize(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}

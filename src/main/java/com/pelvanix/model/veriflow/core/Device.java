package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.veriflow.core.enums.CategoryType;
import com.pelvanix.model.veriflow.core.enums.DeviceType;
import com.pelvanix.model.veriflow.core.enums.RuleTableType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A canonical path-verification object of the config store.
 */
public class Device extends BaseDataEntity {
    private List<ArpTableEntry> arpTableEntries = new ArrayList<>();
    private ComplianceInfo compliance = new ComplianceInfo();
    private DeviceDetails details = new DeviceDetails();
    private String id;
    private List<Interface> interfaces = new ArrayList<>();
    private List<String> logicalConsumeInterfaceses = new ArrayList<>();
    private List<MacTableEntry> macTableEntries = new ArrayList<>();
    private String model;
    private PipelineStatus status = new PipelineStatus();
    private String stpPathcostMethod;
    private String stpRoot;
    private String systemMacAddress;
    private String timestamp;
    private boolean unknown;
    private boolean wanCloudProviderDevice;

    private UUID uuid;
    private String managerId;
    private DeviceType type;
    private String vendor;
    private String osVersion;
    private String vendorIdOverride;
    private String hypervisor;
    private String systemHostName;
    private String systemDomainName;
    private boolean geneveEnabled;
    private final Map<String, AclList> aclLists = new LinkedHashMap<>();
    private List<ObjectGroup> objectGroups = new ArrayList<>();
    private final Map<String, Vrf> vrfs = new LinkedHashMap<>();
    private final Map<CategoryType, String> categoryHashes = new EnumMap<>(CategoryType.class);

    public Device() {
    }

    /**
     * @param id        the device's id (the model key of the entity it is converted from)
     * @param uuid      the id of the network model the device belongs to
     * @param name      the device's name
     * @param managerId the id of the manager the device was read from
     * @param model     the device's model (e.g. "NSX")
     * @param osVersion the version of its software, when known
     * @param timestamp the time the device's data was read
     */
    public Device(String id, UUID uuid, String name, String managerId, DeviceType type, String vendor, String model,
                  String osVersion, String timestamp) {
        this.id = id;
        // stored as the vendor object of that entity
        setModelKey(com.pelvanix.model.core.system.ModelKey.create(id));
        this.uuid = uuid;
        setName(name);
        this.managerId = managerId;
        this.type = type;
        this.vendor = vendor;
        this.model = model;
        this.osVersion = osVersion;
        this.timestamp = timestamp;
    }

    public List<ArpTableEntry> getArpTableEntries() {
        return arpTableEntries;
    }

    public void setArpTableEntries(List<ArpTableEntry> arpTableEntries) {
        this.arpTableEntries = arpTableEntries;
    }

    public ComplianceInfo getCompliance() {
        return compliance;
    }

    public void setCompliance(ComplianceInfo compliance) {
        this.compliance = compliance;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public void setDetails(DeviceDetails details) {
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Interface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<Interface> interfaces) {
        this.interfaces = interfaces;
    }

    public List<String> getLogicalConsumeInterfaceses() {
        return logicalConsumeInterfaceses;
    }

    public void setLogicalConsumeInterfaceses(List<String> logicalConsumeInterfaceses) {
        this.logicalConsumeInterfaceses = logicalConsumeInterfaceses;
    }

    public List<MacTableEntry> getMacTableEntries() {
        return macTableEntries;
    }

    public void setMacTableEntries(List<MacTableEntry> macTableEntries) {
        this.macTableEntries = macTableEntries;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public PipelineStatus getStatus() {
        return status;
    }

    public void setStatus(PipelineStatus status) {
        this.status = status;
    }

    public String getStpPathcostMethod() {
        return stpPathcostMethod;
    }

    public void setStpPathcostMethod(String stpPathcostMethod) {
        this.stpPathcostMethod = stpPathcostMethod;
    }

    public String getStpRoot() {
        return stpRoot;
    }

    public void setStpRoot(String stpRoot) {
        this.stpRoot = stpRoot;
    }

    public String getSystemMacAddress() {
        return systemMacAddress;
    }

    public void setSystemMacAddress(String systemMacAddress) {
        this.systemMacAddress = systemMacAddress;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

    public boolean isWanCloudProviderDevice() {
        return wanCloudProviderDevice;
    }

    public void setWanCloudProviderDevice(boolean wanCloudProviderDevice) {
        this.wanCloudProviderDevice = wanCloudProviderDevice;
    }

    public void addLogicalConsumeInterfaces(String value) {
        if (logicalConsumeInterfaceses == null) {
            logicalConsumeInterfaceses = new ArrayList<>();
        }
        logicalConsumeInterfaceses.add(value);
    }

    /** Orders devices by their id, the model key of the device. */
    public static final java.util.Comparator<Device> deviceMkComparator =
            java.util.Comparator.comparing(Device::getId, java.util.Comparator.nullsFirst(String::compareTo));

    /**
     * @return the interface of the given name, or null when the device has none of that name
     */
    public Interface findInterfaceByName(String name) {
        for (Interface intf : interfaces) {
            if (name != null && name.equals(intf.getName())) {
                return intf;
            }
        }
        return null;
    }

    /**
     * A UUID that is always the same for the same seed (a name-based UUID of the seed's bytes).
     */
    public static java.util.UUID generateDeterministicUuid(String seed) {
        return java.util.UUID.nameUUIDFromBytes(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getManagerId() {
        return managerId;
    }

    public DeviceType getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /** The vendor's own id of the device, used instead of the derived one. */
    public String getVendorIdOverride() {
        return vendorIdOverride;
    }

    public void setVendorIdOverride(String vendorIdOverride) {
        this.vendorIdOverride = vendorIdOverride;
    }

    /** The host (hypervisor) a virtual device runs on. */
    public String getHypervisor() {
        return hypervisor;
    }

    public void setHypervisor(String hypervisor) {
        this.hypervisor = hypervisor;
    }

    public String getSystemHostName() {
        return systemHostName;
    }

    public void setSystemHostName(String systemHostName) {
        this.systemHostName = systemHostName;
    }

    public String getSystemDomainName() {
        return systemDomainName;
    }

    public void setSystemDomainName(String systemDomainName) {
        this.systemDomainName = systemDomainName;
    }

    public boolean isGeneveEnabled() {
        return geneveEnabled;
    }

    public void setGeneveEnabled(boolean geneveEnabled) {
        this.geneveEnabled = geneveEnabled;
    }

    /** The ACL lists by name. */
    public Map<String, AclList> getAclLists() {
        return aclLists;
    }

    public List<ObjectGroup> getObjectGroups() {
        return objectGroups;
    }

    public void setObjectGroups(List<ObjectGroup> objectGroups) {
        this.objectGroups = objectGroups;
    }

    /** The VRFs by name. */
    public Map<String, Vrf> getVrfs() {
        return vrfs;
    }

    /** The hashes of the categories last hashed by computeHashesOfDeviceCategories. */
    public Map<CategoryType, String> getCategoryHashes() {
        return categoryHashes;
    }

    /** Every interface of the device consumes (terminates) the traffic addressed to it. */
    public void addLogicalConsumeInterfaces() {
        for (Interface intf : interfaces) {
            if (intf.getName() != null && !logicalConsumeInterfaceses.contains(intf.getName())) {
                logicalConsumeInterfaceses.add(intf.getName());
            }
        }
    }

    /**
     * @return the interface of the given id, or null when the device has none of that id
     */
    public Interface findInterfaceById(String interfaceId) {
        for (Interface intf : interfaces) {
            if (interfaceId != null && interfaceId.equals(intf.getId())) {
                return intf;
            }
        }
        return null;
    }

    /**
     * The id of a rule table (an ACL list in one direction) of a device: the same device, table
     * type and list name always give the same id.
     */
    public static UUID getRuleTableId(String deviceId, String deviceKey, RuleTableType ruleTableType, String aclName) {
        return generateDeterministicUuid(deviceId + "|" + deviceKey + "|" + ruleTableType.name() + "|" + aclName);
    }

    /**
     * Completes the model once it is built and checks it: every interface gets link ids in
     * order; with inferVrfInterfaces, interfaces that no VRF holds join the "default" VRF. The
     * check lists ARP and MAC entries whose interface the device does not have (other than
     * "local") and VRF interfaces that do not exist; these go into the details' validation
     * errors, and with failOnError an error throws.
     */
    public void inferAndUpdateSupplementaryInformationAndValidate(boolean inferVrfInterfaces, boolean failOnError) {
        for (Interface intf : interfaces) {
            List<Link> links = intf.getLinks();
            for (int i = 0; i < links.size(); i++) {
                links.get(i).setId(i);
            }
        }
        if (inferVrfInterfaces) {
            for (Interface intf : interfaces) {
                boolean inVrf = vrfs.values().stream().anyMatch(v -> v.getInterfaceNames().contains(intf.getName()));
                if (!inVrf && intf.getName() != null) {
                    vrfs.computeIfAbsent("default", Vrf::new).getInterfaceNames().add(intf.getName());
                }
            }
        }
        List<String> errors = details.getValidationErrors();
        errors.clear();
        for (ArpTableEntry arp : arpTableEntries) {
            if (isUnknownInterface(arp.getInterfaceName())) {
                errors.add("ARP entry " + arp.getNetworkAddress() + " names unknown interface " + arp.getInterfaceName());
            }
        }
        for (MacTableEntry mac : macTableEntries) {
            if (isUnknownInterface(mac.getInterfaceName())) {
                errors.add("MAC entry " + mac.getMacAddress() + " names unknown interface " + mac.getInterfaceName());
            }
        }
        for (Vrf vrf : vrfs.values()) {
            for (String intfName : vrf.getInterfaceNames()) {
                if (findInterfaceByName(intfName) == null) {
                    errors.add("VRF " + vrf.getName() + " names unknown interface " + intfName);
                }
            }
        }
        if (failOnError && !errors.isEmpty()) {
            throw new IllegalStateException("Device " + getName() + " is not valid: " + errors);
        }
    }

    private boolean isUnknownInterface(String intfName) {
        return intfName != null && !intfName.isEmpty() && !"local".equals(intfName) && findInterfaceByName(intfName) == null;
    }

    /**
     * Hashes each of the given categories of the device (its identity, interfaces, ARP and MAC
     * tables, VRFs); a category the model does not hold hashes as empty.
     */
    public void computeHashesOfDeviceCategories(Set<CategoryType> categories) {
        categoryHashes.clear();
        for (CategoryType category : categories) {
            categoryHashes.put(category, VfHashingUtils.sha256(describe(category)));
        }
    }

    /** One hash of all category hashes computed last, in category order. */
    public String computeCombinedHash() {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(categoryHashes).forEach((c, h) -> sb.append(c.name()).append('=').append(h).append(';'));
        return VfHashingUtils.sha256(sb.toString());
    }

    private String describe(CategoryType category) {
        StringBuilder sb = new StringBuilder();
        switch (category) {
            case CT_DEVICE:
                sb.append(id).append('|').append(getName()).append('|').append(type).append('|').append(vendor)
                        .append('|').append(model).append('|').append(osVersion).append('|').append(hypervisor)
                        .append('|').append(systemHostName).append('|').append(systemDomainName);
                break;
            case CT_INTERFACE:
                interfaces.stream().sorted(Comparator.comparing(Interface::getName, Comparator.nullsFirst(String::compareTo)))
                        .forEach(i -> sb.append(i.getName()).append('|').append(i.getId()).append('|')
                                .append(i.getMacAddress()).append('|').append(i.getNetworkAddress()).append('|')
                                .append(i.getNetworkAddresses()).append('|').append(i.isAdminStatus()).append('|')
                                .append(i.isProtocolStatus()).append('|').append(i.isTrunk()).append('|')
                                .append(i.getNativeVlan()).append('|').append(i.getPortGroup()).append(';'));
                break;
            case CT_ARP_TABLE:
                arpTableEntries.stream().map(a -> a.getVrfName() + "|" + a.getNetworkAddress() + "|"
                        + a.getHardwareAddress() + "|" + a.getInterfaceName() + "|" + a.getVlan())
                        .sorted().forEach(x -> sb.append(x).append(';'));
                break;
            case CT_MAC_TABLE:
                macTableEntries.stream().map(m -> m.getMacAddress() + "|" + m.getInterfaceName() + "|" + m.getVlan()
                        + "|" + m.getIsolationId() + "|" + m.getVtepIp() + "|" + m.isBackup())
                        .sorted().forEach(x -> sb.append(x).append(';'));
                break;
            case CT_VRFS:
                new TreeMap<>(vrfs).forEach((name, vrf) -> {
                    sb.append(name).append(vrf.getInterfaceNames()).append('|');
                    new TreeMap<>(vrf.getRules()).forEach((prefix, rule) -> {
                        sb.append(prefix);
                        rule.getNextHops().forEach(h -> sb.append(',').append(h.getAddress()).append('@').append(h.getInterfaceName()));
                        sb.append(';');
                    });
                });
                break;
            default:
                break;
        }
        return sb.toString();
    }
}

/*
 * Feeds hand-built collector SDMs through SDMGraphRunner and checks what the NSX policy manager
 * and VMC store programs wrote, by reading entities back from the in-memory config store. Each
 * test names its programs with p, builds SDM text with sdm and entity (helped by map, base64 and
 * policyManager), calls run one or more times, and then reads results with get. A later run in the
 * same test reuses the store, so an SDM whose timestamp was raised by a string replace acts as a
 * later collection over what the first run stored; this is how updates, removals and deletions are
 * tested. All runners of one test print into one buffer, which one test searches for an emitted
 * SDM.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.pelvanix.dp.policyManager.PolicyGroupsEffectiveIpAddresses;
import com.pelvanix.dp.policyManager.PolicyManagerAssociatedEntities;
import com.pelvanix.dp.policyManager.PolicyManagerCommunicationEntry;
import com.pelvanix.dp.policyManager.PolicyManagerFirewallConfig;
import com.pelvanix.dp.policyManager.PolicyManagerParentChildRelation;
import com.pelvanix.dp.policyManager.VMCSddc;
import com.pelvanix.dp.policyManager.VPCAttachmentMessage;
import com.pelvanix.dp.policyManager.VMCDXConfig;
import com.pelvanix.dp.policyManager.VMCSDDCGroupMessage;
import com.pelvanix.model.core.hybridconnect.PeeringState;
import com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.vmware.policymanager.service.PolicyManagerServiceGroup;
import com.pelvanix.model.vmware.vmc.core.SddcGroup;
import com.pelvanix.model.vmware.vmc.core.VMCDeploymentType;
import com.pelvanix.model.vmware.vmc.core.VMCProviderType;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerServiceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.directconnect.VmcAWSDXConfigStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.directconnect.VmcAWSVifConfigStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VmcSddcGroupStoreConfigProgram;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallRule;
import com.pelvanix.model.vmware.policymanager.PolicyGroups;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyGroupsRuntime;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.ipsecvpn.PolicyManagerPolicyBasedIPSecVPNSession;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vmc.core.Sddc;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.aws.ec2.AWSTGWAttachmentStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.NSXGlobalEntitiesReferenceMapper;
import com.pelvanix.programs.store.vmware.management.VcManagerConfigStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerFirewallConfigStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerFirewallRuleStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerGlobalManagerStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerGroupsStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerL3VpnContextStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerNetworkStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.PolicyGroupsRuntimeStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.PolicyIPSecVpnStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.onprem.IPSecVpnServiceStoreProgram;
import com.pelvanix.programs.store.vmware.policymanager.onprem.PolicyIPSecVpnStoreProgramOnPrem;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VMCVPCAttachmentStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VmcSddcStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.vmc.VmcSddcVCenterAssociationProgram;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.policymanager.NSXPolicyManagerSegmentStoreProgram;
import com.pelvanix.programs.store.vmware.vcenter.VirtualMachineStoreConfigProgram;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the policy manager (NSX policy and VMC) store programs through the start on what their
 * collector sends: a policy manager entity whose entityData is the vendor object's JSON or a
 * Base64 protobuf message, with associated values by key. Each test has its own customer.
 */
public class PolicyManagerStoreProgramsTest {

    /**
     * The group name for reads of an entity's main (canonical) data; the runtime view of a group
     * is read under the _runtime property name instead.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Shared mapper that turns payloads, entity data and firewall rule bodies into JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit makes a new test instance per test method, so this buffer holds only the output of the
     * runners of the current test.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private SDMGraphRunner runner(String... programs) throws Exception {
        // A relative path, resolved against the working directory, so the tests have to run from
        // the directory that holds examples; every program gets the same properties.
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        // Autoflush on, and UTF-8 to match output.toString("UTF-8") in the global manager test.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            // One start per "Class=Type|Type" spec, in the order the caller lists them.
            runner.start(program, properties);
        }
        return runner;
    }

    private static ConfigStore store() {
        // Every read and delete in the tests goes through this call and expects to see what
        // earlier runs stored, so the tests depend on it returning the same in-memory store each
        // time.
        return ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    }

    private static SessionUtils session(long time) {
        // Each call builds a fresh session over the store with a data model loaded from resources
        // and its own change queue, bounded by the given version time.
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store(),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    private static String p(Class<?> program, String types) {
        // For example p(NSXPolicyManagerGroupsStoreConfigProgram.class, "Group") gives the class's
        // fully qualified name, then "=Group".
        return program.getName() + "=" + types;
    }

    /** One SDM of the customer as the collector sends it: the entity, of its entity type. */
    private static String sdm(int customerId, Map<?, ?> entity) throws Exception {
        // Works for maps built by entity and for the plain map of the VPC attachment test, since
        // both carry entityType and entityId; a map without them would give null, which is written
        // into the text as "null".
        return sdm(customerId, (String) entity.get("entityType"), (String) entity.get("entityId"), entity);
    }

    /** One SDM of the customer whose payload is the object's JSON. */
    private static String sdm(int customerId, String type, String hashKey, Object payload) throws Exception {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added before each quote. For example, a value it's becomes it\'s inside
        // the single-quoted payloads field, and a JSON \" becomes \\\" so the text-format parser
        // gives back the original JSON.
        String json = JSON.writeValueAsString(payload).replace("\\", "\\\\").replace("'", "\\'");
        // The timestamp is always this exact text, and tests that need a later collection replace
        // the substring "timestamp: 1700000000000", so changing this layout would silently stop
        // those replaces from matching.
        return "customerId: " + customerId + "\nsourceId: \"collector-1\"\ntimestamp: 1700000000000\nhashKey: \""
                + hashKey + "\"\ntype: \"" + type + "\"\npayloads: '" + json + "'\n";
    }

    /** Runs the programs ("Class=Type|Type") in one runner on the SDMs (in a temp input file), in order; none fails. */
    private void run(List<String> programs, String... sdms) throws Exception {
        // Each call gets its own temp file, removed when the JVM exits.
        File input = File.createTempFile("policy-manager", ".sdm.txt");
        input.deleteOnExit();
        // Each SDM text ends with a newline, so the "---" separator always stands on a line of its
        // own between two SDMs.
        Files.write(input.toPath(), String.join("---\n", sdms).getBytes(StandardCharsets.UTF_8));
        // A new runner per call: nothing is shared between two run calls except the config store
        // and the output buffer.
        SDMGraphRunner runner = runner(programs.toArray(new String[0]));
        runner.run(SDMGraphRunner.readSDMs(input));
        // A failure in any program fails the test here, before the caller reads anything back.
        assertEquals(0, runner.failures());
    }

    /** A policy manager entity as the collector sends it; assoc holds key, value, key, value... */
    private static Map<String, Object> entity(String entityType, String entityId, String managerId, String sddcType,
            Object entityData, String... assoc) throws Exception {
        // Insertion order is kept, so the JSON fields come out in the order written below.
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("managerId", managerId);
        entity.put("entityType", entityType);
        entity.put("entityId", entityId);
        // hashKey and entityId are always the same value here.
        entity.put("hashKey", entityId);
        entity.put("sddcType", sddcType);
        // Three cases: a protobuf Message becomes Base64 of its bytes, a String such as "{}" is
        // kept as given, and anything else (usually a map) becomes JSON text. Since sdm later
        // serializes the whole entity map, JSON entity data ends up as a string value nested
        // inside the payload JSON.
        entity.put("entityData", entityData instanceof Message ? base64((Message) entityData)
                : entityData instanceof String ? entityData : JSON.writeValueAsString(entityData));
        List<Map<String, String>> values = new ArrayList<>();
        // assoc is read in key/value pairs, e.g. "tier0Id", "/infra/tier-0s/t0" gives one entry;
        // an odd count throws ArrayIndexOutOfBoundsException on the last key, and no pairs still
        // puts an empty list.
        for (int i = 0; i < assoc.length; i += 2) {
            values.add(ImmutableMap.of("key", assoc[i], "value", assoc[i + 1]));
        }
        entity.put("associatedEntities", values);
        return entity;
    }

    private static String base64(Message message) {
        // Standard Base64 alphabet with padding over the message's serialized bytes.
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    /**
     * Used by tests that need the policy manager stored before entities that refer to it.
     */
    private static final String MANAGER_STORE = p(NSXPolicyManagerStoreConfigProgram.class, "NSXPolicyManager");
    private static final String GROUPS_STORE = p(NSXPolicyManagerGroupsStoreConfigProgram.class, "Group");

    /** The policy manager of the host, with its compute managers, as the collector sends it. */
    private static String policyManager(int customerId, String host, String sddcType, String... computeManagers)
            throws Exception {
        // computeManagers may be empty; the SDDC and vNIC tests pass the vCenter's manager id
        // here, the value its VCManager SDM carries as managerId.
        PolicyManagerAssociatedEntities associated = PolicyManagerAssociatedEntities.newBuilder()
                .setHostname(host).setFqdn(host).addAllComputeManagers(Arrays.asList(computeManagers)).build();
        // The host is both the entity id and the manager id; the entity data is an empty JSON
        // object and all facts travel in the ASSOCIATED_ENTITIES value.
        return sdm(customerId, entity("NSXPolicyManager", host, host, sddcType, "{}", "ASSOCIATED_ENTITIES",
                base64(associated)));
    }

    private static <T extends IEntity> T get(int customerId, String guid, ObjectType type, String group)
            throws Exception {
        // Long.MAX_VALUE - 1 is later than every SDM timestamp and delete time used here. T is not
        // checked: asking for the wrong type fails with ClassCastException at the caller's
        // assignment. The first test expects null from here for an entity that was never stored.
        return session(Long.MAX_VALUE - 1).<T>get(customerId, guid, type, group).get();
    }

    private static Map<String, Object> map(Object... keyValues) {
        // Keys must be Strings (else ClassCastException) and come in pairs; an odd count throws on
        // the last key.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The effective IPs of a group deleted a minute before make no runtime and no firewall relationship for it. */
    @Test
    public void effectiveIpsOfARecentlyDeletedGroupAreSkipped() throws Exception {
        // Shares customer 109 with the service test; their entities have different GUIDs.
        int cid = 109;
        String path = "/infra/domains/default/groups/db";
        // First run: the policy manager, then the group, so the group can name its manager.
        run(List.of(MANAGER_STORE, GROUPS_STORE), policyManager(cid, "nsx1.example.net", "ONPREM"), sdm(cid, entity("Group",
                path, "nsx1.example.net", "ONPREM", map("id", "db", "path", path, "display_name", "db"))));
        // The model key is taken from the stored group so the delete and the relationship GUID
        // below refer to the same entity.
        ModelKey group = get(cid, VMwareModelUtils.getObjectGuid(path, "nsx1.example.net"), ObjectType.POLICY_GROUPS,
                CANONICAL).getModelKey();
        // Deleted at 1700000030000, 30 000 ms after the group's SDM and 30 000 ms before the
        // effective-IP SDM sent next.
        ConfigStoreUtils.delete(cid, store(), group, CANONICAL, 1700000030000L, false);

        // A new runner with only the runtime program; the raised timestamp places these effective
        // IPs after the delete.
        run(List.of(p(PolicyGroupsRuntimeStoreConfigProgram.class, "PolicyGroupEffectiveIPs")), sdm(cid,
                entity("PolicyGroupEffectiveIPs", path, "nsx1.example.net", "ONPREM", PolicyGroupsEffectiveIpAddresses
                        .newBuilder().setGroupPath(path).addIpAddresses("10.2.2.0/24").build()))
                .replace("timestamp: 1700000000000", "timestamp: 1700000060000"));
        // The firewall relationship entity GUID is derived from the deleted group's model key, and
        // the runtime program must not have created it.
        assertNull(get(cid, GuidUtils.getGOFWGuid(group), ObjectType.GO_FW_RELATIONSHIP_ENTITY, CANONICAL));
    }

    /**
     * One run stores the manager, the group and its effective IPs in that order, so the runtime
     * SDM finds the group by its path.
     */
    @Test
    public void groupIsStoredWithItsMembersAndItsRuntimeFindsItByPath() throws Exception {
        int cid = 101;
        String path = "/infra/domains/default/groups/web";
        run(List.of(MANAGER_STORE, GROUPS_STORE, p(PolicyGroupsRuntimeStoreConfigProgram.class, "PolicyGroupEffectiveIPs")),
                policyManager(cid, "nsx1.example.net", "ONPREM"), sdm(cid, entity("Group", path, "nsx1.example.net", "ONPREM",
                map("id", "web", "path", path, "display_name", "web", "resource_type", "Group", "expression", Arrays.asList(
                        map("resource_type", "IPAddressExpression", "ip_addresses", Arrays.asList("10.1.1.0/24")),
                        map("resource_type", "ConjunctionOperator", "conjunction_operator", "OR"),
                        map("resource_type", "Condition", "member_type", "VirtualMachine", "key", "Name",
                                "operator", "STARTSWITH", "value", "web"))))),
                sdm(cid, entity("PolicyGroupEffectiveIPs", path,
                "nsx1.example.net", "ONPREM", PolicyGroupsEffectiveIpAddresses.newBuilder().setGroupPath(path)
                        .addIpAddresses("10.1.1.0/24").addIpAddresses("10.3.3.1-10.3.3.9").build())));

        String guid = VMwareModelUtils.getObjectGuid(path, "nsx1.example.net");
        PolicyGroups group = get(cid, guid, ObjectType.POLICY_GROUPS, CANONICAL);
        // the IP subnet and the membership criteria (a generic entity with its criteria property)
        assertEquals(Arrays.asList("10.1.1.0/24", "VirtualMachine: Name STARTSWITH web"), group.getMembers().stream()
                .map(Reference::getName).sorted().collect(Collectors.toList()));
        // Same GUID as the group, read under the _runtime name; it must carry the same model key
        // as the canonical group.
        PolicyGroupsRuntime runtime = get(cid, guid, ObjectType.POLICY_GROUPS, BaseCoreEntity.PropertyName._runtime.name());
        assertEquals(group.getModelKey(), runtime.getModelKey());
        // One subnet and one dash range from the effective-IP message give two IP ranges.
        assertEquals(2, runtime.getIpRanges().size());
        // Unlike the deleted-group test, a live group gets its firewall relationship entity.
        assertNotNull(runtime.getGoFwRelationshipEntity());
    }

    /**
     * The rule's destination is given as the group's path; after the run it must resolve to the
     * stored group's model key, and the realized rule from REALIZED_ENTITIES must be kept.
     */
    @Test
    public void firewallRuleNamesTheStoredGroupAndItsRealizedRuleId() throws Exception {
        int cid = 102;
        String groupPath = "/infra/domains/default/groups/db";
        // The rule body travels as a JSON string inside the CommunicationEntry protobuf, not as a
        // map.
        String rule = JSON.writeValueAsString(map("id", "r1", "display_name", "to-db", "resource_type", "Rule",
                "action", "ALLOW", "direction", "IN_OUT", "sequence_number", 10, "rule_id", 1024,
                "source_groups", Arrays.asList("ANY"), "destination_groups", Arrays.asList(groupPath),
                "services", Arrays.asList("ANY"), "scope", Arrays.asList("ANY")));
        String rulePath = "/infra/domains/default/security-policies/sp1/rules/r1";
        // The group is sent before the rule in the same run, so it exists when the rule refers to
        // it.
        run(List.of(MANAGER_STORE, GROUPS_STORE, p(NSXPolicyManagerFirewallRuleStoreConfigProgram.class, "CommunicationEntry")),
                policyManager(cid, "nsx1.example.net", "ONPREM"), sdm(cid, entity("Group", groupPath, "nsx1.example.net",
                "ONPREM", map("id", "db", "path", groupPath, "display_name", "db", "resource_type", "Group"))),
                sdm(cid, entity("CommunicationEntry", rulePath,
                "nsx1.example.net", "ONPREM", PolicyManagerCommunicationEntry.newBuilder().setCommunicationEntry(rule)
                        .setMapId("sp1").setMapName("app-policy").setEntrySequenceNumber(10).build(),
                "REALIZED_ENTITIES", base64(com.pelvanix.dp.policyManager.PolicyManagerRealizedFwRuleList.newBuilder()
                        .addRealizedFirewallRules(com.pelvanix.dp.policyManager.PolicyManagerRealizedFwRule.newBuilder()
                                .setBaseEntity(com.pelvanix.dp.policyManager.PolicyManagerRealizedEntity.newBuilder()
                                        .setType("RealizedFirewallRule").setPath("/realized/rules/1024")
                                        .setRealizationSpecificId("1024").setEnforcementPointIp("10.0.0.5")))
                        .build()))));

        PolicyManagerFirewallRule stored = get(cid, VMwareModelUtils.getObjectGuid(rulePath, "nsx1.example.net"),
                ObjectType.POLICYMANAGER_FIREWALL_RULE, CANONICAL);
        PolicyGroups group = get(cid, VMwareModelUtils.getObjectGuid(groupPath, "nsx1.example.net"),
                ObjectType.POLICY_GROUPS, CANONICAL);
        // The rule has exactly one destination, so the first one from the iterator is the group.
        assertEquals(group.getModelKey(), stored.getDestinations().iterator().next().getModelKey());
        // One realized rule in the list gives one realized rule id.
        assertEquals(1, stored.getRealizedFirewallRuleIds().size());
        // The section name comes from the map name in the protobuf, not from the map id "sp1".
        assertEquals("app-policy", stored.getSectionName());
    }

    /**
     * The manager GUID is "POLICY_MANAGER|" plus the host and the firewall config GUID is
     * "NSXPolicyManager:FirewallConfig:" plus the host; the manager must list the firewall among
     * its firewalls.
     */
    @Test
    public void policyManagerNamesTheFirewallConfigTheConfigProgramStores() throws Exception {
        int cid = 103;
        // The DFW entity id is a fixed name rather than a path, and the manager is sent first in
        // the same run.
        run(List.of(MANAGER_STORE, p(NSXPolicyManagerFirewallConfigStoreConfigProgram.class, "DFW")),
                policyManager(cid, "nsx1.example.net", "ONPREM"), sdm(cid, entity("DFW", "POLICY_MANAGER_FIREWALL_CONFIG",
                "nsx1.example.net", "ONPREM", PolicyManagerFirewallConfig.newBuilder()
                        .setScope(PolicyManagerFirewallConfig.Scope.SINGLE_MANAGER)
                        .addCategoryRules(com.pelvanix.dp.policyManager.CategoryFirewallRule.newBuilder()
                                .setCategory("Application")).build())));

        NSXPolicyManager manager = get(cid, "POLICY_MANAGER|nsx1.example.net", ObjectType.NSX_POLICY_MANAGER, CANONICAL);
        IEntity firewall = get(cid, "NSXPolicyManager:FirewallConfig:nsx1.example.net",
                ObjectType.POLICYMANAGER_FIREWALL, CANONICAL);
        assertTrue(manager.getFirewalls().stream().anyMatch(f -> f.getModelKey().equals(firewall.getModelKey())));
    }

    @Test
    public void l3VpnContextStoresAnEnabledServiceWithItsBypassRule() throws Exception {
        int cid = 104;
        // The service GUID below is "NSXPolicyManager:L3VpnContext:", the manager id, ":" and this
        // path.
        String path = "/infra/tier-0s/vmc/locale-services/default/l3vpn-context";
        run(List.of(p(NSXPolicyManagerL3VpnContextStoreProgram.class, "L3VpnContext")), sdm(cid, entity("L3VpnContext",
                path, "nsx-vmc.example.net",
                "VMC", map("id", "l3vpn-context", "path", path, "parent_path", "/infra/tier-0s/vmc",
                        "display_name", "ctx", "enabled", true, "bypass_rules", Arrays.asList(map("display_name", "mgmt",
                                "path", path + "/bypass-rules/bp1", "action", "PROTECT",
                                "sources", Arrays.asList(map("subnet", "10.0.0.0/16")),
                                "destinations", Arrays.asList(map("subnet", "192.168.0.0/24"))))))));

        IPSecVPNService service = get(cid, "NSXPolicyManager:L3VpnContext:nsx-vmc.example.net:" + path,
                ObjectType.IPSEC_VPN_SERVICE, CANONICAL);
        // The context JSON has enabled true, and the stored service must say so.
        assertTrue(service.getEnabled());
        // The single bypass rule is looked up through the GUID the service holds for it.
        IPSecVPNPolicyRule rule = get(cid, service.getBypassRules().iterator().next().getObjectGuid(),
                ObjectType.IPSEC_VPN_POLICY_RULE, CANONICAL);
        // The bypass rule JSON has no enabled field, yet the stored rule is enabled.
        assertTrue(rule.getEnabled());
        assertEquals("10.0.0.0", rule.getLocalNetworks().iterator().next().getIpAddress());
    }

    /**
     * The service names its session in L3VpnSessionId as "local|peer"; the session names the
     * service path in l3vpncontextid, and both must end up linked to each other.
     */
    @Test
    public void onPremSessionIsTheOneItsVpnServiceNames() throws Exception {
        int cid = 105;
        String service = "/infra/tier-0s/t0/locale-services/ls/ipsec-vpn-services/vpn1";
        // Service first, then session, in one runner with both programs.
        run(List.of(p(IPSecVpnServiceStoreProgram.class, "IPSecVpnService"), p(PolicyIPSecVpnStoreProgramOnPrem.class,
                "PolicyBasedIPSecVpnSession")), sdm(cid, entity("IPSecVpnService", service, "nsx1.example.net", "ONPREM",
                map("id", "vpn1", "display_name", "vpn1", "enabled", true, "bypass_rules", Arrays.asList()),
                "tier0Id", "/infra/tier-0s/t0", "L3VpnSessionId",
                base64(PolicyManagerParentChildRelation.newBuilder().addChildren("192.168.10.2|198.51.100.7").build()))),
                sdm(cid, entity("PolicyBasedIPSecVpnSession", service + "/sessions/s1",
                "nsx1.example.net", "ONPREM", map("id", "s1", "display_name", "to-branch", "enabled", true,
                        "peer_address", "198.51.100.7", "peer_id", "198.51.100.7", "rules", Arrays.asList(
                                map("display_name", "r1", "path", service + "/sessions/s1/rules/r1", "action", "PROTECT",
                                        "sources", Arrays.asList(map("subnet", "10.1.0.0/16")),
                                        "destinations", Arrays.asList(map("subnet", "10.200.0.0/24"))))),
                "l3vpncontextid", service, "LocalAddressId", "192.168.10.2")));

        IPSecVPNService vpnService = get(cid, "NSXPolicyManager:L3VpnContext:nsx1.example.net:" + service,
                ObjectType.IPSEC_VPN_SERVICE, CANONICAL);
        PolicyManagerPolicyBasedIPSecVPNSession session = get(cid, "IPSecVPNSession:192.168.10.2-198.51.100.7",
                ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, CANONICAL);
        // The service has one session, the one built from the session SDM.
        assertEquals(session.getModelKey(), vpnService.getIpsecVPNSessions().iterator().next().getModelKey());
        assertEquals(vpnService.getModelKey(), session.getIpsecVPNService().getModelKey());
        assertEquals(1, session.getPolicyRules().size());
        // The peer endpoint is stored as its own entity, reached through the GUID the session
        // holds.
        assertNotNull(get(cid, session.getPeerEndpoint().getObjectGuid(), ObjectType.IPSEC_VPN_PEER_ENDPOINT, CANONICAL));
    }

    /**
     * A VMC L3Vpn carries its session inline; the session, its local endpoint and its PROTECT rule
     * are stored, and the rule points back at the session.
     */
    @Test
    public void vmcSessionStoresItsEndpointsAndProtectRule() throws Exception {
        int cid = 106;
        String path = "/infra/tier-0s/vmc/locale-services/default/l3vpns/vpn-aws";
        run(List.of(p(PolicyIPSecVpnStoreProgram.class, "L3Vpn")), sdm(cid, entity("L3Vpn", path, "nsx-vmc.example.net", "VMC",
                map("id", "vpn-aws", "display_name", "to-dc", "enabled", true, "local_address", "52.10.0.1",
                        "remote_public_address", "34.20.0.2", "l3vpn_session", map("resource_type",
                                "PolicyBasedL3VpnSession", "rules", Arrays.asList(map("display_name", "r1",
                                        "path", path + "/rules/r1", "action", "PROTECT",
                                        "sources", Arrays.asList(map("subnet", "192.168.1.0/24")),
                                        "destinations", Arrays.asList(map("subnet", "10.50.0.0/16")))))),
                "l3vpncontextid", "/infra/tier-0s/vmc/locale-services/default/l3vpn-context")));

        PolicyManagerPolicyBasedIPSecVPNSession session = get(cid, "IPSecVPNSession:34.20.0.2-52.10.0.1",
                ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, CANONICAL);
        assertTrue(session.getIsEnabled());
        assertNotNull(get(cid, session.getLocalEndpoint().getObjectGuid(), ObjectType.IPSEC_VPN_LOCAL_ENDPOINT, CANONICAL));
        IPSecVPNPolicyRule rule = get(cid, session.getPolicyRules().iterator().next().getObjectGuid(),
                ObjectType.IPSEC_VPN_POLICY_RULE, CANONICAL);
        // The rule's IPsec VPN config reference is the session itself.
        assertEquals(session.getModelKey(), rule.getIpsecVPNConfig().getModelKey());
    }

    @Test
    public void vmcSddcIsStoredAndItsVCenterGetsIt() throws Exception {
        // Four programs; the association program listens to the VmcSddcCreated change type rather
        // than to an SDM type.
        int cid = 107;
        // the SDDC's vCenter, its policy manager and the SDDC; the SDDC program tells the association
        // program which vCenter the SDDC has
        run(List.of(p(VcManagerConfigStoreProgram.class, "VCManager"), MANAGER_STORE,
                p(VmcSddcStoreConfigProgram.class, "VMCSddc"),
                p(VmcSddcVCenterAssociationProgram.class, "com.pelvanix.model.change.VmcSddcCreated")),
                sdm(cid, "VCManager", "VCManager", map("managerId", "10.2.224.2", "fqdn", "10.2.224.2",
                        "ipAddress", "10.2.224.2", "sddcType", "VMC")),
                policyManager(cid, "nsx-vmc.example.net", "VMC", "10.2.224.2"),
                sdm(cid, entity("VMCSddc", "sddc-1", "nsx-vmc.example.net", "VMC",
                VMCSddc.newBuilder().setId("sddc-1").setOrgid("org-1").setName("prod").setVcPrivateIp("10.2.224.2")
                        .setVcPublicIp("34.1.1.1").setNsxMgrPrivateIp("10.2.224.4").setNumHosts(4).build())));

        // The SDDC GUID is built from "org-1-sddc-1", the org id and SDDC id joined by a dash,
        // with the manager host.
        Sddc sddc = get(cid, VMwareModelUtils.getObjectGuid("org-1-sddc-1", "nsx-vmc.example.net"),
                ObjectType.VMC_SDDC, CANONICAL);
        assertEquals(4, sddc.getNumHosts());
        VCManager vc = get(cid, "10.2.224.2", ObjectType.VC_MANAGER, CANONICAL);
        // Both directions of the SDDC–vCenter link must be set.
        assertEquals(vc.getModelKey(), sddc.getVCenter().getModelKey());
        assertEquals(sddc.getModelKey(), vc.getSddc().getModelKey());
    }

    /**
     * The AWS program stores the attachment first, from a plain map with accountId; the VMC
     * program then adds learnt subnets and the route table to the same attachment.
     */
    @Test
    public void vmcVpcAttachmentUpdatesTheAttachmentTheAwsProgramStored() throws Exception {
        int cid = 108;
        // Payload of the AWS transit gateway attachment; its state "available" must survive the
        // VMC update.
        String attachment = JSON.writeValueAsString(map("transitGatewayAttachmentId", "tgw-attach-1",
                "transitGatewayId", "tgw-1", "resourceType", "vpc", "resourceId", "vpc-1", "state", "available"));
        run(List.of(p(AWSTGWAttachmentStoreConfigProgram.class, "TransitGatewayAttachment"),
                p(VMCVPCAttachmentStoreConfigProgram.class, "VPCAttachment")), sdm(cid, map("accountId", "111122223333",
                "entityType", "TransitGatewayAttachment", "entityId", "tgw-attach-1", "entityData", attachment)),
                sdm(cid, entity("VPCAttachment", "tgw-attach-1", "nsx-vmc.example.net",
                "VMC", VPCAttachmentMessage.newBuilder().setAttachId("tgw-attach-1").setAccountNumber("111122223333")
                        .setShadowAccountNumber("999900001111").setRouteTableId("tgw-rtb-1")
                        .addLearntSubnets("10.60.0.0/16").addSuccessfulAdvertisedSubnets("192.168.1.0/24").build())));

        // The attachment GUID is account number, ":AWS_TGW_ATTACHMENT:", and the attachment id.
        AWSTGWAttachment stored = get(cid, "111122223333:AWS_TGW_ATTACHMENT:tgw-attach-1",
                ObjectType.AWS_TGW_ATTACHMENT, CANONICAL);
        assertEquals("available", stored.getState());
        assertEquals(Arrays.asList("10.60.0.0"), stored.getLearntSubnets().stream().map(IpAddress::getIpAddress)
                .collect(Collectors.toList()));
        // The route table GUID uses the shadow account number 999900001111, not the attachment's
        // own account 111122223333.
        assertEquals("999900001111:AWS_TGW_ROUTE_TABLE:tgw-rtb-1", stored.getRouteTable().getObjectGuid());
    }

    /**
     * After its only policy manager is removed by a generic field-reference update, the global
     * manager's key must appear in an inventory change SDM the runner prints.
     */
    @Test
    public void globalManagerThatLosesItsLastPolicyManagerIsSentForDeletion() throws Exception {
        int customerId = 3252;
        // The mapper takes the field-reference update type rather than an SDM type, and runs in
        // both calls below.
        String mapper = p(NSXGlobalEntitiesReferenceMapper.class, "com.pelvanix.model.update.nsxGlobalEntityFieldRef");
        run(Arrays.asList(p(NSXPolicyManagerGlobalManagerStoreProgram.class, "GlobalManager"), mapper),
                sdm(customerId, entity("GlobalManager", "gm-quay", "nsxp-quay.lab.test", "ONPREM",
                        "{\"display_name\": \"gm-quay\", \"mode\": \"ACTIVE\"}", "FEDERATION_ID", "fed-7")));
        // The global manager GUID comes from the federation id fed-7 sent in FEDERATION_ID.
        NSXGlobalManager manager = get(customerId, PolicyManagerGuidCreator.getGlobalManagerGuid("fed-7"),
                ObjectType.NSX_GBL_MANAGER, CANONICAL);
        // The raw key is used both as the update's target and in the text searched for in the
        // output.
        String key = manager.getModelKey().getKey();

        // the policy manager program takes its manager off the global manager when it is off-boarded
        run(Arrays.asList(mapper), TextFormat.printer().printToString(GenericReferenceUtils.createGenericReferenceSDM(key,
                Arrays.asList(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.REMOVE,
                        "policyManagers", Arrays.asList(manager.getPolicyManagers().iterator().next().getModelKey()
                                .getKey()))), 0, customerId, key, 1700000001000L,
                "com.pelvanix.model.update.nsxGlobalEntityFieldRef")));
        // All output of both runs of this test is in the buffer; it is printed as the failure
        // message.
        String out = output.toString("UTF-8");
        // Matches the printed text form: payloads holds a JSON array with just the key, followed
        // directly by the INVENTORY_CHANGE type.
        assertTrue(out, out.contains("payloads: \"[\\\"" + key + "\\\"]\"\ntype: \"" + InventoryUtils.INVENTORY_CHANGE));
    }

    /**
     * Of the two service entries, only the L4 port set entry mdns must end up as a member.
     */
    @Test
    public void serviceIsStoredWithTheEntriesItKnowsAndSkipsAnUnknownOne() throws Exception {
        // Shares customer 109 with the deleted-group test; their GUIDs do not overlap.
        int cid = 109;
        run(List.of(p(NSXPolicyManagerServiceStoreConfigProgram.class, "Service")), sdm(cid, entity("Service", "svc-odd",
                "nsx1.example.net", "ONPREM", map("id", "svc-odd", "display_name", "odd", "resource_type", "Service",
                        "service_entries", Arrays.asList(map("resource_type", "EtherTypeServiceEntry", "id", "e1",
                                "display_name", "e1", "path", "/infra/services/svc-odd/service-entries/e1"),
                                map("resource_type", "L4PortSetServiceEntry", "id", "mdns", "display_name", "mdns",
                                        "path", "/infra/services/svc-odd/service-entries/mdns", "l4_protocol", "UDP",
                                        "destination_ports", Arrays.asList("5353")))))));

        // The service GUID is built from the id "svc-odd", while member GUIDs are built from the
        // entries' full paths.
        PolicyManagerServiceGroup service = get(cid, VMwareModelUtils.getObjectGuid("svc-odd", "nsx1.example.net"),
                ObjectType.POLICYMANAGER_SERVICE_CONFIG, CANONICAL);
        // Exactly one member, the mdns entry; the EtherType entry is absent.
        assertEquals(Arrays.asList(VMwareModelUtils.getObjectGuid("/infra/services/svc-odd/service-entries/mdns",
                "nsx1.example.net")), service.getMembers().stream().map(Reference::getObjectGuid).collect(Collectors.toList()));
    }

    @Test
    public void vmcDirectConnectInterfaceWhoseBgpIsUpIsStoredWithItsPeering() throws Exception {
        // Both SDMs carry the same tier-0 path, and the VIF also gets the local ASN in VMC_ASN.
        int cid = 110;
        // the interface after the direct connect (local ASN 64512) it belongs to
        run(List.of(p(VmcAWSDXConfigStoreProgram.class, "DirectConnect"), p(VmcAWSVifConfigStoreProgram.class,
                "DirectConnectVif")), sdm(cid, entity("DirectConnect", "dx-1", "nsx-vmc.example.net", "VMC",
                VMCDXConfig.newBuilder().setLocalAsn(64512).build(), "tier0Id", "/infra/tier-0s/vmc")),
                sdm(cid, entity("DirectConnectVif", "vif-1",
                "nsx-vmc.example.net", "VMC", map("id", "vif-1", "name", "vif-1", "mtu", 1500, "direct_connect_id", "dx-1",
                        "state", "UP", "remote_asn", "65001", "remote_ip", "169.254.1.2", "local_ip", "169.254.1.1",
                        "bgp_status", "UP"), "tier0Id", "/infra/tier-0s/vmc", "VMC_ASN", "64512")));

        // The peering GUID is derived from the local ASN 64512 and the local BGP IP 169.254.1.1.
        GenericRouterDxPeeringConfig peering = get(cid, GuidUtils.getPeeringConfigGuid(64512, "169.254.1.1"),
                ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG, CANONICAL);
        // bgp_status "UP" must give PeeringState.UP.
        assertEquals(PeeringState.UP, peering.getPeeringStatus());
    }

    @Test
    public void vmcSddcGroupIsStoredWithItsDeploymentAndProvider() throws Exception {
        // The deployment and provider strings of the nested DeploymentType message must map onto
        // their enums.
        int cid = 111;
        run(List.of(p(VmcSddcGroupStoreConfigProgram.class, "VMCSDDCGroup")), sdm(cid, entity("VMCSDDCGroup", "grp-1",
                "nsx-vmc.example.net", "VMC", VMCSDDCGroupMessage.newBuilder().setId("grp-1").setOrgId("org-1")
                        .setName("north").setState("CONNECTED").setDeploymentType(VMCSDDCGroupMessage.DeploymentType
                                .newBuilder().setDeploymentType("MULTI_AZ").setProviderType("AWS")).build())));

        // The group GUID pairs the group id with the org id, not with the manager host.
        SddcGroup group = get(cid, VMwareModelUtils.getObjectGuid("grp-1", "org-1"), ObjectType.VMC_SDDC_GROUP, CANONICAL);
        assertEquals(VMCDeploymentType.MULTI_AZ, group.getDeploymentType());
        assertEquals(VMCProviderType.AWS, group.getProviderType());
    }

    /**
     * The rule's services are ANY, but it also lists an EtherType service entry, so it must not be
     * stored as applying to any service.
     */
    @Test
    public void firewallRuleWithAnEtherTypeServiceEntryIsStoredAndIsNotForAnyService() throws Exception {
        // No policy manager or group is sent; the rule is stored without them.
        int cid = 4162;
        String rulePath = "/infra/domains/default/security-policies/sp1/rules/arp";
        // ether_type 2054 is given as the rule's only service entry.
        String rule = JSON.writeValueAsString(map("id", "arp", "display_name", "arp", "resource_type", "Rule",
                "action", "ALLOW", "direction", "IN_OUT", "sequence_number", 10, "source_groups", Arrays.asList("ANY"),
                "destination_groups", Arrays.asList("ANY"), "services", Arrays.asList("ANY"), "scope", Arrays.asList("ANY"),
                "service_entries", Arrays.asList(map("resource_type", "EtherTypeServiceEntry", "id", "arp",
                        "display_name", "arp", "ether_type", 2054))));
        run(List.of(p(NSXPolicyManagerFirewallRuleStoreConfigProgram.class, "CommunicationEntry")), sdm(cid,
                entity("CommunicationEntry", rulePath, "nsx1.example.net", "ONPREM", PolicyManagerCommunicationEntry
                        .newBuilder().setCommunicationEntry(rule).setMapId("sp1").setMapName("l2-policy")
                        .setEntrySequenceNumber(10).build())));

        PolicyManagerFirewallRule stored = get(cid, VMwareModelUtils.getObjectGuid(rulePath, "nsx1.example.net"),
                ObjectType.POLICYMANAGER_FIREWALL_RULE, CANONICAL);
        // the rule is for its ether type only, not for any service
        assertFalse(stored.isAnyService());
    }

    /**
     * A gateway rule scoped to one tier-1 is stored with one applied-to entry; sent again without
     * a scope, it must apply to any and keep no applied-to entries.
     */
    @Test
    public void gatewayRuleThatLosesItsScopeAppliesToAnyAndNamesNoRouter() throws Exception {
        int cid = 4163;
        String rulePath = "/infra/domains/default/gateway-policies/gp1/rules/web";
        // A mutable map, so the second SDM can be made from the same rule with only the scope
        // removed.
        Map<String, Object> rule = map("id", "web", "display_name", "web", "resource_type", "Rule", "action", "ALLOW",
                "direction", "IN_OUT", "sequence_number", 10, "source_groups", Arrays.asList("ANY"),
                "destination_groups", Arrays.asList("ANY"), "services", Arrays.asList("ANY"),
                "scope", Arrays.asList("/infra/tier-1s/t1-web"));
        String program = p(NSXPolicyManagerFirewallRuleStoreConfigProgram.class, "Rule");
        // FIREWALL_TYPE marks the entry as a gateway firewall rule.
        run(List.of(program), sdm(cid, entity("Rule", rulePath, "nsx1.example.net", "ONPREM", PolicyManagerCommunicationEntry
                .newBuilder().setCommunicationEntry(JSON.writeValueAsString(rule)).setMapId("gp1").setMapName("gw")
                .setEntrySequenceNumber(10).build(), "FIREWALL_TYPE", "GATEWAY_FIREWALL_TYPE")));
        String guid = VMwareModelUtils.getObjectGuid(rulePath, "nsx1.example.net");
        // One scope path gives one applied-to entry.
        assertEquals(1, ((PolicyManagerFirewallRule) get(cid, guid, ObjectType.POLICYMANAGER_FIREWALL_RULE, CANONICAL))
                .getAppliedTo().size());

        // a minute later the rule has no scope any more
        rule.remove("scope");
        // The same rule 60 000 ms later, without scope; the same GUID is updated.
        run(List.of(program), sdm(cid, entity("Rule", rulePath, "nsx1.example.net", "ONPREM", PolicyManagerCommunicationEntry
                .newBuilder().setCommunicationEntry(JSON.writeValueAsString(rule)).setMapId("gp1").setMapName("gw")
                .setEntrySequenceNumber(10).build(), "FIREWALL_TYPE", "GATEWAY_FIREWALL_TYPE"))
                .replace("timestamp: 1700000000000", "timestamp: 1700000060000"));
        PolicyManagerFirewallRule stored = get(cid, guid, ObjectType.POLICYMANAGER_FIREWALL_RULE, CANONICAL);
        assertTrue(stored.isAnyAppliedTo());
        // The earlier applied-to entry is dropped, not kept.
        assertEquals(Collections.emptySet(), stored.getAppliedTo());
    }

    @Test
    public void segmentWithSubnetsButNoGatewayRouterNamesNoGateway() throws Exception {
        // The segment is first stored attached to a tier-1, then 60 000 ms later as DISCONNECTED
        // with no parent; its subnet must stay while its gateway goes.
        int cid = 4164;
        String path = "/infra/segments/seg-iso";
        String program = p(NSXPolicyManagerSegmentStoreProgram.class, "Segment");
        // Mutable map so the second SDM reuses it with parent_path removed and type changed.
        Map<String, Object> segmentJson = map("id", "seg-iso", "display_name", "seg-iso", "path", path, "type", "ROUTED",
                "subnets", Arrays.asList(map("network", "10.33.0.0/24", "gateway_address", "10.33.0.1/24")),
                "parent_path", "/infra/tier-1s/t1-apps");
        // The first SDM names the tier-1 in both parent_path and the tier1Id association; the
        // second has neither.
        run(List.of(program), sdm(cid, entity("Segment", path, "nsx1.example.net", "ONPREM", segmentJson,
                "tier1Id", "/infra/tier-1s/t1-apps")));
        // a minute later the segment is detached from its tier-1 router
        segmentJson.remove("parent_path");
        segmentJson.put("type", "DISCONNECTED");
        run(List.of(program), sdm(cid, entity("Segment", path, "nsx1.example.net", "ONPREM", segmentJson))
                .replace("timestamp: 1700000000000", "timestamp: 1700000060000"));

        // The segment GUID comes from Layer2Utils with the manager host, the POLICYSEGMENT backing
        // type and the path.
        PolicyManagerSegment segment = get(cid, Layer2Utils.getLayer2NetworkGuid("nsx1.example.net",
                ILayer2Network.BackingNetworkType.POLICYSEGMENT, path), ObjectType.POLICYMANAGER_SEGMENT, CANONICAL);
        assertEquals("10.33.0.0", segment.getNetworkAddresses().iterator().next().getIpAddress());
        // No gateway entity remains, although the subnet still has a gateway address.
        assertEquals(Collections.emptySet(), segment.getGatewayEntities());
    }

    @Test
    public void l3VpnContextWithoutBypassRulesIsStoredWithNone() throws Exception {
        // A context JSON with no bypass_rules key at all must be stored with an empty set, not
        // fail the run.
        int cid = 4165;
        String path = "/infra/tier-0s/vmc/locale-services/default/l3vpn-context";
        run(List.of(p(NSXPolicyManagerL3VpnContextStoreProgram.class, "L3VpnContext")), sdm(cid, entity("L3VpnContext",
                path, "nsx-vmc.example.net", "VMC", map("id", "l3vpn-context", "path", path,
                        "parent_path", "/infra/tier-0s/vmc", "display_name", "ctx", "enabled", true))));

        IPSecVPNService service = get(cid, "NSXPolicyManager:L3VpnContext:nsx-vmc.example.net:" + path,
                ObjectType.IPSEC_VPN_SERVICE, CANONICAL);
        assertEquals(Collections.emptySet(), service.getBypassRules());
    }

    @Test
    public void ipSecVpnServiceWithoutBypassRulesIsStoredWithNone() throws Exception {
        // Same as above for an on-prem service: no bypass_rules key and no L3VpnSessionId
        // association.
        int cid = 4166;
        String service = "/infra/tier-0s/t0/locale-services/ls/ipsec-vpn-services/vpn1";
        run(List.of(p(IPSecVpnServiceStoreProgram.class, "IPSecVpnService")), sdm(cid, entity("IPSecVpnService", service,
                "nsx1.example.net", "ONPREM", map("id", "vpn1", "display_name", "vpn1", "enabled", true),
                "tier0Id", "/infra/tier-0s/t0")));

        IPSecVPNService vpnService = get(cid, "NSXPolicyManager:L3VpnContext:nsx1.example.net:" + service,
                ObjectType.IPSEC_VPN_SERVICE, CANONICAL);
        assertEquals(Collections.emptySet(), vpnService.getBypassRules());
    }

    @Test
    public void ipSecVpnServiceKeepsTheSessionsAfterAnInvalidOne() throws Exception {
        int cid = 4167;
        String service = "/infra/tier-0s/t0/locale-services/ls/ipsec-vpn-services/vpn1";
        run(List.of(p(IPSecVpnServiceStoreProgram.class, "IPSecVpnService")), sdm(cid, entity("IPSecVpnService", service,
                "nsx1.example.net", "ONPREM", map("id", "vpn1", "display_name", "vpn1", "enabled", true, "bypass_rules",
                        Arrays.asList()), "tier0Id", "/infra/tier-0s/t0", "L3VpnSessionId",
                base64(PolicyManagerParentChildRelation.newBuilder().addChildren("192.168.10.2")
                        .addChildren("192.168.10.2|198.51.100.7").build()))));

        IPSecVPNService vpnService = get(cid, "NSXPolicyManager:L3VpnContext:nsx1.example.net:" + service,
                ObjectType.IPSEC_VPN_SERVICE, CANONICAL);
        // Only the valid child gives a session, with the GUID built from its local and peer
        // addresses.
        assertEquals(Arrays.asList("IPSecVPNSession:192.168.10.2-198.51.100.7"), vpnService.getIpsecVPNSessions()
                .stream().map(Reference::getObjectGuid).collect(Collectors.toList()));
    }

    @Test
    public void groupsIpv6HostAddressIsAHostEntity() throws Exception {
        // An IPv6 address with no prefix length must become a host entity with prefix length 128.
        int cid = 4168;
        String path = "/infra/domains/default/groups/v6";
        run(List.of(MANAGER_STORE, GROUPS_STORE), policyManager(cid, "nsx1.example.net", "ONPREM"), sdm(cid,
                entity("Group", path, "nsx1.example.net", "ONPREM", map("id", "v6", "path", path, "display_name", "v6",
                        "resource_type", "Group", "expression", Arrays.asList(map("resource_type", "IPAddressExpression",
                                "ip_addresses", Arrays.asList("2001:db8::5")))))));

        PolicyGroups group = get(cid, VMwareModelUtils.getObjectGuid(path, "nsx1.example.net"), ObjectType.POLICY_GROUPS,
                CANONICAL);
        // The group has one member, the address; it is read back as an endpoint IP entity.
        EndpointIPEntity host = get(cid, group.getMembers().iterator().next().getObjectGuid(),
                ObjectType.ENDPOINT_IP_ENTITY, CANONICAL);
        assertEquals(128, host.getIpAddress().getPrefixLength());
    }

    @Test
    public void policyManagerOffboardedFromItsFederationLeavesItsCustomersGlobalManager() throws Exception {
        // The manager first joins federation fed-9 and its global manager lists it; 60 000 ms
        // later the same manager comes with no federation id and must be removed from that list.
        int cid = 4170;
        String mapper = p(NSXGlobalEntitiesReferenceMapper.class, "com.pelvanix.model.update.nsxGlobalEntityFieldRef");
        // Same host as the global manager's manager id, with federation id fed-9 in its associated
        // entities.
        String federated = sdm(cid, entity("NSXPolicyManager", "nsxp-fed.lab.test", "nsxp-fed.lab.test", "ONPREM", "{}",
                "ASSOCIATED_ENTITIES", base64(PolicyManagerAssociatedEntities.newBuilder().setHostname("nsxp-fed.lab.test")
                        .setFqdn("nsxp-fed.lab.test").setFederationId("fed-9").build())));
        // The programs run with this system property set to "true"; clearing it in finally keeps
        // it from leaking into other tests even when a run fails.
        System.setProperty("policy.features.NSXT_FEDERATION", "true");
        try {
            // Manager before global manager, with the mapper, in one runner.
            run(List.of(MANAGER_STORE, p(NSXPolicyManagerGlobalManagerStoreProgram.class, "GlobalManager"), mapper), federated,
                    sdm(cid, entity("GlobalManager", "gm-9", "nsxp-fed.lab.test", "ONPREM",
                            "{\"display_name\": \"gm-9\", \"mode\": \"ACTIVE\"}", "FEDERATION_ID", "fed-9")));
            // a minute later the policy manager comes without its federation
            run(List.of(MANAGER_STORE, mapper), policyManager(cid, "nsxp-fed.lab.test", "ONPREM")
                    .replace("timestamp: 1700000000000", "timestamp: 1700000060000"));
        } finally {
            System.clearProperty("policy.features.NSXT_FEDERATION");
        }

        // The global manager GUID comes from the federation id fed-9.
        NSXGlobalManager manager = get(cid, PolicyManagerGuidCreator.getGlobalManagerGuid("fed-9"),
                ObjectType.NSX_GBL_MANAGER, CANONICAL);
        // Empty set, not null, once the only manager is gone.
        assertEquals(Collections.emptySet(), manager.getPolicyManagers());
    }

    @Test
    public void groupOfAVnicByExternalIdHoldsTheVCentersVnic() throws Exception {
        // The vCenter's manager id is its FQDN while its IP differs; the policy manager names the
        // FQDN as compute manager, and the group's external id must still resolve to the VM's
        // vNIC.
        int cid = 4171;
        String path = "/infra/domains/default/groups/nics";
        // the vCenter's IP is not its manager id
        run(List.of(p(VcManagerConfigStoreProgram.class, "VCManager"), p(VirtualMachineStoreConfigProgram.class,
                "VirtualMachine"), MANAGER_STORE, GROUPS_STORE),
                sdm(cid, "VCManager", "VCManager", map("managerId", "vc1.example.net", "fqdn", "vc1.example.net",
                        "ipAddress", "192.0.2.10")),
                sdm(cid, "VirtualMachine", "VirtualMachine", map("managerId", "vc1.example.net", "name", "vm1",
                        "mor", map("type", "VirtualMachine", "value", "vm-1"), "config", map("instanceUuid", "uuid-1",
                                "hardware", map("numCPU", 1, "memoryMB", 1024, "device", Arrays.asList(map("_typeName",
                                        "VirtualVmxnet3", "key", 4000, "deviceInfo", map("label", "Network adapter 1"),
                                        "macAddress", "00:50:56:00:00:01", "connectable", map("connected", true))))),
                        "runtime", map("connectionState", "connected", "powerState", "poweredOn"), "guest", map(),
                        "summary", map())),
                policyManager(cid, "nsx1.example.net", "ONPREM", "vc1.example.net"),
                sdm(cid, entity("Group", path, "nsx1.example.net", "ONPREM", map("id", "nics", "path", path,
                        "display_name", "nics", "resource_type", "Group", "expression", Arrays.asList(map("resource_type",
                                "ExternalIDExpression", "member_type", "VirtualNetworkInterface",
                                "external_ids", Arrays.asList("uuid-1-4000")))))));

        PolicyGroups group = get(cid, VMwareModelUtils.getObjectGuid(path, "nsx1.example.net"), ObjectType.POLICY_GROUPS,
                CANONICAL);
        // The vNIC GUID is derived from the VM GUID (its managed object id vm-1 with the vCenter's
        // manager id) and the device key "4000".
        IEntity vnic = get(cid, ProgramFunctions.getServerNetworkInterfaceObjectGuid(
                VMwareModelUtils.getObjectGuid("vm-1", "vc1.example.net"), "4000"), ObjectType.VNIC, CANONICAL);
        // Exactly one member, the vNIC.
        assertEquals(Arrays.asList(vnic.getModelKey()), group.getMembers().stream().map(Reference::getModelKey)
                .collect(Collectors.toList()));
    }

    @Test
    public void tier1NetworkWithoutSegmentsIsStored() throws Exception {
        // A tier-1 with only a name, path and tier-0 path is stored as a logical router.
        int cid = 4174;
        String path = "/infra/tier-1s/t1-empty";
        run(List.of(p(NSXPolicyManagerNetworkStoreProgram.class, "Tier1")), sdm(cid, entity("Tier1", path,
                "nsx1.example.net", "ONPREM", map("display_name", "t1-empty", "path", path, "tier0_path",
                        "/infra/tier-0s/t0-core"))));

        LogicalRouter network = get(cid, VMwareModelUtils.getObjectGuid(path, "nsx1.example.net"),
                ObjectType.LOGICAL_ROUTER, CANONICAL);
        assertEquals("t1-empty", network.getName());
        // Empty set, not null, when the tier-1 has no segments.
        assertEquals(Collections.emptySet(), network.getDirectlyConnectedNetworks());
    }

    @Test
    public void vmcSessionWithoutItsEnabledFlagIsStoredEnabled() throws Exception {
        // The L3Vpn JSON has no enabled field.
        int cid = 4173;
        String path = "/infra/tier-0s/vmc/locale-services/default/l3vpns/vpn-dc";
        run(List.of(p(PolicyIPSecVpnStoreProgram.class, "L3Vpn")), sdm(cid, entity("L3Vpn", path, "nsx-vmc.example.net", "VMC",
                map("id", "vpn-dc", "display_name", "to-dc", "local_address", "52.10.0.3",
                        "remote_public_address", "34.20.0.4", "l3vpn_session", map("resource_type",
                                "PolicyBasedL3VpnSession", "rules", Arrays.asList(map("display_name", "r1",
                                        "path", path + "/rules/r1", "action", "PROTECT",
                                        "sources", Arrays.asList(map("subnet", "192.168.3.0/24")),
                                        "destinations", Arrays.asList(map("subnet", "10.53.0.0/16")))))),
                "l3vpncontextid", "/infra/tier-0s/vmc/locale-services/default/l3vpn-context")));

        // GUID with the remote public address first, as in the other VMC session test.
        PolicyManagerPolicyBasedIPSecVPNSession session = get(cid, "IPSecVPNSession:34.20.0.4-52.10.0.3",
                ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, CANONICAL);
        // A missing enabled flag is stored as enabled.
        assertTrue(session.getIsEnabled());
    }
}

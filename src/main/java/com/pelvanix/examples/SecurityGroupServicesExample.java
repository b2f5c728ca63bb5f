/*
 * Builds a small NSX security inventory in the in-memory config store through one init-time
 * session, then runs the group services over it and prints each result. storeInventory must run
 * first: it sets the manager, allWeb, webTier and firewall fields that every later method reads.
 * Every object is written at the fixed time through that one session, and readers outside the
 * session look at time + 1 so that those writes are visible. The parent map from
 * SecurityGroupParentsComputation feeds both the name listing and the hierarchy cache, while the
 * membership paths rely on ancestors stored by SecurityHierarchyProcessor.
 */
package com.pelvanix.examples;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.Clock;
import com.pelvanix.common.NameKey;
import com.pelvanix.common.Result;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.GOFirewallAssociationInfo;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.programs.firewall.functions.SecurityGroupParentsComputation;
import com.pelvanix.programs.firewall.functions.SecuritygroupFirewallRuntimeComputation;
import com.pelvanix.programs.groups.GroupPathProcessor;
import com.pelvanix.programs.groups.SecurityHierarchyProcessor;
import com.pelvanix.programs.plan.rules.Artifact;
import com.pelvanix.programs.plan.rules.ArtifactGeneratorFactory;
import com.pelvanix.programs.plan.rules.ArtifactGeneratorType;
import com.pelvanix.programs.plan.rules.GeneratedRule;
import com.pelvanix.programs.plan.rules.GeneratedRuleSet;
import com.pelvanix.programs.security.cache.SecurityHierarchyCache;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.duration.Duration;

/**
 * Does the part of the callers of the security group services on the in-memory store: stores an
 * NSX manager with its security group inventory (groups "all-web" holding the group "web-tier" and
 * the IP set "web-ips"; "web-tier" holding a VM) as the NSX store programs store them, and a
 * firewall whose rule allows "web-tier" to "db-ips". Then it finds each group's parents
 * ({@link SecurityGroupParentsComputation}), the rules each group or IP set is used by
 * ({@link SecuritygroupFirewallRuntimeComputation}), and walks the group hierarchy kept in a
 * {@link SecurityHierarchyCache} (written to its saved form and read back), and the membership
 * path that leads from "web-tier" to "all-web" ({@link GroupPathProcessor}); last it hands a
 * recommended rule between the groups to the NSX rule artifact generator.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.SecurityGroupServicesExample</pre>
 */
public class SecurityGroupServicesExample {

    /**
     * The single property name under which every entity is stored and read back, both through the
     * session and in created references.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    /**
     * One minute before now, so the stored objects sit in the past. Readers built on the store use
     * time + 1 to see them.
     */
    final long time = Clock.instance().getCurrentTimeMillis() - 60_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final DataModel dataModel = DataModelFactory.createFromResources();
    /**
     * A two-thread pool that runs the Scala futures of both computations. It is never shut down,
     * so main ends with System.exit to stop the JVM.
     */
    final ExecutionContext ec = ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(2));
    final ISession session;
    final SessionUtils sessionUtils;
    BaseManager manager;
    SecurityGroup allWeb;
    SecurityGroup webTier;
    FirewallConfigData firewall;

    SecurityGroupServicesExample(int customerId) {
        this.customerId = customerId;
        // Every read and write in this class goes through this one session at the fixed time, so
        // objects stored by earlier steps are visible to later steps.
        session = SessionFactory.getInstance().getInitTimeSession(store, dataModel, time, new ChangeEventQueue());
        sessionUtils = new SessionUtils(session);
    }

    private <T extends com.pelvanix.model.core.BaseDataEntity> T object(String guid, ObjectType type, String name)
            throws Exception {
        // Gets or creates the entity for the guid and type but does not store it. Callers set
        // their fields and then call save.
        T entity = sessionUtils.getOrCreateObject(customerId, guid, type, CANONICAL);
        // a new object has no model key until stored: the objects refer to each other before that
        entity.setModelKey(sessionUtils.getOrCreateModelKey(customerId, guid, type));
        entity.setName(name);
        return entity;
    }

    /**
     * Stores the entity under the canonical property, labelled "example" in the debug context.
     */
    private void save(com.pelvanix.model.core.BaseDataEntity entity) throws Exception {
        session.store(customerId, CANONICAL, entity, DebugContext.create("example"));
    }

    /** Stores the manager, its groups, IP sets and VM, its security group inventory and its firewall. */
    void storeInventory() throws Exception {
        // The manager is saved only at the end of the inventory block, after its inventory
        // reference is added. References to it can be made earlier because object already gave it
        // a model key.
        manager = object("nsx-1", ObjectType.NSX_MANAGER, "nsx-1");
        Reference managerRef = Reference.createCanonicalRefWithName(manager);
        com.pelvanix.model.core.BaseDataEntity vm = object("vm-web-1", ObjectType.VM, "web-1");
        // The VM has no manager. It matters here only as a member of web-tier.
        save(vm);
        com.pelvanix.model.core.BaseDataEntity webIps = object("nsx-1:ipset-1", ObjectType.IPSET, "web-ips");
        webIps.setManager(managerRef);
        save(webIps);
        com.pelvanix.model.core.BaseDataEntity dbIps = object("nsx-1:ipset-2", ObjectType.IPSET, "db-ips");
        dbIps.setManager(managerRef);
        save(dbIps);
        // Groups get a vendor id equal to the guid's suffix after "nsx-1:". The IP sets and the VM
        // get none.
        webTier = object("nsx-1:securitygroup-2", ObjectType.SECURITY_GROUP, "web-tier");
        webTier.setManager(managerRef);
        webTier.setVendorId("securitygroup-2");
        webTier.getMembers().add(Reference.createCanonicalRefWithName(vm));
        save(webTier);
        allWeb = object("nsx-1:securitygroup-1", ObjectType.SECURITY_GROUP, "all-web");
        allWeb.setManager(managerRef);
        allWeb.setVendorId("securitygroup-1");
        // Nesting: all-web holds web-tier and web-ips, and web-tier holds the VM. So web-tier and
        // web-ips each have all-web as a parent, and the VM has web-tier.
        allWeb.getMembers().add(Reference.createCanonicalRefWithName(webTier));
        allWeb.getMembers().add(Reference.createCanonicalRefWithName(webIps));
        save(allWeb);

        // The inventory's member keys list only the two groups. The IP sets and the VM are reached
        // as members of those groups.
        InventoryData inventory = object("nsx-1:SECURITY_GROUP_INVENTORY", ObjectType.SECURITY_GROUP_INVENTORY,
                "nsx-1 security groups");
        inventory.setManager(managerRef);
        inventory.setEntityType(InventoryData.createEntityType(ObjectType.SECURITY_GROUP));
        inventory.setInventory(Inventory.newBuilder().setModelKey(inventory.getModelKey().getKey())
                .setManagerKey(manager.getModelKey().getKey())
                .addMemberModelKey(allWeb.getModelKey().getKey())
                .addMemberModelKey(webTier.getModelKey().getKey()).build());
        save(inventory);
        // This reference is built from the key, guid and property, not with
        // createCanonicalRefWithName like the others.
        manager.addInventory(Reference.createRef(inventory.getModelKey(), inventory.getObjectGuid(), CANONICAL));
        save(manager);

        // With this rule, web-tier appears as a source and db-ips as a destination, which is what
        // rulesByElement reports.
        BaseFirewallRule rule = object("nsx-1:rule-1001", ObjectType.NSX_FIREWALL_RULE, "web to db");
        rule.setManager(managerRef);
        rule.getSources().add(Reference.createCanonicalRefWithName(webTier));
        rule.getDestinations().add(Reference.createCanonicalRefWithName(dbIps));
        save(rule);
        firewall = object("nsx-1:firewall", ObjectType.DISTRIBUTED_FIREWALL, "nsx-1 firewall");
        firewall.setManager(managerRef);
        // The rule set is not stored on its own. It lives inside the firewall and holds the rule
        // only by reference.
        RuleSet ruleSet = new RuleSet();
        ruleSet.setName("section 1");
        ruleSet.setRules(Collections.singleton(Reference.createCanonicalRefWithName(rule)));
        firewall.getRuleSets().add(ruleSet);
        save(firewall);
    }

    /** @return the names of the parents of each group, IP set or member found, by its name */
    Map<String, Set<String>> parents() throws Exception {
        // Blocks for up to one minute. Await.result throws if the future fails or does not finish
        // in time.
        Map<ModelKey, Set<Reference>> parents = Await.result(new SecurityGroupParentsComputation(customerId, session,
                ec, manager.getModelKey()).compute(), Duration.create(1, "minute"));
        // A TreeMap sorts the output by name. Two keys with the same name would overwrite each
        // other, but every stored name here is distinct.
        Map<String, Set<String>> byName = new TreeMap<>();
        for (Map.Entry<ModelKey, Set<Reference>> e : parents.entrySet()) {
            Set<String> names = new TreeSet<>();
            for (Reference parent : e.getValue()) {
                names.add(name(parent.getModelKey()));
            }
            byName.put(name(e.getKey()), names);
        }
        return byName;
    }

    /** @return for each group or IP set a rule uses: "src" or "dst" and the rules' names */
    Map<String, List<String>> rulesByElement() throws Exception {
        // The computation works from the firewall object, so only rules reachable through its rule
        // sets are counted.
        Map<ModelKey, GOFirewallAssociationInfo> rules = Await.result(new SecuritygroupFirewallRuntimeComputation(session,
                firewall, ec).compute(), Duration.create(1, "minute"));
        Map<String, List<String>> byName = new TreeMap<>();
        for (Map.Entry<ModelKey, GOFirewallAssociationInfo> e : rules.entrySet()) {
            List<String> uses = new ArrayList<>();
            // Source uses are listed before destination uses, for example ["src web to db"] for
            // web-tier.
            e.getValue().getSrcRules().forEach(r -> uses.add("src " + r.getName()));
            e.getValue().getDstRules().forEach(r -> uses.add("dst " + r.getName()));
            byName.put(name(e.getKey()), uses);
        }
        return byName;
    }

    /**
     * @return the hierarchy of the groups' parents, as a cache that went through its saved form
     */
    SecurityHierarchyCache hierarchy(Map<ModelKey, Set<Reference>> parents) {
        SecurityHierarchyCache cache = new SecurityHierarchyCache();
        // Each parent reference of a child adds one parent-to-child edge, keyed by protobuf model
        // keys. For example, the VM's parent web-tier gives the edge web-tier to VM.
        parents.forEach((child, ps) -> ps.forEach(p -> cache.addDirectChild(mk(p.getModelKey()), mk(child))));
        // Returns the copy rebuilt from the Base64 form, so ancestor and descendant queries read
        // what survived serialization.
        return new SecurityHierarchyCache(cache.serializeToBase64());
    }

    /**
     * @return the membership paths from the member to the container, as the names along each, once
     *         the groups' ancestors are stored as the security group hierarchy program stores them
     */
    List<List<String>> membershipPaths(ModelKey member, ModelKey container) throws Exception {
        // Stores the ancestors of both groups, which GroupPathProcessor reads afterwards. A new
        // two-thread pool is created on each call.
        new SecurityHierarchyProcessor(session, MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2)))
                .processByType(manager.getModelKey(), new HashSet<>(Arrays.asList(allWeb.getModelKey(),
                        webTier.getModelKey())), true);
        // Reads the store as of time + 1, just after every object stored at time. Blocks until the
        // path result is ready.
        Result<List<List<NameKey>>> result = new GroupPathProcessor(new EntitySource(time + 1, store))
                .computePath(member.getKey(), Collections.singleton(container)).get();
        // A null value means the computation failed, so the error message and cause are rethrown.
        if (result.getValue() == null) {
            throw new IllegalStateException(result.getErrorMessage(), result.getException());
        }
        List<List<String>> paths = new ArrayList<>();
        // Each path is a list of named steps, reduced here to just the names.
        for (List<NameKey> path : result.getValue()) {
            List<String> names = new ArrayList<>();
            path.forEach(step -> names.add(step.getName()));
            paths.add(names);
        }
        return paths;
    }

    /**
     * Hands a recommended rule (web-tier to all-web on TCP 3306, as the rule recommendation makes
     * them) to the NSX artifact generator ({@link ArtifactGeneratorFactory}).
     *
     * @return the artifacts to create, as "manager: type name"
     */
    List<String> recommendedRuleArtifacts() throws Exception {
        // Uses the same config store, plus a fresh in-memory metric store and the store's index
        // client.
        ResourceManager resourceManager = new ResourceManager(store,
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
                ConfigIndexerFactory.getOrCreateEsClient(store));
        // A single-port range, 3306 to 3306, labelled "3306".
        Map<GeneratedRule.Range, String> ports = new HashMap<>();
        ports.put(new GeneratedRule.Range(3306, 3306), "3306");
        // The source is web-tier, the destination is all-web, the protocol is TCP, and the
        // related-flows count is 1.
        GeneratedRule rule = new GeneratedRule(Collections.singleton("TCP"), ports, Collections.singleton(entity(webTier)),
                Collections.singleton(entity(allWeb)), Collections.emptyList(), new GeneratedRule.RelatedFlows(1, ""),
                new HashSet<>(Collections.singleton("VM_ASSOCIATED")));
        // The generator fills this multimap rather than returning a result. Its string key is
        // printed before each artifact's type and name.
        ListMultimap<String, Artifact> artifacts = ArrayListMultimap.create();
        ArtifactGeneratorFactory.getArtifactGenerator(ArtifactGeneratorType.NSX, resourceManager,
                DomainUniqueIdService.getInstance(store), false, null).generateArtifacts(new GeneratedRuleSet(
                        new ArrayList<>(Collections.singletonList(rule)), new ArrayList<>()), customerId, time + 1, 10,
                artifacts, new TimeTracker());
        List<String> names = new ArrayList<>();
        artifacts.entries().forEach(e -> names.add(e.getKey() + ": " + e.getValue().objectType + " " + e.getValue().name));
        return names;
    }

    /**
     * Builds the rule entity from the group's key string, which is passed both inside the
     * reference next to the group's name and as a separate argument.
     */
    private static GeneratedRule.Entity entity(SecurityGroup group) {
        return new GeneratedRule.Entity(new GeneratedRule.Reference(group.getModelKey().getKey(), group.getName()),
                group.getModelKey().getKey());
    }

    /**
     * Copies a ModelKey field by field into the protobuf form that the hierarchy cache uses as its
     * keys.
     */
    static ModelKeyDO mk(ModelKey modelKey) {
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId()).setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId()).build();
    }

    String name(ModelKey modelKey) throws Exception {
        // Reads the canonical entity through the session and returns its name.
        return session.get(modelKey, CANONICAL).get().getName();
    }

    String name(ModelKeyDO modelKey) throws Exception {
        // Converts the protobuf key back to a ModelKey so the name can be read through the
        // session.
        return name(new ModelKey(modelKey.getCid(), modelKey.getOt(), modelKey.getOid(), false));
    }

    /** @return the names of the keys, sorted */
    Set<String> names(Set<ModelKeyDO> keys) throws Exception {
        // A TreeSet sorts the names and merges any duplicates.
        Set<String> names = new TreeSet<>();
        for (ModelKeyDO key : keys) {
            names.add(name(key));
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        SecurityGroupServicesExample example = new SecurityGroupServicesExample(2085);
        // Must run before every call below, since they read the fields this call sets.
        example.storeInventory();
        System.out.println("# parents by group, IP set or member: " + example.parents());
        System.out.println("# firewall rules by group or IP set: " + example.rulesByElement());
        // The parents are computed again here because parents() returns names, while the cache
        // needs keys.
        SecurityHierarchyCache cache = example.hierarchy(Await.result(new SecurityGroupParentsComputation(
                example.customerId, example.session, example.ec, example.manager.getModelKey()).compute(),
                Duration.create(1, "minute")));
        System.out.println("# ancestors of web-tier: " + example.names(cache.getAllAncestors(mk(
                example.webTier.getModelKey()))));
        System.out.println("# descendants of all-web: " + example.names(cache.getAllDescendants(mk(
                example.allWeb.getModelKey()))));
        System.out.println("# membership paths of web-tier in all-web: " + example.membershipPaths(
                example.webTier.getModelKey(), example.allWeb.getModelKey()));
        System.out.println("# artifacts of a recommended rule: " + example.recommendedRuleArtifacts());
        // Ends the JVM, which the pools' worker threads would otherwise keep running.
        System.exit(0);
    }
}

package com.pelvanix.examples;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.programs.plan.ScopeArgs;
import com.pelvanix.programs.plan.rules.FlowToRuleGenerator;
import com.pelvanix.programs.plan.rules.GeneratedRule;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the part of the caller of the rule recommendation ({@link FlowToRuleGenerator}) on the
 * in-memory store: stores the VMs web-1, web-2 and db-1 of the flow example
 * ({@link FlowServicesExample}) in the security groups web-sg (web-1, web-2) and db-sg (db-1), each
 * vnic's groups as the grouping-object translation programs store them, runs the flow store program
 * through the start on the example's three flows, and asks for the firewall rules recommended for
 * the edge from web-sg to db-sg, as the micro-segmentation view asks for a clicked edge (each group
 * with its membership query).
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.RecommendedRulesExample</pre>
 */
public class RecommendedRulesExample {

    final FlowServicesExample flows;
    ModelKey webSg;
    ModelKey dbSg;

    RecommendedRulesExample(int customerId) {
        flows = new FlowServicesExample(customerId);
    }

    /** Stores a security group and, for each VM's vnic, its grouping-object translation naming the group. */
    ModelKey storeSecurityGroup(String name, String... vms) throws Exception {
        int cid = flows.customerId;
        SecurityGroup group = new SecurityGroup();
        group.setObjectGuid("nsx-1:" + name);
        group.setModelKey(new ModelKey(cid, ObjectType.SECURITY_GROUP.getNumber(),
                flows.store.getOrCreateObjectId(cid, group.getObjectGuid()).get()));
        group.setName(name);
        ConfigStoreUtils.store(cid, flows.store, group, BaseCoreEntity.PropertyName._canonical.name(), flows.time, false, null);
        for (String vm : vms) {
            ModelKey vnic = new ModelKey(cid, ObjectType.VNIC.getNumber(), flows.store.getOrCreateObjectId(cid, "vnic-" + vm).get());
            VnicGOTranslationEntity translation = new VnicGOTranslationEntity();
            translation.setObjectGuid(VnicRuntime.getGOTransGuid(vnic.getKey()));
            translation.setModelKey(new ModelKey(cid, ObjectType.VNIC_GO_TRANSLATION_ENTITY.getNumber(),
                    flows.store.getOrCreateObjectId(cid, translation.getObjectGuid()).get()));
            translation.setVnic(new Reference(vnic));
            translation.getGroupingObjects().add(new Reference(group.getModelKey()));
            ConfigStoreUtils.store(cid, flows.store, translation, BaseCoreEntity.PropertyName._canonical.name(), flows.time,
                    false, null);
        }
        return group.getModelKey();
    }

    /** Stores the VMs and their security groups, then runs the flow store program on their flows. */
    void storeInventoryAndFlows() throws Exception {
        flows.storeVm("web-1", "10.0.0.1");
        flows.storeVm("web-2", "10.0.0.2");
        flows.storeVm("db-1", "10.0.0.3");
        webSg = storeSecurityGroup("web-sg", "web-1", "web-2");
        dbSg = storeSecurityGroup("db-sg", "db-1");
        flows.storeFlows();
    }

    /** @return a group of the micro-segmentation view: its key and its membership query */
    ScopeArgs.Scope group(ModelKey scope, ModelKey group) {
        return new ScopeArgs.Scope(new ScopeArgs.Scope(null, Collections.singletonList(scope.getKey()), null),
                Collections.singletonList(group.getKey()), new ScopeArgs.PropertyBag(Collections.singletonList(
                        new ScopeArgs.KV("query", "Micro Seg Endpoint where securityGroups = '" + group.getKey() + "'"))));
    }

    /**
     * @return the rules recommended from the flows of the hour for the edge from web-sg to db-sg,
     *         as "source -> destination: protocol ports (flows)"
     */
    List<String> recommendedRules() throws Exception {
        // the most flows a recommendation reads: a policy (0 unless set), set here as the product's settings do
        PolicyManager.loadFromSystemProperties(flows.store).setSystemValue(flows.customerId,
                IPolicyManager.NAMESPACE.POLICY.value, IPolicyManager.PROPERTY.FLOW_TUPLE_LIMIT.value, 10000);
        ModelKey all = new ModelKey(flows.customerId, ObjectType.SECURITY_ALL.getNumber(), 0L);
        ScopeArgs args = new ScopeArgs(group(all, webSg), group(all, dbSg), ObjectType.SECURITY_GROUP.getNumber(),
                flows.time, flows.time + 3_600_000);
        List<String> rules = new ArrayList<>();
        for (GeneratedRule rule : new FlowToRuleGenerator(args, flows.resourceManager, new FlowStore(flows.store),
                new FlowToRuleGenerator.Settings()).generateRules().getRules()) {
            rules.add(rule.sources.iterator().next() + " -> " + rule.destinations.iterator().next() + ": "
                    + String.join(",", rule.protocols) + " " + String.join(",", rule.ports) + " ("
                    + rule.relatedFlows.getCount() + " flows)");
        }
        return rules;
    }

    public static void main(String[] args) throws Exception {
        RecommendedRulesExample example = new RecommendedRulesExample(2125);
        example.storeInventoryAndFlows();
        System.out.println("# rules recommended for web-sg -> db-sg: " + example.recommendedRules());
        System.exit(0);
    }
}

/*
 * Turns each GeneratedRule into an NSX firewall rule artifact and files it under every manager
 * that should receive it. generateArtifacts loads the security-group entities the rules refer to
 * and builds a model-key to vendor-ID map. It then runs createFWRuleArtifact once for per-manager
 * rules and, when universalGroups is set, a second time for universal rules. createFirewallRule
 * builds the rule body, with one source or destination per entity resolved through
 * getSourceORDestination. Each protocol-port pair then adds one service reference. Every pass also
 * appends log and export lines to the message lists held by the shared RuleGenMessages.
 */
package com.pelvanix.programs.plan.rules;

import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.MESSAGE_LOG;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.UNIVERSAL_MESSAGE_LOG;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.UNIVERSAL_RULES_MESSAGE;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.AppliedToList;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallDestinations;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallRule;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallServices;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallSources;
import com.pelvanix.model.vmware.nsx.v4_0.ServiceReference;
import com.pelvanix.model.vmware.nsx.v4_0.SourceORDestination;
import com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXRuleGenerator extends AbstractEntityArtifactGenerator {
    public static final Logger logger = LoggerFactory.getLogger(NSXRuleGenerator.class);
    public static final String APPLICATION_0 = "application-0";
    public static final String DISTRIBUTED_FIREWALL = "DISTRIBUTED_FIREWALL";
    public static final String ALLOW_ACTION = "allow";
    /**
     * Written as the source or destination value when a referenced entity has no vendor ID, or
     * when the entity has no reference at all.
     */
    public static final String TO_SET = "TO-SET";
    private final List<GeneratedRule> rules;
    /**
     * Maps a rule name to the managers that receive it. It is read only in the non-universal pass,
     * so a rule with no managers produces no artifact and no export line in that pass.
     */
    private final SetMultimap<String, String> ruleManagerSetMultimap;
    private final TimeTracker tracker;

    public NSXRuleGenerator(ResourceManager resourceManager,
                            List<GeneratedRule> rules,
                            RuleGenMessages messages,
                            long time,
                            SetMultimap<String, String> ruleManagerSetMultimap,
                            TimeTracker tracker, boolean universalGroups) {
        super(resourceManager, messages, time, tracker, universalGroups);
        Preconditions.checkNotNull(rules, "rules");
        this.rules = rules;
        this.ruleManagerSetMultimap = ruleManagerSetMultimap;
        this.tracker = tracker;
    }

    @Override
    public ListMultimap<String, Artifact> generateArtifacts() throws Exception {
        tracker.start("generate_rule_artifacts");
        ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
        // Reads the config store as of the time passed to the constructor, so entity lookups match
        // that snapshot.
        IReadSession readSession = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(), time);
        List<ObjectType> objectTypes = resourceManager.getDataModel().expandTypes(ObjectType.GENERIC_SECURITY_GROUP);
        // The expanded GENERIC_SECURITY_GROUP types limit which referenced entities are loaded.
        // Only these can resolve to a vendor ID later.
        List<IEntity> all = RuleGeneratorHelper.getAllSourcesDestinations(rules, readSession, Sets.newHashSet(objectTypes));
        // Collectors.toMap throws IllegalStateException if two loaded entities share a model key.
        // The finished map is read-only input to both passes.
        Map<String, String> keyToVendorId = all.stream().collect(Collectors.toMap(p -> p.getModelKey().getKey(), p -> p.getVendorId()));
        // Both passes write into the same multimap. Universal artifacts go under UNIVERSAL_MANAGER
        // after the per-manager ones.
        createFWRuleArtifact(managerArtifactsMap, keyToVendorId, false);
        if (universalGroups)
            createFWRuleArtifact(managerArtifactsMap, keyToVendorId, true);
        tracker.stop("generate_rule_artifacts");
        return managerArtifactsMap;
    }

    private void createFWRuleArtifact(ListMultimap<String, Artifact> managerArtifactsMap,
                                      Map<String, String> keyToVendorId, boolean isUniversal) {
        MessageType ruleMessageType = isUniversal ?
                UNIVERSAL_RULES_MESSAGE : MessageType.RULES_MESSAGE;
        MessageType logType = isUniversal ? UNIVERSAL_MESSAGE_LOG : MESSAGE_LOG;
        // These lists belong to the shared messages object and are appended to in place. The
        // universal pass writes to its own pair of lists.
        List<String> ruleGenLogMessageList = messages.getMessageList(logType);
        List<String> exportedRulesList = messages.getMessageList(ruleMessageType);

        for (GeneratedRule rule : rules) {
            // Find these rules and include them in the output
            if (RuleGeneratorHelper.specialSrcDestRule(rule)) {
                // Rules with special sources or destinations are only logged here. They are still
                // generated below.
                ruleGenLogMessageList.add(
                        String.format("Rule {%s} refers to special source or destinations", rule.getName()));
            }
            logger.info("Generating rule {} {} {} uni={} ", rule.sources, rule.destinations,
                    rule.ports, isUniversal);
            // The rule starts with an empty services container, which the protocol-port loop
            // fills.
            FirewallRule fr = createFirewallRule(rule, keyToVendorId, isUniversal);
            // Every protocol is used, for every port. An empty protocol set adds no services.
            // Example: protocol "TCP" with ports 80 and 443 gives groups
            // "TCP-80" and "TCP-443".
            for (String protocol : rule.protocols) {
            for (String port : rule.ports) {
                String groupName = protocol + "-" + port;
                String serviceName = RuleGeneratorHelper.getName(groupName,
                        ObjectType.SERVICE.name(), isUniversal);
                ServiceReference sr = getServiceReference(serviceName, isUniversal);
                fr.getServices().getService().add(sr);
            }
            }
            // One Artifact instance is built per rule per pass and is shared by every manager it
            // is filed under.
            Artifact artifact = new Artifact();
            artifact.objectType = ObjectType.NSX_FIREWALL_RULE;
            artifact.name = fr.getName();
            artifact.content = fr;
            if (!isUniversal) {
                ruleManagerSetMultimap.get(rule.getName()).forEach(manager -> {
                    // Adds one export line per manager, using the RULES_MESSAGE format with the
                    // manager and rule name CSV-escaped.
                    exportedRulesList.add(String.format(MessageType.RULES_MESSAGE.getMessageFormat(),
                            StringEscapeUtils.escapeCsv(manager),
                            StringEscapeUtils.escapeCsv(artifact.name)));
                    managerArtifactsMap.put(manager, artifact);
                });
            } else {
                // The universal branch also uses the RULES_MESSAGE format, but writes to the
                // universal rules list and passes UNIVERSAL_MANAGER without escaping.
                exportedRulesList.add(String.format(MessageType.RULES_MESSAGE.getMessageFormat(),
                        RuleGeneratorHelper.UNIVERSAL_MANAGER,
                        StringEscapeUtils.escapeCsv(artifact.name)));
                managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, artifact);
            }
        }
    }

    /**
     * Every service reference gets the same fixed value and type. Only the name differs between
     * protocol-port pairs.
     */
    private ServiceReference getServiceReference(String serviceName, boolean isUniversal) {
        ServiceReference sr = new ServiceReference();
        sr.setName(serviceName);
        sr.setValue(APPLICATION_0);
        String type = "Application";
        sr.setType(type);
        sr.setIsValid(true);
        return sr;
    }

    /**
     * The built rule is enabled, not logged, an allow rule, and applied only to the distributed
     * firewall. Sources and destinations are non-excluded and keep the order of rule.sources and
     * rule.destinations.
     */
    private FirewallRule createFirewallRule(GeneratedRule rule, Map<String, String> keyToVendorId, boolean isUniversal) {
        FirewallRule fr = new FirewallRule();
        fr.setDisabled(false);
        fr.setLogged(false);
        fr.setName(RuleGeneratorHelper.getName(rule.getName(),
                ObjectType.FIREWALL_RULE.name(), isUniversal));
        fr.setAction(ALLOW_ACTION);
        // The section ID is a fixed value, the same for every generated rule.
        fr.setSectionId((short)1000);
        AppliedToList appliedToList = new AppliedToList();
        fr.setAppliedToList(appliedToList);
        appliedToList.getAppliedTo().add(getDFWAppliedTo());

        FirewallSources fs = new FirewallSources();
        fs.setExcluded(false);
        fr.setSources(fs);
        FirewallDestinations fd = new FirewallDestinations();
        fd.setExcluded(false);
        fr.setDestinations(fd);

        for (GeneratedRule.Entity source : rule.sources) {
            fr.getSources().getSource().add(getSourceORDestination(keyToVendorId, source, isUniversal));
        }
        for (GeneratedRule.Entity dest : rule.destinations) {
            fr.getDestinations().getDestination().add(getSourceORDestination(keyToVendorId, dest, isUniversal));
        }

        FirewallServices services = new FirewallServices();
        fr.setServices(services);
        return fr;
    }

    private AppliedToList.AppliedTo getDFWAppliedTo() {
        AppliedToList.AppliedTo appliedTo = new AppliedToList.AppliedTo();
        appliedTo.setName(DISTRIBUTED_FIREWALL);
        appliedTo.setType(DISTRIBUTED_FIREWALL);
        appliedTo.setValue(DISTRIBUTED_FIREWALL);
        // Unlike the other objects here, this isValid is set as the string "true".
        appliedTo.setIsValid(Boolean.toString(true));
        return appliedTo;
    }

    /**
     * Takes the name from the reference if there is one, otherwise from the entity id. Takes the
     * value from the vendor-ID map, keyed by the reference's model key. Example: an entity with id
     * "web" and no reference gives name "web" and value "TO-SET".
     */
    private SourceORDestination getSourceORDestination(Map<String, String> keyToVendorId,
                                                       GeneratedRule.Entity entity, boolean isUniversal) {
        GeneratedRule.Reference ref = entity.ref;
        String id = entity.id;
        SourceORDestination s = new SourceORDestination();
        s.setIsValid(true);
        s.setName(ref != null ? ref.name : id);
        String val = null;
        if (ref != null) {
            val = keyToVendorId.get(ref.getModelKey());
        }
        // A missing map entry gives null, and a null or empty vendor ID both fall back to TO_SET.
        s.setValue(NullOrEmpty.isTrue(val) ? TO_SET : val);
        s.setIsValid(true);
        String type = "SecurityGroup";
        s.setType(type);
        return s;
    }
}

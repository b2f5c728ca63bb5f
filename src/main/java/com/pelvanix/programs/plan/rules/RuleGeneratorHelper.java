/*
 * Turns generated firewall rules into platform artifacts. It loads the entities the rules
 * reference, builds NSX scopes, IP sets, security groups and tags, writes CSV rows, and assembles
 * Kubernetes network policies. A source or destination with no entity reference stands for a
 * category such as Others or Virtual, and processGroupMemebrshipMapForOthers resolves each
 * category to CIDRs through VM vNICs or endpoint IP records. Port strings lose any bracketed
 * service suffix, and long ranges are cut into chunks bounded by SERVICE_LIMIT_FIREWALL. The
 * uni-directional methods reuse one GeneratedRule, overwriting its ports and the shared CIDR map
 * before each call into the Kubernetes rule generator.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.EndpointIPEntityDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.IPSet;
import com.pelvanix.model.vmware.nsx.v4_0.Scope;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroup;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTag;
import com.pelvanix.model.vmware.nsx.v4_0.Type;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import io.kubernetes.client.custom.IntOrString;
import io.kubernetes.client.models.V1IPBlock;
import io.kubernetes.client.models.V1NetworkPolicy;
import io.kubernetes.client.models.V1NetworkPolicyBuilder;
import io.kubernetes.client.models.V1NetworkPolicyEgressRule;
import io.kubernetes.client.models.V1NetworkPolicyIngressRule;
import io.kubernetes.client.models.V1NetworkPolicyPeer;
import io.kubernetes.client.models.V1NetworkPolicyPort;
import io.kubernetes.client.models.V1NetworkPolicySpec;
import io.kubernetes.client.models.V1ObjectMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for Rule Generator
 */
public final class RuleGeneratorHelper {

    /**
     * Public so that callers in the package can log under this helper's name.
     */
    public static final Logger logger = LoggerFactory.getLogger(RuleGeneratorHelper.class);

    /**
     * Id, type name and display name of the scope that getGlobalScope builds for non-universal NSX
     * objects.
     */
    public static final String GLOBALROOT_ID = "globalroot-0";
    public static final String GLOBAL_ROOT_TYPE = "GlobalRoot";
    public static final String GLOBAL = "Global";

    /**
     * Universal counterparts of the global scope values, chosen whenever an isUniversal flag is
     * true.
     */
    public static final String UNIVERSALROOT_ID = "universalroot-0";
    public static final String UNIVERSAL_ROOT_TYPE = "UniversalRoot";
    public static final String UNIVERSAL = "Universal";

    /**
     * Every security group and IP set built here carries these fixed object ids rather than ids of
     * their own.
     */
    public static final String SECURITY_GROUP_0 = "securitygroup-0";
    public static final String IPSET_0 = "ipset-0";

    /**
     * getName puts this in front of security group names, so "web" becomes "SG-web", or "USG-web"
     * once UNIVERSAL_PREFIX is added.
     */
    public static final String SECURITY_GROUP_PREFIX = "SG";
    public static final String UNIVERSAL_PREFIX = "U";
    /**
     * The three file prefixes after this one are what isContainerFile looks for inside a file
     * name.
     */
    public static final String UNIVERSAL_FILE_PREFIX = "u-";
    public static final String CONTAINER_FILE_PREFIX = "network-policy";
    public static final String NAMESPACE_FILE_PREFIX = "recommended-namespace";
    public static final String SERVICE_FILE_PREFIX = "recommended-service";
    /**
     * escapeCsv leaves a value with no comma, quote or line break unchanged, so this stays the
     * bare word and can go straight into a CSV cell.
     */
    public static final String UNIVERSAL_MANAGER = StringEscapeUtils.escapeCsv("universal");
    public static final String UST_NOT_INCLUDED_REMARK = "Not Included in Universal Security Group by default.";
    /**
     * Marks a port range such as "1000-1300". getPortRanges builds its chunks with it, and the
     * policy names built here use it as their joiner.
     */
    public static final String PORT_SEPARATOR = "-";
    /**
     * Starts the service suffix that may follow a port, as in "8080[...]". Code splits on the
     * regex "\\[" because a bare "[" is a regex metacharacter.
     */
    public static final String PORT_SERVICE_SEPARATOR = "[";
    public static final String OTHERS = "Others";
    public static final String VIRTUAL = "Virtual";
    public static final String PHYSICAL = "Physical";
    public static final String KUBERNETES_SERVICE = "KUBERNETES_SERVICE";
    public static final String KUBERNETES_NAMESPACE = "KUBERNETES_NAMESPACE";

    /**
     * Category ids are compared case-insensitively against the ids of group membership entities,
     * then turned into the hyphenated *_NAME forms for Kubernetes object names.
     */
    public static final String SHARED_PHYSICAL = "Shared Physical";
    public static final String SHARED_VIRTUAL = "Shared Virtual";

    public static final String OTHERS_PHYSICAL = "Others_Physical";
    public static final String OTHERS_VIRTUAL = "Others_Virtual";
    /**
     * Short labels for the same categories.
     */
    public static final String OTHERS_LABEL = "Oth";
    public static final String VIRTUAL_LABEL = "Virt";
    public static final String PHYSICAL_LABEL = "Phy";
    public static final String SHARED_PHYSICAL_LABEL = "Sha_Phy";
    public static final String SHARED_VIRTUAL_LABEL = "Sha_Vir";
    public static final String OTHERS_PHYSICAL_LABEL = "Oth_Phy";
    public static final String OTHERS_VIRTUAL_LABEL = "Oth_Vir";
    public static final String OTHERS_PHYSICAL_NAME = "Others-Physical";
    public static final String OTHERS_VIRTUAL_NAME = "Others-Virtual";
    public static final String SHARED_PHYSICAL_NAME = "Shared-Physical";
    public static final String SHARED_VIRTUAL_NAME = "Shared-Virtual";
    public static final String OTHERS_INTERNET = "Others_Internet";
    /**
     * Three values joined by hyphens, for example "a-b-c".
     */
    public static final String KEY_FORMAT = "%s-%s-%s";
    /**
     * Two values run together, then a colon and a third value; the OTHERS variant puts a hyphen
     * between its first three values.
     */
    public static final String LABEL_FORMAT = "%s%s: %s";
    public static final String LABEL_FORMAT_OTHERS = "%s%s-%s: %s";

    //    Maximum number of ports in one port range chunk
    public static final int SERVICE_LIMIT_FIREWALL = 128;

    /**
     * Returns an empty list for null or empty rules without reading. Otherwise it collects the
     * model keys referenced by any source or destination, keeps those whose object type is in
     * validTypes, and loads them. A null readSession fails before anything else with a
     * NullPointerException carrying the message "read session".
     */
    public static List<IEntity> getAllSourcesDestinations(List<GeneratedRule> rules, IReadSession readSession,
                                                   Set<ObjectType> validTypes) throws Exception {
        Preconditions.checkNotNull(readSession, "read session");
        if (NullOrEmpty.isTrue(rules)) {
            return Collections.emptyList();
        }
        Set<String> keys = getValidSourceDestMks(rules, validTypes);
        return getEntitiesForKeys(readSession, keys);
    }

    /**
     * Starts one asynchronous canonical read per key, so all reads run together, then blocks until
     * every one of them has finished.
     */
    public static List<IEntity> getEntitiesForKeys(IReadSession readSession, Set<String> keys) throws Exception {
        List<ListenableFuture<IEntity>> futures = new ArrayList<>();
        for (String key : keys) {
            ListenableFuture<IEntity> future = readSession.get(ModelKey.create(key),
                    BaseCoreEntity.PropertyName._canonical.name());
            futures.add(future);
        }
        // successfulAsList yields null in place of any read that failed or was cancelled instead
        // of failing as a whole. The filter below drops those nulls and any missing entity, so the
        // result can be shorter than keys and shows no sign of which keys failed.
        List<IEntity> list = Futures.successfulAsList(futures).get();
        return list.stream().filter(e -> e != null).collect(Collectors.toList());
    }

    /**
     * Category entities without a ref are already left out by getMksFromRules. Each remaining key
     * string is parsed again to read its numeric object type.
     */
    public static Set<String> getValidSourceDestMks(List<GeneratedRule> rules, Set<ObjectType> validTypes) {
        Set<String> keys = getMksFromRules(rules);
        keys = keys.stream().filter(key -> {
            ModelKey mk = ModelKey.create(key);
            return validTypes.contains(ObjectType.valueOf(mk.getObjectType()));
        }).collect(Collectors.toSet());
        return keys;
    }

    /**
     * Maps each entity's model key string to its manager's name. If two entities share a key, the
     * later one in the list wins.
     */
    public static Map<String, String> getMkManagerMap(List<IEntity> srcDestEntities) throws Exception {
        Map<String, String> mkManagerMap = new HashMap<>();
        srcDestEntities.forEach(iEntity -> mkManagerMap.put(iEntity.getModelKey().toString(),
                iEntity.getManager().getName()));
        return mkManagerMap;
    }

    /**
     * Only entities with a ref contribute, and the set removes keys that repeat across rules or
     * between sources and destinations.
     */
    private static Set<String> getMksFromRules(List<GeneratedRule> rules) {
        Set<String> keys = new HashSet<>();
        for (GeneratedRule rule : rules) {
            keys.addAll(rule.sources.stream().filter(e -> e.ref != null).map(e -> e.ref.getModelKey())
                    .collect(Collectors.toSet()));
            keys.addAll(rule.destinations.stream().filter(e -> e.ref != null).map(e -> e.ref.getModelKey())
                    .collect(Collectors.toSet()));
        }
        return keys;
    }

    /**
     * True when any source or destination is a category entity with no ref, for example "Others".
     * Such a rule has nothing to load from storage.
     */
    public static boolean specialSrcDestRule(GeneratedRule rule) {
        return rule.sources.stream().anyMatch(e -> e.ref == null) || rule.destinations.stream()
                .anyMatch(e -> e.ref == null);
    }

    /**
     * Returns true, meaning skip, as soon as one referenced entity has a type outside the set.
     * Entities without a ref are ignored, so a rule made only of categories is not skipped.
     */
    public static boolean skipRuleForNSX(GeneratedRule rule) {

        // Only rules whose referenced object types are all in this set are computed for NSX
        Set<Integer> nsxRelatedObjectType = new HashSet<>();
        nsxRelatedObjectType.add(ObjectType.SECURITY_GROUP_VALUE);
        nsxRelatedObjectType.add(ObjectType.ARKIN_APPLICATION_VALUE);
        nsxRelatedObjectType.add(ObjectType.ARKIN_TIER_VALUE);
        nsxRelatedObjectType.add(ObjectType.VXLAN_L2_NETWORK_VALUE);
        nsxRelatedObjectType.add(ObjectType.POLICY_GROUPS_VALUE);
        nsxRelatedObjectType.add(ObjectType.NSGROUP_VALUE);
        return rule.sources.stream()
                .anyMatch(e -> e.ref != null && !nsxRelatedObjectType.contains(ModelKey.create(e.ref.getModelKey()).getObjectType()))
                || rule.destinations.stream()
                .anyMatch(e -> e.ref != null && !nsxRelatedObjectType.contains(ModelKey.create(e.ref.getModelKey()).getObjectType()));
    }

    /**
     * A new Scope is built on every call, so callers may change the one they get.
     */
    public static Scope getGlobalScope() {
        Scope scope = new Scope();
        scope.setId(GLOBALROOT_ID);
        scope.setObjectTypeName(GLOBAL_ROOT_TYPE);
        scope.setName(GLOBAL);
        return scope;
    }

    public static Scope getUniversalScope() {
        Scope scope = new Scope();
        scope.setId(UNIVERSALROOT_ID);
        scope.setObjectTypeName(UNIVERSAL_ROOT_TYPE);
        scope.setName(UNIVERSAL);
        return scope;
    }

    /**
     * The name comes from getName with the "IPSET" enum name, so "web" gives "IPSET-web", or
     * "UIPSET-web" when universal. The addresses are joined with commas in the set's own iteration
     * order, and an empty set gives an empty value.
     */
    public static IPSet createIPSet(String name, Set<String> ipstrSet, boolean isUniversal) {
        IPSet ipSet = new IPSet();
        Type type = new Type();
        String typeName = "IPSet";
        type.setTypeName(typeName);
        ipSet.setObjectId(IPSET_0);
        ipSet.setType(type);
        ipSet.setScope(isUniversal ? getUniversalScope() : getGlobalScope());
        ipSet.setIsUniversal(isUniversal);
        ipSet.setName(getName(name, ObjectType.IPSET.name(), isUniversal));
        ipSet.setValue(StringUtils.join(ipstrSet, ','));

        return ipSet;
    }

    /**
     * Object id, revision 0, empty client handle and inheritance "true" are fixed. Only the name
     * and the choice between universal and global scope vary with the arguments.
     */
    public static SecurityGroup createSecurityGroup(String groupName, boolean isUniversal) {
        SecurityGroup securityGroup = new SecurityGroup();
        securityGroup.setObjectId(SECURITY_GROUP_0);
        String typeName = "SecurityGroup";
        securityGroup.setObjectTypeName(typeName);
        securityGroup.setName(getName(groupName, SECURITY_GROUP_PREFIX, isUniversal));
        securityGroup.setRevision((byte) 0);
        Type type = new Type();
        type.setTypeName(typeName);
        securityGroup.setType(type);
        Scope scope = isUniversal ? getUniversalScope() : getGlobalScope();
        securityGroup.setScope(scope);
        securityGroup.setClientHandle("");
        securityGroup.setInheritanceAllowed("true");
        securityGroup.setIsUniversal(isUniversal);
        return securityGroup;
    }

    /**
     * Prefix and name are joined with a hyphen, and the universal marker goes directly in front,
     * for example ("app", "SG", true) gives "USG-app".
     */
    public static String getName(String groupName, String groupPrefix, boolean isUniversal) {
        String name = groupPrefix + "-" + groupName;
        return isUniversal ? UNIVERSAL_PREFIX + name : name;
    }

    /**
     * One CSV row per rule from the SUGGESTED_RULES format. Each field is a comma-joined set that
     * escapeCsv quotes, because the joined value itself contains commas.
     */
    public static List<String> getRulesCSVContentList(List<GeneratedRule> rules) {
        List<String> csvContentList = new ArrayList<>();
        rules.forEach(rule -> csvContentList.add(String.format(RuleGenMessages.MessageType.SUGGESTED_RULES.getMessageFormat(),
                StringEscapeUtils.escapeCsv(display(rule.sources)),
                StringEscapeUtils.escapeCsv(display(rule.destinations)),
                StringEscapeUtils.escapeCsv(display(rule.protocols)),
                StringEscapeUtils.escapeCsv(display(rule.ports)))));
        return csvContentList;
    }

    /**
     * As getRulesCSVContentList, with an extra column after sources and after destinations listing
     * the names of the endpoint IP members behind them.
     */
    public static List<String> getP2PRulesCSVContentList(List<GeneratedRule> p2pRules,
                                                  List<GeneratedRuleSet.GeneratedGroupMembershipMap> maps,
                                                  Map<String, String> ipNameInfo) {
        List<String> csvContentList = new ArrayList<>();
        p2pRules.forEach(rule -> csvContentList.add(String.format(RuleGenMessages.MessageType.SUGGESTED_P2P_RULES.getMessageFormat(),
                StringEscapeUtils.escapeCsv(display(rule.sources)),
                StringEscapeUtils.escapeCsv(membersForEntities(rule.sources, maps, ipNameInfo)),
                StringEscapeUtils.escapeCsv(display(rule.destinations)),
                StringEscapeUtils.escapeCsv(membersForEntities(rule.destinations, maps, ipNameInfo)),
                StringEscapeUtils.escapeCsv(display(rule.protocols)),
                StringEscapeUtils.escapeCsv(display(rule.ports)))));
        return csvContentList;
    }

    /**
     * Goes through entities in set order and answers from the first one that has a matching,
     * non-omitted membership map. Only endpoint IP members count; each key is turned into a name
     * through ipNameInfo. If nothing matches, the cell is "-".
     */
    private static String membersForEntities(Set<GeneratedRule.Entity> entities,
                                             List<GeneratedRuleSet.GeneratedGroupMembershipMap> ruleMembersMap,
                                             Map<String, String> ipNameInfo) {
        for (GeneratedRule.Entity entity : entities) {
            // look for some map where the rule matches, and then return the members from the group membership map
            for (GeneratedRuleSet.GeneratedGroupMembershipMap map : ruleMembersMap) {
                if (map.getEntity().equals(entity) && !map.isOmitted()) {
                    List<GroupMembers> members = map.getMembers();
                    Set<String> memberNames = members.stream()
                            .filter(m -> m.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE &&
                                    m.getModelKeys() != null)
                            .flatMap(m -> m.getModelKeys().stream())
                            .map(ipNameInfo::get)
                            .collect(Collectors.toSet());
                    // Keys with no entry in ipNameInfo map to null. They are removed here because
                    // Guava's Joiner throws a NullPointerException on a null element.
                    memberNames.remove(null);
                    return display(memberNames);
                }
            }
        }
        return "-";
    }

    /**
     * Joins in the set's iteration order, which a HashSet does not fix, and gives "" for an empty
     * set.
     */
    public static String display(Set parts) {
        return Joiner.on(",").join(parts);
    }

    public static String displayWithSpaces(Set parts) {
        return Joiner.on(", ").join(parts);
    }

    /**
     * Unlike the group and IP set builders, the caller supplies the object id and the name is used
     * as given, with no prefix and no scope.
     */
    public static SecurityTag createSecurityTag(String securityTagName, String objectID, boolean isUniversal) {
        SecurityTag securityTag = new SecurityTag();
        securityTag.setObjectId(objectID);
        String typeName = "SecurityTag";
        securityTag.setObjectTypeName(typeName);
        securityTag.setName(securityTagName);
        securityTag.setRevision((short) 0);
        Type tagType = new Type();
        tagType.setTypeName(typeName);
        securityTag.setType(tagType);
        securityTag.setIsUniversal(isUniversal);
        return securityTag;
    }

    /**
     * Looks only at the first source and destination. A rule whose sets are empty throws
     * NoSuchElementException. A rule with a missing ref or model key on either side is skipped, so
     * later container code can dereference both.
     */
    public static boolean skipRuleForContainer(GeneratedRule rule) {
        GeneratedRule.Entity source = rule.sources.iterator().next();
        GeneratedRule.Entity dest = rule.destinations.iterator().next();
        if (source.ref == null || source.ref.modelKey == null || dest.ref == null || dest.ref.modelKey == null) {
            return true;
        }
        return false;
    }

    /**
     * The precondition messages speak of a size greater than 1, but an empty set fails these
     * checks too. The entities go into the name through their string form, and only the first
     * protocol is used. When both sides share a model key the name reads
     * entity-label-protocol-ports. Otherwise it reads source-label-dest-label-protocol, with ports
     * added when there are any. Only the part after the prefix is lowercased here.
     */
    public static String getNameForContainers(GeneratedRule rule, String groupPrefix, String sourceLabel, String destLabel, String ports) {
        Preconditions.checkArgument(rule.sources.size() == 1, "Source size in rule is greater than 1");
        Preconditions.checkArgument(rule.destinations.size() == 1, "Destination size in rule is greater than 1");
        GeneratedRule.Entity sourceEntity = rule.sources.iterator().next();
        GeneratedRule.Entity destEntity = rule.destinations.iterator().next();
        String sourceMk = sourceEntity.ref.modelKey;
        String destinationMk = destEntity.ref.modelKey;
        String protocol = rule.protocols.iterator().next();
        String ruleNameFormat = "%s-%s-%s-%s-%s";
        String ruleNameFormatWithPorts = "%s-%s-%s-%s-%s-%s";
        String groupName;
        if (sourceMk.equals(destinationMk)) {
            groupName = sourceEntity + "-" + sourceLabel + "-" + protocol + "-" + ports;
        } else {
            if (Strings.isNullOrEmpty(ports)) {
                groupName = String.format(ruleNameFormat, sourceEntity, sourceLabel, destEntity, destLabel, protocol);
            } else {
                groupName = String.format(ruleNameFormatWithPorts, sourceEntity, sourceLabel, destEntity, destLabel, protocol, ports);
            }
        }
        return groupPrefix + "-" + groupName.toLowerCase();
    }

    /**
     * Lowercases the whole name, prefix included, and expects a rule that passes
     * skipRuleForContainer because getNameForContainers reads both refs.
     */
    public static V1ObjectMeta getV1ObjectMeta(GeneratedRule rule, String prefix, String nameSpace,
                                        String sourceLabel, String destLabel, String ports) {
        V1ObjectMeta v1ObjectMeta = new V1ObjectMeta();
        v1ObjectMeta.setName(getNameForContainers(rule, prefix, sourceLabel, destLabel, ports).toLowerCase());
        v1ObjectMeta.setNamespace(nameSpace);
        return v1ObjectMeta;
    }


    public static V1ObjectMeta getV1ObjectMeta(String prefix, String source, String destination, String nameSpace,
                                        String protocol, String ports, String otherCidr) {
        String cidr = Strings.isNullOrEmpty(otherCidr) ? otherCidr : otherCidr.split("/")[0];
        logger.info("prefix {}, source {}, destination {}, namespace {}, protocol {}, ports {}, otherCidr {}", prefix,
                source, destination, nameSpace, protocol, ports, otherCidr);
        String newSource = source;
        String newDest = destination;
        // Only one side is renamed. The destination is looked at only when the source is not a
        // category. For example, source "Others_Physical" becomes "Others-Physical" and the
        // destination is left as given.
        if (source.equalsIgnoreCase(OTHERS_PHYSICAL)
                || source.equalsIgnoreCase(OTHERS_VIRTUAL)
                //  source = virtual/physical/others
                || source.equalsIgnoreCase(VIRTUAL)
                || source.equalsIgnoreCase(PHYSICAL)
                || source.equalsIgnoreCase(SHARED_PHYSICAL)
                || source.equalsIgnoreCase(SHARED_VIRTUAL)) {
            newSource = changeOthersId(source);
        } else if (destination.equalsIgnoreCase(OTHERS_PHYSICAL)
                || destination.equalsIgnoreCase(OTHERS_VIRTUAL)
                // destination = virtual/physical/others
                || destination.equalsIgnoreCase(VIRTUAL)
                || destination.equalsIgnoreCase(PHYSICAL)
                || destination.equalsIgnoreCase(SHARED_PHYSICAL)
                || destination.equalsIgnoreCase(SHARED_VIRTUAL)) {
            newDest = changeOthersId(destination);
        }
        V1ObjectMeta v1ObjectMeta = new V1ObjectMeta();
        if (Strings.isNullOrEmpty(ports) && Strings.isNullOrEmpty(otherCidr)) {
            v1ObjectMeta.setName((prefix + "-" + newSource + "-" + newDest + "-" + protocol).toLowerCase());
        } else if (!Strings.isNullOrEmpty(ports) && Strings.isNullOrEmpty(otherCidr)) {
            v1ObjectMeta.setName((prefix + "-" + newSource + "-" + newDest + "-" + protocol + "-" + ports).toLowerCase());
        } else {
            v1ObjectMeta.setName((prefix + "-" + newSource + "-" + newDest + "-" + protocol + "-" + ports + "-" + cidr).toLowerCase());
        }
        v1ObjectMeta.setNamespace(nameSpace);
        return v1ObjectMeta;
    }

    /**
     * The switch is case-sensitive while the callers match ignoring case. An id whose case differs
     * from the constant reaches default and comes back as given, and the caller lowercases it
     * anyway.
     */
    private static String changeOthersId(String otherId) {
        switch (otherId) {
            case OTHERS_PHYSICAL:
                return OTHERS_PHYSICAL_NAME;
            case OTHERS_VIRTUAL:
                return OTHERS_VIRTUAL_NAME;
            case VIRTUAL:
                return VIRTUAL;
            case PHYSICAL:
                return PHYSICAL;
            case SHARED_PHYSICAL:
                return SHARED_PHYSICAL_NAME;
            case SHARED_VIRTUAL:
                return SHARED_VIRTUAL_NAME;
            default:
                return otherId;
        }
    }

    /**
     * Returns the builder rather than a built policy, so callers can add to it before calling
     * build.
     */
    public static V1NetworkPolicyBuilder getNetworkPolicyBuilder(V1ObjectMeta v1ObjectMeta, V1NetworkPolicySpec spec) {
        V1NetworkPolicyBuilder v1NetworkPolicyBuilder = new V1NetworkPolicyBuilder();
        v1NetworkPolicyBuilder.withApiVersion("networking.k8s.io/v1")
                .withKind("NetworkPolicy")
                .withMetadata(v1ObjectMeta)
                .withSpec(spec);
        return v1NetworkPolicyBuilder;
    }

    /**
     * A new mutable list is returned on each call, holding both directions.
     */
    public static List<String> getPolicyTypes() {
        List<String> policyTypes = new ArrayList<>();
        policyTypes.add("Egress");
        policyTypes.add("Ingress");
        return policyTypes;
    }

    /**
     * Returns the matches and leaves generatedRuleSet unchanged. Only the first source and
     * destination of each rule are compared. A rule that matches several of the given keys is
     * added once for each match.
     */
    public static List<GeneratedRule> removeRules(GeneratedRuleSet generatedRuleSet, List<ModelKey> entitiesToRemove) {

        List<GeneratedRule> rulesToRemove = new ArrayList<>();
        generatedRuleSet.getRules().forEach(rule -> {
            for (ModelKey modelKey : entitiesToRemove) {
                if ((rule.sources.iterator().next().ref != null
                        && rule.sources.iterator().next().ref.modelKey.equals(modelKey.getKey())) ||
                        (rule.destinations.iterator().next().ref != null
                        && rule.destinations.iterator().next().ref.modelKey.equals(modelKey.getKey()))) {
                    rulesToRemove.add(rule);
                }
            }
        });
        return rulesToRemove;
    }

    /**
     * Returns the category id of the side without a ref, checking the source first, or null when
     * both sides refer to entities.
     */
    public static String getOtherIdFromRule(GeneratedRule rule) {
        GeneratedRule.Entity source = rule.sources.iterator().next();
        GeneratedRule.Entity dest = rule.destinations.iterator().next();
        if (source.ref == null) {
            return source.id;
        } else if (dest.ref == null) {
            return dest.id;
        }
        return null;
    }

    /**
     * The reverse of getOtherIdFromRule: returns the model key of the side that does refer to an
     * entity, source first, or null when neither does.
     */
    public static String getNamespaceOrServiceMkForOthers(GeneratedRule rule) {
        GeneratedRule.Entity source = rule.sources.iterator().next();
        GeneratedRule.Entity dest = rule.destinations.iterator().next();
        if (source.ref != null && source.ref.modelKey != null) {
            return source.ref.modelKey;
        } else if (dest.ref != null && dest.ref.modelKey != null) {
            return dest.ref.modelKey;
        }
        return null;
    }

    /**
     * Builds a map from a canonical category constant to the CIDRs of that category's members. A
     * null list gives an empty map. Entity ids are matched ignoring case, but the map keys are
     * always the constants, so "virtual" is stored under VIRTUAL. If a category appears more than
     * once, the later entry replaces the earlier one.
     */
    public static Map<String, Set<String>> processGroupMemebrshipMapForOthers(List<GeneratedRuleSet.GeneratedGroupMembershipMap> generatedGroupMembershipMaps,
                                                                       SessionUtils sessionUtils) {
        logger.info("Processing group membership map for others");
        Map<String, Set<String>> othersToCidrRangeMap = new HashMap<>();
        if (generatedGroupMembershipMaps != null) {
            for (GeneratedRuleSet.GeneratedGroupMembershipMap generatedGroupMembers : generatedGroupMembershipMaps) {
                // The plain Others category may mix VMs and endpoint IPs, so each member key is
                // sorted by type and any key of another type is dropped.
                if (generatedGroupMembers.getEntity().id != null && generatedGroupMembers.getEntity().id.equalsIgnoreCase("Others")) {

                    List<ModelKey> vmMks = new ArrayList<>();
                    List<ModelKey> endpointIpEntityMks = new ArrayList<>();

                    List<GroupMembers> groupMembers = generatedGroupMembers.getMembers();
                    groupMembers.forEach(grpMember -> {
                        List<String> grpMk = grpMember.getModelKeys();
                        if (grpMk != null) {
                            List<ModelKey> groupMk = getModelKeys(grpMk);
                            groupMk.forEach(mk -> {
                                if (ModelUtils.isVirtualMachine(mk)) {
                                    vmMks.add(mk);
                                } else if (mk.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE) {
                                    endpointIpEntityMks.add(mk);
                                }
                            });
                        }
                    });

                    if (NullOrEmpty.isFalse(vmMks)) {
                        othersToCidrRangeMap.put(OTHERS, getCidrForVM(vmMks, sessionUtils));
                    }
                    if (NullOrEmpty.isFalse(endpointIpEntityMks)) {
                        // getCidrForVM returns a HashSet, so the endpoint CIDRs can be merged
                        // straight into it. If there were no VMs, the endpoint set becomes the
                        // entry.
                        if (othersToCidrRangeMap.containsKey(OTHERS)) {
                            othersToCidrRangeMap.get(OTHERS).addAll(getCidrForEndPointIpEntity(endpointIpEntityMks, sessionUtils));
                        } else {
                            othersToCidrRangeMap.put(OTHERS, getCidrForEndPointIpEntity(endpointIpEntityMks, sessionUtils));
                        }
                    }
                } else if (generatedGroupMembers.getEntity().id != null &&
                        generatedGroupMembers.getEntity().id.equalsIgnoreCase(OTHERS_PHYSICAL)) {
                    Set<String> cidr = getCidrForGroupMember(OTHERS_PHYSICAL, generatedGroupMembers, sessionUtils);
                    othersToCidrRangeMap.put(OTHERS_PHYSICAL, cidr);
                } else if (generatedGroupMembers.getEntity().id != null &&
                        generatedGroupMembers.getEntity().id.equalsIgnoreCase(OTHERS_VIRTUAL)) {
                    Set<String> cidr = getCidrForGroupMember(OTHERS_VIRTUAL, generatedGroupMembers, sessionUtils);
                    othersToCidrRangeMap.put(OTHERS_VIRTUAL, cidr);
                } else if (generatedGroupMembers.getEntity().id != null &&
                        generatedGroupMembers.getEntity().id.equalsIgnoreCase(VIRTUAL)) {
                    Set<String> cidr = getCidrForGroupMember(VIRTUAL, generatedGroupMembers, sessionUtils);
                    othersToCidrRangeMap.put(VIRTUAL, cidr);
                } else if (generatedGroupMembers.getEntity().id != null &&
                        generatedGroupMembers.getEntity().id.equalsIgnoreCase(PHYSICAL)) {
                    Set<String> cidr = getCidrForGroupMember(PHYSICAL, generatedGroupMembers, sessionUtils);
                    othersToCidrRangeMap.put(PHYSICAL, cidr);
                } else if (generatedGroupMembers.getEntity().id != null &&
                        generatedGroupMembers.getEntity().id.equalsIgnoreCase(SHARED_PHYSICAL)) {
                    Set<String> cidr = getCidrForGroupMember(SHARED_PHYSICAL, generatedGroupMembers, sessionUtils);
                    othersToCidrRangeMap.put(SHARED_PHYSICAL, cidr);
                } else if (generatedGroupMembers.getEntity().id != null &&
                        generatedGroupMembers.getEntity().id.equalsIgnoreCase(SHARED_VIRTUAL)) {
                    Set<String> cidr = getCidrForGroupMember(SHARED_VIRTUAL, generatedGroupMembers, sessionUtils);
                    othersToCidrRangeMap.put(SHARED_VIRTUAL, cidr);
                }
            }
        }
        return othersToCidrRangeMap;
    }

    /**
     * Each member with keys adds its CIDRs to cidr, so the result holds the CIDRs of all such
     * members. Physical types resolve keys through the endpoint IP lookup. Virtual
     * types resolve them through VMs and their vNICs. Any other type yields an empty set.
     */
    private static Set<String> getCidrForGroupMember(String othersType,
                                                     GeneratedRuleSet.GeneratedGroupMembershipMap generatedGroupMembers,
                                                     SessionUtils sessionUtils) {
        Set<String> cidr = new HashSet<>();
        List<GroupMembers> groupMembers = generatedGroupMembers.getMembers();
        for (GroupMembers grpMember : groupMembers) {
            List<String> modelKeyList = grpMember.getModelKeys();
            // Members with a null or empty key list are skipped. The result holds the CIDRs of
            // every other member.
            if (modelKeyList != null && modelKeyList.size() != 0) {
                List<ModelKey> modelKeys = getModelKeys(modelKeyList);
                if (othersType.equalsIgnoreCase(OTHERS_PHYSICAL) || othersType.equalsIgnoreCase(PHYSICAL)
                        || othersType.equalsIgnoreCase(SHARED_PHYSICAL)) {
                    cidr.addAll(getCidrForEndPointIpEntity(modelKeys, sessionUtils));
                } else if (othersType.equalsIgnoreCase(OTHERS_VIRTUAL) || othersType.equalsIgnoreCase(VIRTUAL)
                        || othersType.equalsIgnoreCase(SHARED_VIRTUAL)) {
                    cidr.addAll(getCidrForVM(modelKeys, sessionUtils));
                }
            }
        }
        return cidr;
    }


    /**
     * Reads one denormalized endpoint record per key, one after another. Keys with no record or no
     * address add nothing, and equal CIDRs fold into one.
     */
    private static Set<String> getCidrForEndPointIpEntity(List<ModelKey> modelKeys, SessionUtils sessionUtils) {
        Set<String> cidr = new HashSet<>();
        for (ModelKey modelKey : modelKeys) {
            EndpointIPEntityDO endpointIPEntity = (EndpointIPEntityDO)
                    sessionUtils.getDenorm(modelKey, EndpointIPEntityDO.newBuilder());
            if (endpointIPEntity != null && endpointIPEntity.getIpAddress() != null) {
                cidr.add(endpointIPEntity.getIpAddress().getCidr());
            }
        }
        return cidr;
    }


    /**
     * Two batch reads: the VMs first, to collect every vNIC reference, then the vNICs, whose
     * addresses are added in their string form. Any exception is logged and whatever was gathered
     * so far is returned. A failure in the first read therefore gives an empty set.
     */
    private static Set<String> getCidrForVM(List<ModelKey> modelKeys, SessionUtils sessionUtils) {
        logger.info("Processing Cidr for VM");
        Set<String> cidr = new HashSet<>();
        List<ModelKey> vnicMks = new ArrayList<>();
        try {
            Iterable<VirtualMachineData> virtualMachineDataList = sessionUtils.<VirtualMachineData>getEntities(modelKeys,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            for (VirtualMachineData virtualMachineData : virtualMachineDataList) {
                Set<Reference> vnicReferenceSet = virtualMachineData.getVnics();
                vnicReferenceSet.forEach(vnic -> vnicMks.add(vnic.getModelKey()));
            }

            Iterable<Vnic> vnicList = sessionUtils.<Vnic>getEntities(vnicMks, BaseCoreEntity.PropertyName._canonical.name()).get();
            vnicList.forEach(vnic -> {
                Set<IpAddress> ipAddressSet = vnic.getIpAddresses();
                ipAddressSet.forEach(ipAddress -> {
                    cidr.add(ipAddress.toString());
                });
            });

        } catch (Exception e) {
            logger.error("Error while fetching the Cidr for VMs {}", e);
        }
        return cidr;
    }

    /**
     * Parses each string through the ModelKey constructor in list order. Strings are not checked
     * or deduplicated.
     */
    private static List<ModelKey> getModelKeys(List<String> modelKeyList) {
        List<ModelKey> modelKeys = new ArrayList<>();
        for (String modelKey : modelKeyList) {
            modelKeys.add(new ModelKey(modelKey));
        }
        return modelKeys;
    }

    /**
     * Sets one ingress rule per cidr in the network policy specification.
     *
     * @param spec     Network Policy Specification
     * @param cidrList Cidrs to allow traffic from
     */
    public static void setIngressRuleListInSpec(V1NetworkPolicySpec spec, Set<String> cidrList,
                                         Set<String> protocol, Set<String> ports) {
        // Each CIDR gets its own ingress rule with a single IP block peer. Every rule gets a fresh
        // copy of the same port list from toK8sPorts. Any ingress list already set on spec is
        // replaced, and an empty cidrList sets an empty list.
        List<V1NetworkPolicyIngressRule> v1NetworkPolicyIngressRuleList = new ArrayList<>();
        for (String cidr : cidrList) {
            V1NetworkPolicyIngressRule ingressRule = new V1NetworkPolicyIngressRule();
            V1NetworkPolicyPeer v1NetworkPolicyPeer =
                    getV1NetworkPolicyPeerNamespaceForOthers(cidr);
            ingressRule.setFrom(Lists.newArrayList(v1NetworkPolicyPeer));
            ingressRule.setPorts(toK8sPorts(protocol, ports));
            v1NetworkPolicyIngressRuleList.add(ingressRule);
        }
        spec.setIngress(v1NetworkPolicyIngressRuleList);
    }

    /**
     * Mirror of setIngressRuleListInSpec for traffic going out: one egress rule per CIDR, each
     * with the same ports, replacing any existing egress list.
     */
    public static void setEgressRuleListInSpec(V1NetworkPolicySpec spec, Set<String> cidrList, Set<String> protocol,
                                        Set<String> ports) {
        List<V1NetworkPolicyEgressRule> v1NetworkPolicyEgressRuleList = new ArrayList<>();
        for (String cidr : cidrList) {
            V1NetworkPolicyEgressRule egressRule = new V1NetworkPolicyEgressRule();
            V1NetworkPolicyPeer v1NetworkPolicyPeer =
                    getV1NetworkPolicyPeerNamespaceForOthers(cidr);
            egressRule.setTo(Lists.newArrayList(v1NetworkPolicyPeer));
            egressRule.setPorts(toK8sPorts(protocol, ports));
            v1NetworkPolicyEgressRuleList.add(egressRule);
        }
        spec.setEgress(v1NetworkPolicyEgressRuleList);
    }

    /**
     * The peer selects only by IP block, with no pod or namespace selector, because category
     * members are addresses outside the cluster.
     */
    private static V1NetworkPolicyPeer getV1NetworkPolicyPeerNamespaceForOthers(String cidr) {
        V1NetworkPolicyPeer peer = new V1NetworkPolicyPeer();
        V1IPBlock v1IPBlock = new V1IPBlock();
        v1IPBlock.cidr(cidr);
        peer.setIpBlock(v1IPBlock);
        return peer;
    }

    /**
     * Every port gets the first protocol in the set; an empty protocol set throws
     * NoSuchElementException. A range is expanded into one entry per port, both ends included, so
     * "100-102" yields 100, 101 and 102. A non-numeric value throws NumberFormatException.
     */
    public static List<V1NetworkPolicyPort> toK8sPorts(Set<String> protocol, Set<String> ports) {
        List<V1NetworkPolicyPort> v1NetworkPolicyPortList = new ArrayList<>();
        String protocolName = protocol.iterator().next();
        for (String port : ports) {
            String formattedPort;
//            Strip the service part that follows PORT_SERVICE_SEPARATOR
            if (port.contains(PORT_SERVICE_SEPARATOR)) {
                formattedPort = port.split("\\[")[0].trim();
            } else {
                formattedPort = port.trim();
            }

            // Only the first two parts of a split are read, so the string must look like
            // "start-end".
            if (formattedPort.contains(PORT_SEPARATOR)) {
                String[] portsRange = formattedPort.split("-");
                int startRange = Integer.parseInt(portsRange[0]);
                int endRange = Integer.parseInt(portsRange[1]);

                for (int i = startRange; i <= endRange; i++) {
                    V1NetworkPolicyPort v1NetworkPolicyPort = new V1NetworkPolicyPort();
                    v1NetworkPolicyPort.setProtocol(protocolName);
                    v1NetworkPolicyPort.setPort(new IntOrString(i));
                    v1NetworkPolicyPortList.add(v1NetworkPolicyPort);
                }
            } else {
                V1NetworkPolicyPort v1NetworkPolicyPort = new V1NetworkPolicyPort();
                v1NetworkPolicyPort.setProtocol(protocolName);
                v1NetworkPolicyPort.setPort(new IntOrString(Integer.parseInt(formattedPort)));
                v1NetworkPolicyPortList.add(v1NetworkPolicyPort);
            }
        }
        return v1NetworkPolicyPortList;
    }

    /**
     * The artifact's name comes from the policy metadata, so the metadata must be set before this
     * is called.
     */
    public static Artifact getFirewallArtifact(V1NetworkPolicy v1NetworkPolicy) {
        Artifact artifact = new Artifact();
        artifact.objectType = ObjectType.FIREWALL_RULE;
        artifact.name = v1NetworkPolicy.getMetadata().getName();
        artifact.content = v1NetworkPolicy;
        return artifact;
    }

    /**
     * Matches any of the three prefixes anywhere in the name, not only at its start.
     */
    public static boolean isContainerFile(String fileName) {
        return fileName.contains(RuleGeneratorHelper.CONTAINER_FILE_PREFIX) ||
                fileName.contains(RuleGeneratorHelper.NAMESPACE_FILE_PREFIX) ||
                fileName.contains(RuleGeneratorHelper.SERVICE_FILE_PREFIX);
    }

    /**
     * Note the argument order: end before start. The range is cut into pieces whose bounds are
     * SERVICE_LIMIT_FIREWALL apart. Example (end 1300, start 1000): range 300 gives two full
     * pieces, "1000-1128" and "1129-1256", and the remainder 44 adds "1257-1300". With end 256 and
     * start 0 the remainder is 0, so only "0-128" and "129-256" come out. A span under 128 stays
     * whole, and an end far enough below start gives an empty set.
     */
    public static Set<String> getPortRanges(int endRange, int startRange) {

        Set<String> portRanges = new HashSet<>();
        int range = endRange - startRange;
        int numberOfRanges = (range / SERVICE_LIMIT_FIREWALL);

        if (numberOfRanges == 0) {
            portRanges.add(Integer.toString(startRange).concat(PORT_SEPARATOR)
                    .concat(Integer.toString(endRange)));
        } else if (numberOfRanges >= 1) {
            for (int i = 0; i < numberOfRanges; i++) {
                // Only the first piece includes its own start. Later pieces begin one past the
                // previous piece's end so that no port is in two pieces.
                if (i == 0) {
                    portRanges.add(Integer.toString(startRange + SERVICE_LIMIT_FIREWALL * i).concat("-")
                            .concat(Integer.toString(startRange + SERVICE_LIMIT_FIREWALL * (i + 1))));
                } else {
                    portRanges.add(Integer.toString((startRange + SERVICE_LIMIT_FIREWALL * i) + 1)
                            .concat("-")
                            .concat(Integer.toString(startRange + SERVICE_LIMIT_FIREWALL * (i + 1))));
                }
            }

            if ((range % SERVICE_LIMIT_FIREWALL) != 0) {
                portRanges.add(Integer.toString(startRange + SERVICE_LIMIT_FIREWALL * numberOfRanges + 1)
                        .concat(PORT_SEPARATOR)
                        .concat(Integer.toString(endRange)));
            }
        }
        return portRanges;
    }

    /**
     * True if any port, after its service suffix is removed, contains a hyphen. An empty set gives
     * false.
     */
    public static boolean isPortRange(Set<String> ports) {
        boolean isPortRange = false;
        String formattedPort;
        for (String port : ports) {
            if (port.contains(PORT_SERVICE_SEPARATOR)) {
                formattedPort = port.split("\\[")[0].trim();
            } else {
                formattedPort = port.trim();
            }

            if (formattedPort.contains(PORT_SEPARATOR)) {
                isPortRange = true;
                break;
            } else {
                isPortRange = false;
            }
        }
        return isPortRange;
    }

    /**
     * Sorts each port into one of the caller's two sets after removing any service suffix. Ranges
     * go in as pieces from getPortRanges, and single ports are kept as trimmed strings.
     */
    public static void setPortRangesAndIndividualPorts(Set<String> ports,
                                                Set<String> portRanges,
                                                Set<String> individualPortsSet) {
        String formattedPort;
        for (String port : ports) {
            if (port.contains(PORT_SERVICE_SEPARATOR)) {
                formattedPort = port.split("\\[")[0].trim();
            } else {
                formattedPort = port.trim();
            }

            if (formattedPort.contains(PORT_SEPARATOR)) {
                String[] portsRange = formattedPort.split(PORT_SEPARATOR);
                int startRange = Integer.parseInt(portsRange[0]);
                int endRange = Integer.parseInt(portsRange[1]);
                portRanges.addAll(getPortRanges(endRange, startRange));
            } else {
                individualPortsSet.add(formattedPort);
            }
        }
    }

    /**
     * Only the first rule in the list is used, and its ports field is overwritten. After this
     * returns, the rule holds whichever single port or range piece was handled last, or its
     * original ports if it had none.
     */
    public static void createNetworkPolicyUniDirectionalForServiceOrNamespace(KubernetesRuleGenerator ruleGenerator,
                                                                       List<GeneratedRule> rules,
                                                                       List<V1NetworkPolicy> networkPolicy) {
        GeneratedRule rule = rules.get(0);

//        Set of ports from one GeneratedRule
        Set<String> ports = rule.ports;
        Set<String> individualPortsSet = new HashSet<>();
        Set<String> portRanges = new HashSet<>();

//        portRanges or individualPortsSet: Set<String> would be added in the respective Sets.
        setPortRangesAndIndividualPorts(ports, portRanges, individualPortsSet);
        // Range pieces go first, then single ports. Each call passes the rule with exactly one
        // entry in ports, so there is one createNetworkPolicy call per piece or port.
        createNetworkPolicyUniDirectionalPorts(ruleGenerator, portRanges, rule, networkPolicy);
        createNetworkPolicyUniDirectionalPorts(ruleGenerator, individualPortsSet, rule, networkPolicy);
    }

    private static void createNetworkPolicyUniDirectionalPorts(KubernetesRuleGenerator ruleGenerator,
                                                               Set<String> portsSet,
                                                               GeneratedRule rule,
                                                               List<V1NetworkPolicy> networkPolicy) {
        // A new set is made each time rather than cleared and reused, because the rule keeps a
        // reference to it while the generator runs.
        for (String port : portsSet) {
            Set<String> portSet = new HashSet<>();
            portSet.add(port);
            rule.ports = portSet;
            networkPolicy.addAll(ruleGenerator.createNetworkPolicy(rule));
        }
    }

    /**
     * For a rule with a category on one side: range pieces get one policy call per CIDR, and
     * single ports get one call each with all CIDRs. othersToCidrRangeMap is shared with the
     * generator and is rewritten along the way.
     */
    public static void createNetworkPolicyUniDirectionalForServiceOrNamespaceToOthers(KubernetesRuleGenerator ruleGenerator,
                                                                               List<GeneratedRule> rules,
                                                                               List<V1NetworkPolicy> networkPolicy,
                                                                               Map<String, Set<String>> othersToCidrRangeMap) {

        GeneratedRule rule = rules.get(0);
        String otherId = getOtherIdFromRule(rule);
//        Set of ports from one GeneratedRule
        Set<String> ports = rule.ports;
        Set<String> individualPortsSet = new HashSet<>();
        Set<String> portRanges = new HashSet<>();

//        portRanges or individualPortsSet: Set<String> would be added in the respective Sets.
        setPortRangesAndIndividualPorts(ports, portRanges, individualPortsSet);
        // Must be non-null whenever there are range pieces, because the loop below goes through
        // it.
        Set<String> otherCidrs = othersToCidrRangeMap.get(otherId);
        createNetworkPolicyUniDirectionalToOthers(ruleGenerator, portRanges, rule, networkPolicy, otherCidrs, otherId,
                othersToCidrRangeMap);
        // The range loop leaves only the last CIDR in the map. Putting the full set back lets the
        // single-port calls cover every CIDR at once.
        othersToCidrRangeMap.put(otherId, otherCidrs);
        createNetworkPolicyUniDirectionalIndividualPortsOthers(ruleGenerator, individualPortsSet, rule, networkPolicy);

    }

    private static void createNetworkPolicyUniDirectionalIndividualPortsOthers(KubernetesRuleGenerator ruleGenerator,
                                                                               Set<String> individualPortsSet,
                                                                               GeneratedRule rule,
                                                                               List<V1NetworkPolicy> networkPolicy) {

        // The map entry for the category must already hold its full CIDR set here; this method
        // does not touch it.
        for (String port : individualPortsSet) {
            Set<String> portsSet = new HashSet<>();
            portsSet.add(port);
            rule.ports = portsSet;
            networkPolicy.addAll(ruleGenerator.createNetworkPolicyforOthers(rule));
        }
    }

    /**
     * Runs through every pair of piece and CIDR. Before each call the shared map entry is narrowed
     * to that one CIDR and the rule's ports to that one piece. Two pieces and three CIDRs give six
     * calls. When it returns, the map holds only the last CIDR, so callers must restore it as the
     * method above does.
     */
    public static void createNetworkPolicyUniDirectionalToOthers(KubernetesRuleGenerator ruleGenerator,
                                                          Set<String> portRanges,
                                                          GeneratedRule rule,
                                                          List<V1NetworkPolicy> networkPolicy,
                                                          Set<String> otherCidrs, String otherId,
                                                          Map<String, Set<String>> othersToCidrRangeMap) {

        for (String portRange : portRanges) {
            //create a policy for each and every cidr in others for each port
            for (String otherCidr : otherCidrs) {
                //Update the othersCidr in map and remove all other cidr's and add this one
                othersToCidrRangeMap.remove(otherId);
                Set<String> tempCidr = new HashSet<>();
                tempCidr.add(otherCidr);
                othersToCidrRangeMap.put(otherId, tempCidr);
                Set<String> portsSet = new HashSet<>();
                portsSet.add(portRange);
                rule.ports = portsSet;
                networkPolicy.addAll(ruleGenerator.createNetworkPolicyforOthers(rule));
            }
        }
    }
}

/*
 * Builds NSX security-group artifacts, together with the IP set or security tag each group points
 * to, for every source or destination key, and files them per manager. generateArtifacts fetches
 * the runtime data and display name of every key not listed in emptyRefIds at the same time. It
 * then handles the keys in order. A key with a runtime entity gets a per-manager group whose
 * single IP set holds that entity's addresses and ranges. Any other key goes to
 * analyzeOtherEntities, once or, with universalGroups, twice. Based on the key prefix, that method
 * builds an IP set from endpoint IPs, a security tag plus VM-to-tag mapping lines, or a
 * placeholder group. createSGArtifact then records the artifacts and appends CSV-escaped export
 * lines to the shared RuleGenMessages.
 */
package com.pelvanix.programs.plan.rules;

import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.IPSET_MESSAGE;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.SECURITY_GROUP_MESSAGE;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.SECURITY_TAG_MESSAGE;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.UNIVERSAL_IPSET_MESSAGE;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.UNIVERSAL_SECURITY_GROUP_MESSAGE;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.UNIVERSAL_SECURITY_TAG_MESSAGE;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.UNIVERSAL_VM_TAG_MAPPING;
import static com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType.VM_TAG_MAPPING;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.IPSet;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroup;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTag;
import com.pelvanix.programs.plan.PlanConstants;
import com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXSecurityGroupGenerator extends AbstractEntityArtifactGenerator {
    /**
     * Keys are handled in this order, and each key yields one group per pass that runs for it.
     */
    private final List<String> srcDestList;
    /**
     * Maps a key to the managers that receive its artifacts. It is read only for non-universal
     * groups, so a key with no managers records nothing in that pass.
     */
    private final SetMultimap<String, String> srcDestManagerMap;
    /**
     * No runtime data is fetched for keys in this set, so those keys go to analyzeOtherEntities.
     */
    private final Set<String> emptyRefIds;
    private final TimeTracker tracker;
    private static final String PLACEHOLDER_GROUP_MESSAGE =
            "This is a placeholder security group, update the membership of this security group appropriately.";
    /**
     * Maps a key to its group members. A key without an entry becomes a placeholder group with no
     * members.
     */
    private final Map<String, List<GroupMembers>> membersMap;
    public static final Logger logger = LoggerFactory.getLogger(NSXSecurityGroupGenerator.class);
    /**
     * Loaded for each key from that key's own members.
     */
    private Iterable<VirtualMachineData> vms;
    /**
     * Replaced on each physical-key call, like vms.
     */
    private Iterable<EndpointIPEntity> eips;

    public NSXSecurityGroupGenerator(ResourceManager resourceManager,
                                     List<String> srcDestList,
                                     RuleGenMessages messages, long time,
                                     SetMultimap<String, String> srcDestManagerMap,
                                     Set<String> emptyRefIds,
                                     TimeTracker tracker,
                                     Map<String, List<GroupMembers>> membersMap,
                                     boolean universalGroups) {
        super(resourceManager, messages, time, tracker, universalGroups);
        this.srcDestList = srcDestList;
        this.srcDestManagerMap = srcDestManagerMap;
        this.emptyRefIds = emptyRefIds;
        this.tracker = tracker;
        this.membersMap = membersMap;
    }

    @Override
    public ListMultimap<String, Artifact> generateArtifacts() throws Exception {
        tracker.start("generate_sec_grp_artifacts");
        List<ListenableFuture<IEntity>> futures = new ArrayList<>();
        IReadSession readSession = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(), time);
        Set<ModelKey> mks = new HashSet<>();
        for (String key : srcDestList) {
            if (!emptyRefIds.contains(key)) {
                ModelKey mk = ModelKey.create(key);
                mks.add(mk);
                // Only the _runtime property is requested. Keys that have no runtime entity of
                // this kind leave that entry empty.
                ListenableFuture<IEntity> future = readSession.get(mk, PropertyName._runtime.name());
                futures.add(future);
            }
        }

        // successfulAsList puts null in place of any failed or cancelled future, so one bad fetch
        // does not fail the batch. The get() blocks until every fetch has finished.
        List<IEntity> entityList = Futures.successfulAsList(futures).get();
        Map<String, SecurityGroupRuntime> entityMkDataMap = new HashMap<>();
        // Entries are keyed by ModelKey.toString(). The lookup by raw key string below matches
        // only when that text equals the key as given. Every non-null fetched entity is cast to
        // SecurityGroupRuntime.
        entityList.stream().filter(entity -> entity != null)
                .forEach(entity -> entityMkDataMap.put(entity.getModelKey().toString(),
                (SecurityGroupRuntime) entity));

        // Names are fetched for the same key set. A key with no name falls back to its raw key
        // string when the group name is chosen below.
        List<Pair<ModelKey, String>> mkNamePairs = ConfigStoreUtils.getNamesForKeys(mks, time,
                resourceManager.getConfigStore());
        Map<String, String> mkNameMap = new HashMap<>();
        mkNamePairs.forEach(pair -> mkNameMap.put(pair.getLeft().toString(), pair.getRight()));

        ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
        srcDestList.forEach(key -> {
            SecurityGroupRuntime sgEntity = entityMkDataMap.get(key);
            String grpName = mkNameMap.get(key) == null ? key: mkNameMap.get(key);
            // This branch builds only a non-universal group, even when universalGroups is set. It
            // passes an empty tag artifact, so no tag is recorded.
            if (sgEntity != null) {
                SecurityGroup securityGroup = RuleGeneratorHelper.createSecurityGroup(grpName, false);
                StringBuilder ipSetMembers = new StringBuilder();
                Artifact ipSetArtifact = new Artifact();
                ipSetArtifact.objectType = ObjectType.IPSET;

                List<Member> members = securityGroup.getMember();
                Set<String> ipstrSet = new HashSet<>();
                sgEntity.getIps().forEach(ipAddress -> ipstrSet.add(ipAddress.getIpAddress()));
                sgEntity.getIpRanges().forEach(ipRange -> ipstrSet.add(ipRange.toString()));
                IPSet ipSet = RuleGeneratorHelper.createIPSet(grpName, ipstrSet, false);
                ipSetArtifact.name = ipSet.getName();
                ipSetArtifact.content = ipSet;
                updateIpSetMember(ipSetMembers, members, ipSet, false);

                createSGArtifact(managerArtifactsMap, key, ipSetMembers, ipSetArtifact, new Artifact(),
                        securityGroup, false);

            } else {
                // The per-manager pass runs first, then the universal pass. Both write into the
                // same multimap.
                analyzeOtherEntities(readSession, key, grpName, false, managerArtifactsMap);
                if (universalGroups)
                    analyzeOtherEntities(readSession, key, grpName, true, managerArtifactsMap);
            }
        });

        tracker.stop("generate_sec_grp_artifacts");
        return managerArtifactsMap;
    }

    private void analyzeOtherEntities(IReadSession readSession, String key, String grpName,
                                      boolean isUniversal,
                                      ListMultimap<String, Artifact> managerArtifactsMap) {
        MessageType vmMessageType = (isUniversal) ? UNIVERSAL_VM_TAG_MAPPING : VM_TAG_MAPPING;
        // VM-to-tag mapping lines go to a separate list for each pass, and each list uses its own
        // format.
        List<String> vmTagMappingList = messages.getMessageList(vmMessageType);
        String vmTagMappingFormat = vmMessageType.getMessageFormat();

        SecurityGroup securityGroup = RuleGeneratorHelper.createSecurityGroup(grpName, isUniversal);
        StringBuilder ipSetMembers = new StringBuilder();
        Artifact ipSetArtifact = new Artifact();
        ipSetArtifact.objectType = (isUniversal) ? ObjectType.UNIVERSAL_IPSET : ObjectType.IPSET;
        Artifact stArtifact = new Artifact();
        List<Member> members = securityGroup.getMember();
        // The key prefix selects the case: physical keys get an IP set, virtual keys get a
        // security tag, and any other key gets a placeholder description.
        if (membersMap.containsKey(key)) {
            List<GroupMembers> groupMembers = membersMap.get(key);
            if (key.startsWith(PlanConstants.OTHERS_PHYSICAL_RULE_NAME)) {
                // object type 541: endpoint IP entities
                Set<ModelKey> eipMKs = groupMembers.stream()
                        .filter(m -> m.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY_VALUE)
                        .flatMap(m -> m.getModelKeys().stream())
                        .map(ModelKey::create)
                        .collect(Collectors.toSet());
                Set<String> eipStrs = Sets.newHashSet();
                // If the fetch or a lookup fails, the error is only logged. The IP set is still
                // built from whatever addresses were added, which may be none.
                try {
                    eips = (Iterable) new SessionUtils(readSession).getEntities(eipMKs,
                            PropertyName._canonical.name()).get();
                    eips.forEach(eip -> eipStrs.add(eip.getIpAddress().getIpAddress()));
                } catch (Exception e) {
                    logger.error("export error -- fetching EIPs", e);
                }
                IPSet ipSet = RuleGeneratorHelper.createIPSet(grpName, eipStrs, isUniversal);
                ipSetArtifact.name = ipSet.getName();
                ipSetArtifact.content = ipSet;
                updateIpSetMember(ipSetMembers, members, ipSet, isUniversal);
            } else if (key.startsWith(PlanConstants.OTHERS_VIRTUAL_RULE_NAME)) {
                // A universal virtual group gets only a placeholder description. Both artifacts
                // stay empty, so only the group itself is recorded.
                if (isUniversal) {
                    securityGroup.setDescription(PLACEHOLDER_GROUP_MESSAGE);
                } else {
                    // object type 1: virtual machines
                    Set<ModelKey> vmMKs = groupMembers.stream()
                            .filter(m -> m.getObjectType() == ObjectType.VM_VALUE)
                            .flatMap(m -> m.getModelKeys().stream())
                            .map(ModelKey::create)
                            .collect(Collectors.toSet());
                    String securityTagName = RuleGeneratorHelper
                            .getName(grpName, ObjectType.SECURITY_TAG.name(), isUniversal);
                    try {
                        // The VMs are fetched from this key's members.
                        vms = (Iterable) new SessionUtils(readSession).getEntities(vmMKs, PropertyName._canonical.name()).get();
                        // Adds one mapping line per fetched VM: VM name, vendor ID, tag name and
                        // manager name, each CSV-escaped.
                        vms.forEach(vm -> vmTagMappingList.add(String.format(vmTagMappingFormat,
                                StringEscapeUtils.escapeCsv(vm.getName()),
                                StringEscapeUtils.escapeCsv(vm.getVendorId()),
                                StringEscapeUtils.escapeCsv(securityTagName),
                                StringEscapeUtils.escapeCsv(vm.getManager().getName()))));
                    } catch (Exception e) {
                        logger.error("export error -- fetching VMs", e);
                    }

                    // The tag and its group member are created even if the VM fetch failed. The
                    // member points at the fixed object ID "securitytag-0".
                    SecurityTag securityTag = RuleGeneratorHelper.createSecurityTag(securityTagName,
                            "securitytag-0", isUniversal);
                    Member member = new Member();
                    member.setName(securityTagName);
                    member.setObjectId("securitytag-0");
                    String type = isUniversal ? "UniversalSecurityTag" : "SecurityTag";
                    member.setObjectTypeName(type);
                    member.setType(securityTag.getType());
                    members.add(member);

                    // Only this branch fills stArtifact, so only non-universal virtual groups
                    // carry a tag artifact.
                    stArtifact.objectType = isUniversal ? ObjectType.UNIVERSAL_SECURITY_TAG :
                            ObjectType.SECURITY_TAG;
                    stArtifact.name = securityTag.getName();
                    stArtifact.content = securityTag;
                }
            } else {
                securityGroup.setDescription(PLACEHOLDER_GROUP_MESSAGE);
            }
        } else {
            securityGroup.setDescription(PLACEHOLDER_GROUP_MESSAGE);
        }
        // ipSetArtifact.content is non-null only on the physical branch, and stArtifact.content
        // only on the non-universal virtual branch. createSGArtifact uses these to decide which
        // artifacts to record.
        createSGArtifact(managerArtifactsMap, key, ipSetMembers, ipSetArtifact, stArtifact, securityGroup, isUniversal);
    }

    /**
     * Always records the group artifact. It records the IP set or tag only when that artifact has
     * content, and adds one export line for each artifact recorded.
     */
    private void createSGArtifact(ListMultimap<String, Artifact> managerArtifactsMap, String key,
                                  StringBuilder ipSetMembers, Artifact ipSetArtifact,
                                  Artifact stArtifact, SecurityGroup securityGroup, boolean isUniversal) {
        MessageType sgMessageType = (isUniversal) ? UNIVERSAL_SECURITY_GROUP_MESSAGE : SECURITY_GROUP_MESSAGE;
        MessageType stMessageType = (isUniversal) ? UNIVERSAL_SECURITY_TAG_MESSAGE : SECURITY_TAG_MESSAGE;
        MessageType ipMessageType = (isUniversal) ? UNIVERSAL_IPSET_MESSAGE : IPSET_MESSAGE;
        List<String> sgMessageList = messages.getMessageList(sgMessageType);
        String sgMessageFormat = sgMessageType.getMessageFormat();
        List<String> stMessageList = messages.getMessageList(stMessageType);
        String stMessageFormat = stMessageType.getMessageFormat();
        List<String> ipSetMessageList = messages.getMessageList(ipMessageType);
        String ipSetMessageFormat = ipMessageType.getMessageFormat();

        Artifact sgArtifact = new Artifact();
        sgArtifact.objectType = isUniversal ? ObjectType.UNIVERSAL_SECURITY_GROUP : ObjectType.SECURITY_GROUP;
        sgArtifact.name = securityGroup.getName();
        sgArtifact.content = securityGroup;

        if (!isUniversal) {
            // The same artifact instances are filed under every manager of the key.
            srcDestManagerMap.get(key).forEach(manager -> {
                // The export line names the IP set if it has a name, and otherwise the tag.
                // Placeholder groups have neither.
                String memberName = NullOrEmpty.isFalse(ipSetArtifact.name) ? ipSetArtifact.name : stArtifact.name;
                sgMessageList.add(String.format(sgMessageFormat,
                        StringEscapeUtils.escapeCsv(manager),
                        StringEscapeUtils.escapeCsv(sgArtifact.name),
                        StringEscapeUtils.escapeCsv(memberName)));

                managerArtifactsMap.put(manager, sgArtifact);
                if (ipSetArtifact.content != null) {
                    managerArtifactsMap.put(manager, ipSetArtifact);
                    ipSetMessageList.add(String.format(ipSetMessageFormat,
                            StringEscapeUtils.escapeCsv(manager),
                            StringEscapeUtils.escapeCsv(ipSetArtifact.name),
                            StringEscapeUtils.escapeCsv(ipSetMembers.toString())));

                }
                if (stArtifact.content != null) {
                    managerArtifactsMap.put(manager, stArtifact);
                    stMessageList.add(String.format(stMessageFormat,
                            StringEscapeUtils.escapeCsv(manager),
                            StringEscapeUtils.escapeCsv(stArtifact.name)));
                }
            });
        } else {
            // The universal branch runs once, under UNIVERSAL_MANAGER. That name is passed to the
            // formats without CSV escaping.
            String memberName = NullOrEmpty.isFalse(ipSetArtifact.name) ? ipSetArtifact.name : stArtifact.name;
            sgMessageList.add(String.format(sgMessageFormat,
                    RuleGeneratorHelper.UNIVERSAL_MANAGER,
                    StringEscapeUtils.escapeCsv(sgArtifact.name),
                    StringEscapeUtils.escapeCsv(memberName)));
            managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, sgArtifact);
            if (ipSetArtifact.content != null) {
                // An empty member string is replaced with "-" only in universal IP set lines.
                // Per-manager lines pass it unchanged.
                String ipMembersName = (ipSetMembers.length() == 0)?"-":ipSetMembers.toString();
                managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, ipSetArtifact);
                ipSetMessageList.add(String.format(ipSetMessageFormat,
                        RuleGeneratorHelper.UNIVERSAL_MANAGER,
                        StringEscapeUtils.escapeCsv(ipSetArtifact.name),
                        StringEscapeUtils.escapeCsv(ipMembersName)));

            }
            if (stArtifact.content != null) {
                managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, stArtifact);
                // The tag line's third field is fixed text, because universal groups do not
                // include the tag.
                stMessageList.add(String.format(stMessageFormat,
                        RuleGeneratorHelper.UNIVERSAL_MANAGER,
                        StringEscapeUtils.escapeCsv(stArtifact.name),
                        "Not Included in Universal Security Group by default."));
            }
        }
    }

    /**
     * Adds one group member that refers to the IP set by name and object ID, and appends the set's
     * value to the builder. Each group calls this at most once, so the builder holds that one
     * value.
     */
    private void updateIpSetMember(StringBuilder ipSetMembers, List<Member> members, IPSet ipSet, boolean isUniversal) {
        Member member = new Member();
        member.setName(ipSet.getName());
        member.setObjectId(ipSet.getObjectId());
        String type = isUniversal ? "UniversalIPSet" : "IPSet";
        member.setObjectTypeName(type);
        member.setType(ipSet.getType());
        members.add(member);
        ipSetMembers.append(ipSet.getValue());
    }
}

/*
 * Turns a list of group model keys into NSX security-group, security-tag and IP-set artifacts
 * keyed by manager name, and appends CSV-style rows to shared message lists. generateArtifacts
 * fetches the groups and loads endpoint IP entities for all translated member IPs in one batch.
 * Then, for each group with at least one manager, it writes VM tag mapping rows, collects IP
 * addresses and calls createArtifact once for the per-manager export. When universalGroups is set
 * it calls createArtifact a second time for the universal export. The lookup maps passed to the
 * constructor are only read, so the caller must fill them beforehand.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.IPSet;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroup;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTag;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXArkinGroupGenerator extends AbstractEntityArtifactGenerator {
    public static final Logger logger = LoggerFactory.getLogger(NSXArkinGroupGenerator.class);
    private final List<ModelKey> arkinGroupMKList;
    /**
     * Group model key to the model keys of its member VMs, looked up for each group that has
     * managers.
     */
    private final Map<String, List<ModelKey>> arkinVmMksMap;
    /**
     * VM model key to VM data; a VM key missing here is skipped and does not count as a group
     * member.
     */
    private final Map<ModelKey, VirtualMachineData> vmMkVmDatadMap;
    /**
     * Group model key to the names of the managers whose artifacts this group's output goes to.
     */
    private final SetMultimap<String, String> arkingrpManagerSetMap;
    /**
     * Vnic model key to IP address strings; these go into the group's IP set only when the group
     * spans more than one manager.
     */
    private final SetMultimap<String, String> vnicMkIpsetMap;
    /**
     * Vnic model key to the model keys of the endpoint IP entities on that vnic, used to leave out
     * IPs already reachable through a member VM.
     */
    private final SetMultimap<String, String> vnicMkIpEntMkSetMap;
    private final TimeTracker tracker;
    /**
     * Timestamp the groups are fetched at; endpoint IP entities are read at the inherited time
     * instead.
     */
    private final long arkinGroupFetchTime;

    /**
     * Object id given to every security tag built here and to the tag member placed in a
     * non-universal security group.
     */
    public static final String SECURITY_TAG_0 = "securitytag-0";

    public NSXArkinGroupGenerator(ResourceManager resourceManager, List<ModelKey> arkinGroupMKList, RuleGenMessages messages, long time,
                                  Map<String, List<ModelKey>> arkinVmMksMap, Map<ModelKey, VirtualMachineData> vmMkVmDatadMap,
                                  SetMultimap<String, String> arkingrpManagerSetMap, SetMultimap<String, String> vnicMkIpsetMap,
                                  SetMultimap<String, String> vnicMkIpEntMkSetMap, TimeTracker tracker, boolean universalGroups, long ts) {
        super(resourceManager, messages, time, tracker, universalGroups);
        this.arkinGroupMKList = arkinGroupMKList;
        this.arkinVmMksMap = arkinVmMksMap;
        this.vmMkVmDatadMap = vmMkVmDatadMap;
        this.arkingrpManagerSetMap = arkingrpManagerSetMap;
        this.vnicMkIpsetMap = vnicMkIpsetMap;
        this.vnicMkIpEntMkSetMap = vnicMkIpEntMkSetMap;
        this.tracker = tracker;
        this.arkinGroupFetchTime = ts;
    }

    /**
     * Returns manager name to artifacts, kept in insertion order per manager. A group with no
     * manager adds only a log row. A group that has managers but no VM found in vmMkVmDatadMap and
     * no resolvable IP produces no artifacts, because createArtifact emits nothing in that case.
     */
    @Override
    public ListMultimap<String, Artifact> generateArtifacts() throws Exception {
        tracker.start("generate_arkin_grp_artifacts");
        final ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();

        // Translated member IP keys of all groups are gathered first, so their endpoint entities
        // load in a single read rather than one read per group.
        Set<ModelKey> translatedIpModelkeys = new HashSet<>();

        List<ArkinGroup> arkGrpList = ArkinGroupUtils.fetchDenormObjects(resourceManager.getConfigStore(), arkinGroupMKList, arkinGroupFetchTime);
        arkGrpList.forEach(arkinGroup -> arkinGroup.getTranslatedMemberIpList().forEach(member -> translatedIpModelkeys.add(ModelKey.create(member.getModelKey()))));
        //Get all the endpoint ip entities
        IReadSession readSession = SessionFactory.getInstance().getReadSession(resourceManager.getConfigStore(), time);
        // Any requested key missing from this result gets no map entry, and the lookups further
        // down log it and skip it.
        Iterable<EndpointIPEntity> endpointIPEntities =
                (Iterable<EndpointIPEntity>) new SessionUtils(readSession).<EndpointIPEntity>getEntities(translatedIpModelkeys, BaseCoreEntity.PropertyName._canonical.name()).get();

        Map<String, EndpointIPEntity> endpointIPEntityMap = new HashMap<>();
        // Keyed by the model key's string form so it can be matched against the String model keys
        // of translated members.
        endpointIPEntities.forEach((endpointIPEntity) -> endpointIPEntityMap.put(endpointIPEntity.getModelKey().toString(), endpointIPEntity));


        // Rows are appended straight to these returned lists and never stored back, so they land
        // in the shared messages object.
        List<String> vmTagMappingList = messages.getMessageList(RuleGenMessages.MessageType.VM_TAG_MAPPING);
        String vmTagMappingFormat = RuleGenMessages.MessageType.VM_TAG_MAPPING.getMessageFormat();

        List<String> univVmTagMappingList = messages.getMessageList(RuleGenMessages.MessageType.UNIVERSAL_VM_TAG_MAPPING);
        String univVmTagMappingFormat = RuleGenMessages.MessageType.UNIVERSAL_VM_TAG_MAPPING.getMessageFormat();

        List<String> ruleGenLogMessageList = messages.getMessageList(RuleGenMessages.MessageType.MESSAGE_LOG);

        arkGrpList.forEach(arkinGroup -> {
            // SetMultimap.get gives an empty set for an unknown key, so the size check is what
            // sends manager-less groups to the log row in the else branch.
            Set<String> managerSet = arkingrpManagerSetMap.get(arkinGroup.getModelKey());
            if (managerSet != null && managerSet.size() > 0) {
                Set<String> epIpEntityMks = new HashSet<>();
                // String model keys of this group's member IPs, compared below with the keys
                // reachable through its VMs' vnics.
                arkinGroup.getTranslatedMemberIpList().forEach(member -> epIpEntityMks.add(member.getModelKey()));
                logger.info("arkin group {}, managerset {}", arkinGroup.getModelKey(), managerSet);

                // True for two or more managers, e.g. {m1, m2}; in that case the vnic IPs of
                // member VMs are also written into the IP set.
                boolean multiManager = managerSet.size() > 1;
                // Groups of object type 562 are prefixed with their parent's name
                String arkinGrpName = ModelKey.create(arkinGroup.getModelKey()).getObjectType() == ObjectType.ARKIN_TIER_VALUE
                        ? arkinGroup.getGroupDef().getParent().getName() + "-" + arkinGroup.getName() : arkinGroup.getName();

                // Tag names for the per-manager and universal exports; createArtifact builds the
                // same names again from arkinGrpName and its universal flag. For a tier group with
                // parent web and name db, both names start from web-db.
                String stName = RuleGeneratorHelper.getName(arkinGrpName, ObjectType.SECURITY_TAG.name(), false);
                String ustName = RuleGeneratorHelper.getName(arkinGrpName, ObjectType.SECURITY_TAG.name(), true);
                List<ModelKey> modelKeys = arkinVmMksMap.get(arkinGroup.getModelKey());
                // A one-element array is used because the lambda below cannot assign a captured
                // local; it is set once any VM of the group is found.
                boolean[] atleastOneMember = new boolean[]{false};
                // IP strings for the group's IP set: vnic IPs when multiManager is true, plus the
                // addresses of member IPs that are not on any member vnic.
                Set<String> ipStrSet = new HashSet<>();
                Set<String> vnicIpEntityMks = new HashSet<>();
                modelKeys.forEach(modelKey ->
                        {
                            // A VM with no data is skipped entirely: it gets no tag mapping row,
                            // adds no vnic IPs and does not set the member flag.
                            if (vmMkVmDatadMap.containsKey(modelKey)) {
                                VirtualMachineData vmData = vmMkVmDatadMap.get(modelKey);
                                // One mapping row per found VM, naming the non-universal tag and
                                // the VM's own manager, with each field CSV-escaped.
                                vmTagMappingList.add(String.format(vmTagMappingFormat, StringEscapeUtils.escapeCsv(vmData.getName()),
                                        StringEscapeUtils.escapeCsv(vmData.getVendorId()), StringEscapeUtils.escapeCsv(stName),
                                        StringEscapeUtils.escapeCsv(vmData.getManager().getName())));

                                if (universalGroups) {
                                    // The universal row names the universal tag and the universal
                                    // manager constant instead of the VM's own manager.
                                    univVmTagMappingList.add(String.format(univVmTagMappingFormat, StringEscapeUtils.escapeCsv(vmData.getName()),
                                            StringEscapeUtils.escapeCsv(vmData.getVendorId()), StringEscapeUtils.escapeCsv(ustName), RuleGeneratorHelper.UNIVERSAL_MANAGER));
                                }

                                vmData.getVnics().forEach(vnic ->
                                {
                                    String vnicMk = vnic.getModelKey().toString();
                                    if (multiManager) {
                                        // SetMultimap.get returns an empty set for an unknown
                                        // vnic, so addAll changes nothing in that case.
                                        ipStrSet.addAll(vnicMkIpsetMap.get(vnicMk));
                                    }

                                    // Collected for every vnic whatever the manager count; these
                                    // are the keys removed from the member IP keys in the
                                    // difference below.
                                    vnicIpEntityMks.addAll(vnicMkIpEntMkSetMap.get(vnicMk));
                                });
                                atleastOneMember[0] = true;
                            }
                        }
                );

                // Take difference between epIpEntities and vnicIpEntities
                // Add the remaining IpEntity ip address to the list of ipsets of NSX Security group
                Sets.difference(epIpEntityMks, vnicIpEntityMks).forEach(mk -> {
                    // Example: member IP keys {a, b, c} with only a on a member vnic leaves b and
                    // c. Each resolves to its address string, or is logged and skipped when the
                    // entity or either address level is null.
                    if (endpointIPEntityMap.get(mk) != null && endpointIPEntityMap.get(mk).getIpAddress() != null
                            && endpointIPEntityMap.get(mk).getIpAddress().getIpAddress() != null) {
                        ipStrSet.add(endpointIPEntityMap.get(mk).getIpAddress().getIpAddress());
                    } else {
                        logger.info("Could not get ip address for endpoint ip entity {}", mk);
                    }
                });

                // Per-manager export: tag, IP set and group go to every manager in the group's
                // manager set.
                createArtifact(managerSet, arkinGrpName, atleastOneMember[0], ipStrSet, false, managerArtifactsMap);

                // The universal export uses every member IP address, including those on member
                // vnics, and no vnic IP strings. Its security group gets no tag member, so the IP
                // set alone carries the membership.
                if (universalGroups) {
                    Set<String> uipStrSet = new HashSet<>();
                    epIpEntityMks.forEach(mk -> {
                        if (endpointIPEntityMap.get(mk) != null && endpointIPEntityMap.get(mk).getIpAddress() != null
                                && endpointIPEntityMap.get(mk).getIpAddress().getIpAddress() != null) {
                            uipStrSet.add(endpointIPEntityMap.get(mk).getIpAddress().getIpAddress());
                        } else {
                            logger.info("Universal Export, Could not get ip address for endpoint ip entity {}", mk);
                        }
                    });
                    createArtifact(managerSet, arkinGrpName, atleastOneMember[0], uipStrSet, true, managerArtifactsMap);
                }
            } else {
                // A group with no manager produces only this log row and no artifacts.
                ruleGenLogMessageList.add(String.format("No manager for arkin group %s", arkinGroup.getModelKey()));
            }
        });
        tracker.stop("generate_arkin_grp_artifacts");

        return managerArtifactsMap;
    }

    /**
     * Builds the tag, an optional IP set and the security group for one export and registers them
     * in managerArtifactsMap. They go under each manager in managerSet when isUniversal is false,
     * otherwise once under the universal manager. Nothing is emitted when atleastOneMember is
     * false and ipStrSet is empty. For each manager, artifacts are added in the order tag, IP set,
     * security group.
     */
    private void createArtifact(Set<String> managerSet, String arkinGrpName, boolean atleastOneMember, Set<String> ipStrSet, boolean isUniversal, ListMultimap<String, Artifact> managerArtifactsMap) {
        logger.info("Create Artifact {} {} {} {} {} {}",managerSet,arkinGrpName, atleastOneMember, ipStrSet, isUniversal, managerArtifactsMap);

        RuleGenMessages.MessageType sgMessageType = isUniversal ?
                RuleGenMessages.MessageType.UNIVERSAL_SECURITY_GROUP_MESSAGE : RuleGenMessages.MessageType.SECURITY_GROUP_MESSAGE;

        RuleGenMessages.MessageType stMessageType = isUniversal ?
                RuleGenMessages.MessageType.UNIVERSAL_SECURITY_TAG_MESSAGE : RuleGenMessages.MessageType.SECURITY_TAG_MESSAGE;

        RuleGenMessages.MessageType ipMessageType = isUniversal ?
                RuleGenMessages.MessageType.UNIVERSAL_IPSET_MESSAGE : RuleGenMessages.MessageType.IPSET_MESSAGE;

        List<String> sgMessageList = messages.getMessageList(sgMessageType);
        String sgMessageFormat = sgMessageType.getMessageFormat();

        List<String> stMessageList = messages.getMessageList(stMessageType);
        String stMessageFormat = stMessageType.getMessageFormat();

        List<String> ipSetMessageList = messages.getMessageList(ipMessageType);
        String ipSetMessageFormat = ipMessageType.getMessageFormat();

        // Same name the caller built as stName or ustName for the VM tag mapping rows, so those
        // rows and the tag artifact agree.
        String stName = RuleGeneratorHelper.getName(arkinGrpName, ObjectType.SECURITY_TAG.name(), isUniversal);

        // Comma-joined names of the group's members for the security group row; filled as members
        // are added and written out last.
        StringBuilder sgMembers = new StringBuilder();
        if (atleastOneMember || !ipStrSet.isEmpty()) {
            SecurityGroup securityGroup = RuleGeneratorHelper.createSecurityGroup(arkinGrpName, isUniversal);
            // Members are appended to this returned list directly, which fills the security group
            // in place.
            List<Member> members = securityGroup.getMember();

            Artifact sgArtifact = new Artifact();
            sgArtifact.objectType = isUniversal ? ObjectType.UNIVERSAL_SECURITY_GROUP : ObjectType.SECURITY_GROUP;
            sgArtifact.name = securityGroup.getName();
            sgArtifact.content = securityGroup;

            // The tag artifact is built in both exports, but only the non-universal group takes it
            // as a member.
            SecurityTag securityTag = RuleGeneratorHelper.createSecurityTag(stName, SECURITY_TAG_0, isUniversal);
            Artifact stArtifact = new Artifact();
            stArtifact.objectType = isUniversal ? ObjectType.UNIVERSAL_SECURITY_TAG : ObjectType.SECURITY_TAG;
            stArtifact.name = securityTag.getName();
            stArtifact.content = securityTag;

            // Non-universal: the tag becomes a group member and its name starts sgMembers; the tag
            // artifact and its row are added once per manager.
            if (!isUniversal) {
                Member member = new Member();
                member.setName(stName);
                member.setObjectId(SECURITY_TAG_0);
                String typeName = "SecurityTag";
                member.setObjectTypeName(typeName);
                member.setType(securityTag.getType());

                members.add(member);


                sgMembers.append(stArtifact.name);
                managerSet.forEach(manager -> {
                    stMessageList.add(String.format(stMessageFormat, StringEscapeUtils.escapeCsv(manager), StringEscapeUtils.escapeCsv(stArtifact.name)));
                    managerArtifactsMap.put(manager, stArtifact);
                });

            } else {
                // Universal: the tag is registered once under the universal manager and is not a
                // group member, which its row states. A separate row records the group-to-tag
                // mapping.
                stMessageList.add(String.format(stMessageFormat, RuleGeneratorHelper.UNIVERSAL_MANAGER,
                        StringEscapeUtils.escapeCsv(stArtifact.name), "Not Included in Universal Security Group by default."));

                managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, stArtifact);

                // Add Security Group Security Tag Mapping
                List<String> usgSTMapping = messages.getMessageList(RuleGenMessages.MessageType.UNIVERSAL_SG_TAG_MAPPING_MESSAGE);
                usgSTMapping.add(String.format(RuleGenMessages.MessageType.UNIVERSAL_SG_TAG_MAPPING_MESSAGE.getMessageFormat(), StringEscapeUtils.escapeCsv(sgArtifact.name),
                        StringEscapeUtils.escapeCsv(stArtifact.name)));
            }

            // No IP set is made when there are no addresses, so a non-universal group backed only
            // by VMs has the tag as its sole member.
            if (!ipStrSet.isEmpty()) {
                IPSet ipSet = RuleGeneratorHelper.createIPSet(arkinGrpName, ipStrSet, isUniversal);

                Member ipMember = new Member();
                ipMember.setName(ipSet.getName());
                ipMember.setObjectId(ipSet.getObjectId());
                String ipTypeName = isUniversal ? "UniversalIPSet" : "IPSet";
                ipMember.setObjectTypeName(ipTypeName);
                ipMember.setType(ipSet.getType());

                members.add(ipMember);

                Artifact ipSetArtifact = new Artifact();
                ipSetArtifact.objectType = isUniversal ? ObjectType.UNIVERSAL_IPSET : ObjectType.IPSET;
                ipSetArtifact.name = ipSet.getName();
                ipSetArtifact.content = ipSet;

                // A comma is added only when a name is already present: non-universal gives
                // tagName,ipSetName, while universal gives just ipSetName.
                if (sgMembers.length() != 0) {
                    sgMembers.append(",");
                }
                sgMembers.append(ipSetArtifact.name);

                if (!isUniversal) {
                    managerSet.forEach(manager -> {
                        ipSetMessageList.add(String.format(ipSetMessageFormat, StringEscapeUtils.escapeCsv(manager),
                                StringEscapeUtils.escapeCsv(ipSetArtifact.name), StringEscapeUtils.escapeCsv(ipSet.getValue())));

                        managerArtifactsMap.put(manager, ipSetArtifact);
                    });
                } else {
                    ipSetMessageList.add(String.format(ipSetMessageFormat, RuleGeneratorHelper.UNIVERSAL_MANAGER,
                            StringEscapeUtils.escapeCsv(ipSetArtifact.name), StringEscapeUtils.escapeCsv(ipSet.getValue())));

                    managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, ipSetArtifact);
                    // Add Security Group IPSet Mapping
                    List<String> usgIPSetMapping = messages.getMessageList(RuleGenMessages.MessageType.UNIVERSAL_SG_IPSET_MAPPING_MESSAGE);
                    usgIPSetMapping.add(String.format(RuleGenMessages.MessageType.UNIVERSAL_SG_IPSET_MAPPING_MESSAGE.getMessageFormat(), StringEscapeUtils.escapeCsv(sgArtifact.name),
                            StringEscapeUtils.escapeCsv(ipSetArtifact.name)));
                }
            }

            // The group row is written after the tag and IP set so sgMembers is complete. A
            // universal group whose VMs had no resolvable IPs still gets a row, with an empty
            // member list.
            if (!isUniversal) {
                managerSet.forEach(manager -> {
                    sgMessageList.add(String.format(sgMessageFormat, StringEscapeUtils.escapeCsv(manager),
                            StringEscapeUtils.escapeCsv(sgArtifact.name), StringEscapeUtils.escapeCsv(sgMembers.toString())));
                    managerArtifactsMap.put(manager, sgArtifact);
                });
            } else {
                sgMessageList.add(String.format(sgMessageFormat, RuleGeneratorHelper.UNIVERSAL_MANAGER,
                        StringEscapeUtils.escapeCsv(sgArtifact.name), StringEscapeUtils.escapeCsv(sgMembers.toString())));
                managerArtifactsMap.put(RuleGeneratorHelper.UNIVERSAL_MANAGER, sgArtifact);
            }
        }
    }
}

/*
 * Builds or refreshes a discovered application group and its tier groups from a ServiceNow
 * application and a map of computed tier names to member keys, then writes the result to the
 * config store. createOrModifyDiscoveredApplication is the entry point: it applies the tier and
 * member limits, fills the application builder and hands off to processComputedTiers.
 * processComputedTiers matches each stored tier to a computed one through
 * createOrModifyDiscoveredTier and tags every tier CHANGE, NO_CHANGE or DELETE. Tier members come
 * from VM keys (optionally re-found by name through a search), the IPs on those VMs' NICs, and
 * endpoint IP keys, and they roll up into the application's translated members. Curation info is
 * recomputed under a lock before any write, and the application itself is stored only when the
 * differ reports a change.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.pelvanix.common.ArkinEntityException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.IPolicyManager.NAMESPACE;
import com.pelvanix.common.utils.IPolicyManager.PROPERTY;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.DiscoveryInfo;
import com.pelvanix.model.denormalized.DiscoverySource;
import com.pelvanix.model.denormalized.GroupType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.programs.cmdb.servicenow.utils.DiscoveredApplicationUtils;
import com.pelvanix.programs.denorm.utils.ArkinGroupDiffer;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;
import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._denorm;
import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._name;
import static com.pelvanix.model.denormalized.DiscoverySource.Type.SERVICE_NOW;
import static com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils.getApplicationGuid;
import static com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils.getTierGuid;

public class ServiceNowApplicationCreationProgram {
    public static final String SNOW_VM = "SNOW_VM";
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private ISession session;
    private SessionUtils sessionUtils;
    private int customerId;
    private ServiceNowManager managerEntity;
    private ServiceNowEntity snowApplication;
    private Layer3DomainUtils layer3DomainUtils;
    private ArkinGroupDiffer arkinGroupDiffer;
    private CMDBGraphConfiguration graphConfiguration;
    private IPolicyManager policyManager;
    private DataModel dataModel;
    private SearchUtils searchUtils;
    private List<ObjectType> genericVmTypes;
    /**
     * Read once from the ServiceNow system policy in the constructor, defaulting to 150 tiers and
     * 10000 members; both limits apply to a single application.
     */
    final int maxTiersPerApp;
    final int maxMembersPerApp;

    /**
     * Outcome tag per tier: CHANGE tiers are written, DELETE tiers are removed, and NO_CHANGE
     * tiers are kept in the application but not rewritten.
     */
    enum status {CHANGE, NO_CHANGE, DELETE};

    /**
     * The snowApplication given here supplies the name, vendor id and manager used for every key,
     * search tag and discovery info this instance builds, including in later calls.
     */
    public ServiceNowApplicationCreationProgram(ServiceNowEntity snowApplication, ServiceNowManager managerEntity,
                                                ISession session, CMDBGraphConfiguration graphConfiguration, IPolicyManager policyManager) {
        this.customerId = snowApplication.getModelKey().getCustomerId();
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.snowApplication = snowApplication;
        this.managerEntity = managerEntity;
        this.graphConfiguration = graphConfiguration;
        this.policyManager = policyManager;
        DomainUniqueIdService domainUniqueIdService = DomainUniqueIdService.getInstance(session.getConfigStore());
        layer3DomainUtils = new Layer3DomainUtils(customerId, this.session, domainUniqueIdService);
        arkinGroupDiffer = new ArkinGroupDiffer();
        maxTiersPerApp = policyManager.getSystemValue(snowApplication.getModelKey().getCustomerId(), NAMESPACE.SERVICE_NOW_POLICY.value,
                PROPERTY.SERVICE_NOW_MAX_TIERS_PER_APP.value, 150L).intValue();
        maxMembersPerApp = policyManager.getSystemValue(snowApplication.getModelKey().getCustomerId(), NAMESPACE.SERVICE_NOW_POLICY.value,
                PROPERTY.SERVICE_NOW_MAX_MEMBERS_PER_APP.value, 10000L).intValue();
        // If data model or search setup fails, dataModel and searchUtils stay unset and
        // genericVmTypes becomes empty, so no candidate key then matches a generic VM type when
        // members are resolved.
        try {
            dataModel = DataModelFactory.createFromResources();
            genericVmTypes = dataModel.expandTypes(ObjectType.GENERIC_VM);
            ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(session.getConfigStore());
            Schema schema = AnnotationSchemaFactory.getSchema();
            searchUtils = new SearchUtils(dataModel, schema, session.getConfigStore(), null, esClient,
                    false, true);
        } catch (Exception e) {
            logger.error("Error while creating data model for ServiceNowApplicationCreationProgram", e);
            genericVmTypes = new ArrayList<>();
        }
    }

    /**
     * Returns the application only when it is written; returns null for empty tiers, too many
     * tiers or members, all tiers dropped, or no change. Throws ArkinEntityException when the
     * curation lock cannot be taken.
     */
    public ArkinGroup createOrModifyDiscoveredApplication(ArkinGroup existingDiscoveredApp, ServiceNowEntity snowApplication,
                                                          ImmutableMap<String, Set<ModelKey>> computedTiers) throws Exception {
        String existingAppModelKey = existingDiscoveredApp == null ? null : existingDiscoveredApp.getModelKey();
        AppUpdateUtils appUpdateUtils = new AppUpdateUtils(session.getConfigStore(), searchUtils, dataModel);
        // With no computed tiers, curation is recomputed from the stored tiers to nothing, and
        // then the stored application and all its sub groups are deleted.
        if(computedTiers.size() == 0) {
            if (!appUpdateUtils.computeCurationInfos(existingDiscoveredApp, null,
                    existingDiscoveredApp == null ? ImmutableMap.of() : getTiers(existingDiscoveredApp), ImmutableMap.of()))
                throw new ArkinEntityException("Could not get lock to update curation info", ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS);
            logger.warn("Not creating application for {} - {} as tier list is empty. Deleting existing application : {}", snowApplication.getModelKey(), snowApplication.getName(), existingAppModelKey);
            deleteEntireApplication(existingDiscoveredApp);
            return null;
        }
        // Over the limit the stored application is left as it is and nothing is written; with the
        // default of 150, a map of 151 tier names stops here.
        if(computedTiers.size() > maxTiersPerApp) {
            logger.warn("Not creating application for {} - {} as number of computed tiers {} exceeds system limit of {}. Existing application : {}", snowApplication.getModelKey(), snowApplication.getName(), computedTiers.size(), maxTiersPerApp,existingAppModelKey);
            return null;
        }
        // Both maps are keyed by tier model key: the first holds tiers read from the store, the
        // second the newly computed ones, and together they drive the curation update.
        Map<String, ArkinGroup> storedDiscoveredTiers = new HashMap<>();
        Map<String , ArkinGroup> newDiscoveredTiers = new HashMap<>();
        ArkinGroup.Builder applicationBuilder = ArkinGroup.newBuilder();
        // fillGroupData must run before processComputedTiers, because each tier's parent reference
        // reads the model key set on this builder.
        fillGroupData(existingDiscoveredApp, snowApplication.getName(), GroupType.APPLICATION, applicationBuilder);
        Map<ArkinGroup, status> tiers = processComputedTiers(applicationBuilder, existingDiscoveredApp , computedTiers, storedDiscoveredTiers, newDiscoveredTiers);
        ArkinGroup computedApplication = applicationBuilder.build();
        // Uses the larger of the IP and VM counts, so 8000 VMs with 12000 IPs exceeds 10000; this
        // check runs before any write, so nothing is stored or deleted.
        if(Math.max(applicationBuilder.getTranslatedMemberIpCount(), applicationBuilder.getTranslatedVirtualMembersCount()) > maxMembersPerApp) {
            logger.warn("Not storing application {} - {} as number of members {} exceeds limit {}", computedApplication.getModelKey(), computedApplication.getName(),
                    computedApplication.getTranslatedMemberIpCount(), maxMembersPerApp);
            return null;
        }
        // With no tier kept (only DELETE entries, or none), the whole application is deleted.
        if(!tiers.containsValue(status.CHANGE) && !tiers.containsValue(status.NO_CHANGE)) {
            // Curation is recomputed with no new application and no new tiers before the deletion.
            if(!appUpdateUtils.computeCurationInfos(existingDiscoveredApp, null, storedDiscoveredTiers, ImmutableMap.of())) {
                throw new ArkinEntityException("Could not get lock to update curation info", ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS);
            }
            logger.warn("Not storing application {} - {} as tiers are 0. Deleting existing application : {}", computedApplication.getModelKey(),
                    applicationBuilder.getName(), existingAppModelKey);
            deleteEntireApplication(existingDiscoveredApp);
            return null;
        }
        // Lock failure throws before any tier or application write, so a failed call leaves the
        // store untouched.
        if(!appUpdateUtils.computeCurationInfos(existingDiscoveredApp, computedApplication, storedDiscoveredTiers, newDiscoveredTiers)) {
            throw new ArkinEntityException("Could not get lock to update curation info", ErrorCodes.ArkinEntityErrorCode.CONCURRENT_ACCESS);
        }
        // NO_CHANGE entries are skipped because their stored copy already matches the computed
        // one.
        for(Map.Entry<ArkinGroup, status> entry : tiers.entrySet()) {
            if(entry.getValue() == status.CHANGE) {
                ConfigStoreUtils.storeDenormObject(session.getConfigStore(), ModelKey.create(entry.getKey().getModelKey()),
                        entry.getKey(), _denorm.name(), Clock.instance().getCurrentTimeMillis(), true);
            } else if(entry.getValue() == status.DELETE) {
                ConfigStoreUtils.delete(customerId, session.getConfigStore(), ModelKey.create(entry.getKey().getModelKey()), _denorm.name(),
                        Clock.instance().getCurrentTimeMillis(), true);
            }
        }
        // Tier writes above happen even when this returns null, so an unchanged application can
        // still have had its tiers updated.
        if(hasComputedArkinGroupChanged(existingDiscoveredApp, computedApplication)) {
            logger.info("Storing application {}, {} ", computedApplication.getModelKey(), computedApplication.getName());
            ConfigStoreUtils.storeDenormObject(session.getConfigStore(), ModelKey.create(computedApplication.getModelKey()),
                    computedApplication, _denorm.name(), Clock.instance().getCurrentTimeMillis(), true);
            return computedApplication;
        } else {
            logger.info("Not storing application {} - {} as app is not changed.", computedApplication.getModelKey(),
                    computedApplication.getName());
            return null;
        }
    }

    /**
     * Mutates the application builder (search tag, sub groups and rolled-up members) and fills
     * both maps passed in. The returned map holds every tier with its outcome tag. Stored sub
     * groups that are not tiers are recorded in storedDiscoveredTiers but do not reappear in the
     * rebuilt group definition.
     */
    private Map<ArkinGroup, status> processComputedTiers(ArkinGroup.Builder arkinGroupBuilder, ArkinGroup existingSuggestedApp,
                                                         ImmutableMap<String, Set<ModelKey>> computedTiers, Map<String, ArkinGroup> storedDiscoveredTiers,
                                                         Map<String, ArkinGroup> newDiscoveredTiers) throws Exception {
        ArkinGroupDef.Builder groupDefBuilder = ArkinGroupDef.newBuilder();
        // A mutable copy: names matched to a stored tier are removed, so the later loop only
        // creates tiers for names with no stored counterpart.
        Set<String> computedTierNames = new HashSet<>(computedTiers.keySet());
        // Sets collapse members shared by several tiers into one application-level entry.
        Set<ReferenceDO> appVmMembers = new HashSet<>();
        Set<ReferenceDO> appIpMembers = new HashSet<>();
        Map<ArkinGroup, status> tiers = new HashMap<>();

        if (existingSuggestedApp != null) {
            List<ReferenceDO> subGroups = existingSuggestedApp.getGroupDef().getSubGroupList();
            for (ReferenceDO subGroupRef : subGroups) {
                // Blocking read of each stored sub group by the key in its reference.
                ArkinGroup subGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(session.getConfigStore(),
                        ModelKey.create(subGroupRef.getModelKey()), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
                storedDiscoveredTiers.put(subGroupRef.getModelKey(), subGroup);
                if (subGroup.getGroupType().getNumber() == GroupType.TIER.getNumber()) {
                    if (computedTierNames.contains(subGroup.getName())) {
                        Set<ModelKey> computedTierCandidates = computedTiers.get(subGroup.getName());
                        Pair<ArkinGroup, status> tier = createOrModifyDiscoveredTier(subGroup, subGroup.getName(), computedTierCandidates,
                                arkinGroupBuilder.getModelKey());
                        storeMemberInfoForApp(tier, groupDefBuilder, tiers, appVmMembers, appIpMembers);
                        computedTierNames.remove(subGroup.getName());
                        if(tier != null)
                            newDiscoveredTiers.put(subGroupRef.getModelKey(), tier.getLeft());
                    } else {
                        logger.info("Deleting tier {}-{} with parent : {} as existing tier is not present in computed tier list",
                                subGroup.getModelKey(), subGroup.getName(), arkinGroupBuilder.getModelKey());
                        // A stored tier whose name is absent from the computed names is marked
                        // DELETE and is not added to the new group definition.
                        tiers.put(subGroup, status.DELETE);
                    }
                }
            }
        }
        // The tag comes from the constructor's application, not from the snowApplication parameter
        // of the caller.
        arkinGroupBuilder.addSearchTags(snowApplication.getName());

        // New tiers get a key derived from the manager guid, vendor id and tier name in
        // fillGroupData.
        for (String tierName : computedTierNames) {
            Pair<ArkinGroup, status> tier = createOrModifyDiscoveredTier(null, tierName, computedTiers.get(tierName),
                    arkinGroupBuilder.getModelKey());
            if(tier != null)
                newDiscoveredTiers.put(tier.getLeft().getModelKey(), tier.getLeft());
            storeMemberInfoForApp(tier, groupDefBuilder, tiers, appVmMembers, appIpMembers);
        }
        arkinGroupBuilder.addAllTranslatedVirtualMembers(appVmMembers);
        arkinGroupBuilder.addAllTranslatedMemberIp(appIpMembers);
        arkinGroupBuilder.setGroupDef(groupDefBuilder.build());
        return tiers;
    }

    /**
     * Reads every stored sub group, with no check on group type, keyed by its model key; a null
     * application gives an empty map. Only used to feed curation on the empty-tiers path.
     */
    private Map<String, ArkinGroup> getTiers(ArkinGroup existingSuggestedApp) throws ExecutionException, InterruptedException {
        Map<String, ArkinGroup> tiers = new HashMap<>();
        if (existingSuggestedApp != null) {
            List<ReferenceDO> subGroups = existingSuggestedApp.getGroupDef().getSubGroupList();
            for (ReferenceDO subGroupRef : subGroups) {
                ArkinGroup subGroup = (ArkinGroup) ConfigStoreUtils.retrieveDenormObjectAsync(session.getConfigStore(),
                        ModelKey.create(subGroupRef.getModelKey()), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
                tiers.put(subGroupRef.getModelKey(), subGroup);
            }
        }
        return tiers;
    }


    /**
     * Kept tiers (CHANGE or NO_CHANGE) become sub groups of the application and contribute their
     * VM and IP members. DELETE tiers are only recorded so they can be removed, and a null tier is
     * ignored.
     */
    private void storeMemberInfoForApp(Pair<ArkinGroup, status> tier, ArkinGroupDef.Builder groupDefBuilder, Map<ArkinGroup, status> tiers,
                                       Set<ReferenceDO> appVmMembers, Set<ReferenceDO> appIpMembers) {
        if(tier != null && tier.getRight() != status.DELETE) {
            groupDefBuilder.addSubGroup(Reference.toReferenceDO(tier.getLeft().getModelKey(), tier.getLeft().getName()));
            appVmMembers.addAll(tier.getLeft().getTranslatedVirtualMembersList());
            appIpMembers.addAll(tier.getLeft().getTranslatedMemberIpList());
            tiers.put(tier.getLeft(), tier.getRight());
        } else if(tier != null) {
            tiers.put(tier.getLeft(), tier.getRight());
        }
    }


    /**
     * Returns CHANGE or NO_CHANGE for a non-empty tier. An empty tier yields DELETE when a stored
     * tier exists, or null when there is none to remove.
     */
    private Pair<ArkinGroup, status> createOrModifyDiscoveredTier(ArkinGroup existingTier, String tierName, Set<ModelKey> computedCandidates,
                                                                  String parentModelKey) throws Exception {
        ArkinGroup.Builder tierBuilder = ArkinGroup.newBuilder();
        ArkinGroupDef.Builder groupDefBuilder = ArkinGroupDef.newBuilder();
        tierBuilder.addSearchTags(tierName);
        fillGroupData(existingTier, tierName, GroupType.TIER, tierBuilder);
        groupDefBuilder.setParent(Reference.toReferenceDO(parentModelKey, snowApplication.getName()));
        // VM candidates are handled before endpoint IP candidates; both add to the same group
        // definition and builder.
        setVMSearchCriteria(computedCandidates, groupDefBuilder, tierBuilder);
        setIpEntitySearchCriteria(computedCandidates, groupDefBuilder, tierBuilder);

        tierBuilder.setGroupDef(groupDefBuilder.build());
        ArkinGroup newTier = tierBuilder.build();
        // A tier counts as empty when it has neither criteria nor direct members; IPs taken from
        // VM NICs are only translated members, so they alone do not keep a tier.
        if(newTier.getGroupDef().getCriteriaCount() == 0 && newTier.getGroupDef().getDirectMemberCount() == 0 ) {
            String existingTierModelKey = existingTier == null ? null : existingTier.getModelKey();
            logger.warn("Not storing tier {}-{} with parent : {} as criteria & direct member is 0. Deleting tier : {}",
                    newTier.getModelKey(), newTier.getName(), parentModelKey, existingTierModelKey);
            if(existingTier != null) return Pair.of(newTier, status.DELETE);
            return null;
        }
        if(hasComputedArkinGroupChanged(existingTier, newTier)) {
            return Pair.of(newTier, status.CHANGE);
        }
        return Pair.of(newTier, status.NO_CHANGE);
    }


    private void setVMSearchCriteria(Set<ModelKey> computedCandidates, ArkinGroupDef.Builder groupDefBuilder, ArkinGroup.Builder tierBuilder) throws Exception {
        // Every key that is not an endpoint IP entity is treated as a VM candidate here.
        Set<ModelKey> tierVmMembers = computedCandidates.stream().filter(candidate -> candidate.getObjectType() != ObjectType.ENDPOINT_IP_ENTITY.getNumber()).collect(Collectors.toSet());
        if (NullOrEmpty.isFalse(tierVmMembers)) {
            // Non-generic-VM keys are swapped for VM keys found by name. For example, {vmA, snowX}
            // with snowX named "web1" becomes {vmA} plus whatever VMs the search returns for
            // "web1".
            if(graphConfiguration.getNameBasedSearchForVm()) {
                Set<ModelKey> snowVMs = tierVmMembers.stream().filter(vm -> !genericVmTypes.contains(ObjectType.forNumber(vm.getObjectType()))).collect(Collectors.toSet());
                Set<ModelKey> vmKeys = getVmsFromName(snowVMs);
                tierVmMembers.removeAll(snowVMs);
                tierVmMembers.addAll(vmKeys);
            }
            // Only generic VM types are resolved there; any other key left in the set is skipped.
            Map<String, Set<ReferenceDO>> vmMemberInfo = getMemberInfoForVMSearchCriteria(tierVmMembers, session, layer3DomainUtils);
            if (vmMemberInfo.containsKey(ObjectType.GENERIC_VM.name()) && vmMemberInfo.get(ObjectType.GENERIC_VM.name()).size() > 0) {
                //Note: We are not handling if vms are deleted or removed in the ui after application being created.
                groupDefBuilder.addAllDirectMember(vmMemberInfo.get(ObjectType.GENERIC_VM.name()));
                tierBuilder.addAllTranslatedVirtualMembers(vmMemberInfo.get(ObjectType.GENERIC_VM.name()));
            }
            // NIC IPs of the VMs become translated members only, never direct members.
            if(vmMemberInfo.containsKey(ObjectType.ENDPOINT_IP_ENTITY.name()) && vmMemberInfo.get(ObjectType.ENDPOINT_IP_ENTITY.name()).size() > 0) {
                tierBuilder.addAllTranslatedMemberIp(vmMemberInfo.get(ObjectType.ENDPOINT_IP_ENTITY.name()));
            }
        }
    }

    /**
     * Endpoint IP keys become both direct and translated members; keys whose entity is missing are
     * dropped in getIpMemberInfo.
     */
    private void setIpEntitySearchCriteria(Set<ModelKey> computedCandidates, ArkinGroupDef.Builder groupDefBuilder, ArkinGroup.Builder tierBuilder) throws Exception {
        Set<ModelKey> tierIpMembers = computedCandidates.stream().filter(candidate -> candidate.getObjectType() == ObjectType.ENDPOINT_IP_ENTITY.getNumber()).collect(Collectors.toSet());
        if(NullOrEmpty.isFalse(tierIpMembers)) {
            Set<ReferenceDO> ipRefDos = getIpMemberInfo(tierIpMembers);
            if(NullOrEmpty.isFalse(ipRefDos) && NullOrEmpty.isFalse(ipRefDos)) {
                groupDefBuilder.addAllDirectMember(ipRefDos);
                tierBuilder.addAllTranslatedMemberIp(ipRefDos);
            }
        }
    }

    /**
     * The source is typed SERVICE_NOW and points at the application's manager; the source group is
     * the group's own key and name.
     */
    private DiscoveryInfo getServiceNowDiscoveryInfo(ModelKey groupMk, String name) {
        return DiscoveryInfo.newBuilder().setSource(DiscoverySource.newBuilder().setType(SERVICE_NOW).setSource(snowApplication.getManager().toReferenceDO()).build())
                .setSourceGroup(Reference.toReferenceDO(groupMk.getKey(), name)).build();
    }

    /**
     * A new group gets a key from the manager guid and vendor id (plus the tier name for a tier)
     * and a fresh discovery info. An existing group keeps its key, type and discovery infos, and
     * only its name and info are refreshed.
     */
    private void fillGroupData(ArkinGroup existingGroup, String name, GroupType groupType, ArkinGroup.Builder arkinGroupBuilder) {
        if(existingGroup == null) {
            String guid = (groupType == GroupType.APPLICATION) ? getApplicationGuid(managerEntity.getObjectGuid(), snowApplication.getVendorId())
                    : getTierGuid(managerEntity.getObjectGuid(), snowApplication.getVendorId(), name);
            ObjectType oType = (groupType == GroupType.APPLICATION) ? ObjectType.DISCOVERED_APPLICATION : ObjectType.DISCOVERED_TIER;
            ModelKey modelKey = sessionUtils.getOrCreateModelKey(customerId, guid, oType);
            arkinGroupBuilder.setModelKey(modelKey.toString());
            arkinGroupBuilder.setName(name);
            arkinGroupBuilder.setGroupType(groupType);
            arkinGroupBuilder.setInfo(DiscoveredApplicationUtils.createInfo(null, name));
            arkinGroupBuilder.addDiscoveryInfo(getServiceNowDiscoveryInfo(modelKey, name));
        } else {
            arkinGroupBuilder.setModelKey(existingGroup.getModelKey());
            arkinGroupBuilder.setName(name);
            arkinGroupBuilder.setGroupType(existingGroup.getGroupType());
            arkinGroupBuilder.setInfo(DiscoveredApplicationUtils.createInfo(existingGroup.getInfo(), name));
            arkinGroupBuilder.addAllDiscoveryInfo(existingGroup.getDiscoveryInfoList());
        }
    }

    /**
     * Joins the escaped values with "','" and wraps them in quotes, so [a, b'c] becomes
     * 'a','b\'c'.
     */
    private String getCommaSeparatedQuotedValues(Collection<String> values) {
        return values.stream().map(this::escapeQuotedValue).collect(Collectors.joining("','", "'","'"));
    }

    /**
     * Backslashes are escaped first so the backslash added before a quote is not doubled; a\'b
     * becomes a\\\'b.
     */
    private String escapeQuotedValue(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Uses the session and domain helper passed in, but genericVmTypes from this instance. The
     * result always has exactly two keys, GENERIC_VM and ENDPOINT_IP_ENTITY, whose sets may be
     * empty.
     */
    public Map<String, Set<ReferenceDO>> getMemberInfoForVMSearchCriteria(Set<ModelKey> vmCandidates, ISession session, Layer3DomainUtils layer3DomainUtils) throws Exception {
        Set<ReferenceDO> niVmList = new HashSet<>();
        Set<ReferenceDO> ipList = new HashSet<>();
        SessionUtils sessionUtils = new SessionUtils(session);
        for(ModelKey vmModelKey : vmCandidates) {
            if(genericVmTypes.contains(ObjectType.valueOf(vmModelKey.getObjectType()))) {
                VirtualMachineData vm = (VirtualMachineData) session.get(vmModelKey, _canonical.name()).get();
                // A missing VM is logged and skipped, so it adds neither a VM nor an IP member.
                if (vm == null) {
                    logger.error("Could not find referred VM {}", vmModelKey);
                    continue;
                }
                niVmList.add(Reference.toReferenceDO(vmModelKey.toString(), vm.getName()));
                Set<Reference> vnicRefs = vm.getVnics();
                for (Reference vnic : vnicRefs) {
                    ModelKey nicMk = vnic.getModelKey();
                    NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(vnic.getModelKey(), _canonical.name()).get();
                    // NICs that cannot be read or have no IP addresses are skipped.
                    if(nic == null || NullOrEmpty.isTrue(nic.getIpAddresses())) continue;
                    // The NIC's IP domain forms part of the endpoint entity guid, so the same
                    // address in two domains resolves to two different entities.
                    ModelKey ipDomain = layer3DomainUtils.getIpDomainForNic(nicMk);

                    for (IpAddress ip : CommonUtils.removeNulls(nic.getIpAddresses())) {
                        if (NullOrEmpty.isTrue(ip.getIpAddress())) {
                            continue;
                        }
                        String eipGuid = GuidUtils.getIPEntityGuid(ip, ipDomain.getObjectId());
                        EndpointIPEntity eip = (EndpointIPEntity) sessionUtils.get(vmModelKey.getCustomerId(), eipGuid, ObjectType.ENDPOINT_IP_ENTITY, _canonical.name()).get();
                        // An IP without a stored endpoint entity contributes nothing.
                        if(eip != null) ipList.add(Reference.toReferenceDO(eip.getModelKey().toString(), eip.getName()));
                    }
                }
            }
        }
        Map<String, Set<ReferenceDO>> infos = new HashMap<>();
        infos.put(ObjectType.GENERIC_VM.name(), niVmList);
        infos.put(ObjectType.ENDPOINT_IP_ENTITY.name(), ipList);
        return infos;
    }

    /**
     * Reads each key's name, searches VMs by that name list, and returns the keys of every match.
     * Keys with no name are dropped, and an empty input returns an empty set without searching.
     */
    private Set<ModelKey> getVmsFromName(Set<ModelKey> snowVMs) throws Exception {
        Set<ModelKey> vmKeys = new HashSet<>();
        if(snowVMs.isEmpty()) {
            return vmKeys;
        }
        Set<String> vmNames = new HashSet<>();
        for(ModelKey key : snowVMs) {
            String name = (String)session.retrieve(key, _name.name()).get();
            if(name != null) {
                vmNames.add(name);
            }
        }
        if(!vmNames.isEmpty()) {
            String quotedVmNames = getCommaSeparatedQuotedValues(vmNames);
            String query = String.format("vm where name in (%s)", quotedVmNames);
            logger.info("Retrieving vms based on names queryc: {}", query);
            List<String> projections = ImmutableList.of("name");
            Set<String> foundVmNames = new HashSet<>();
            SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query,
                    Sets.newHashSet("name"), QueryContext.createFilterOnlyContext(DateTimeZone.UTC)).get();
            logger.info("queryResult size : {}", queryResult.docIds.size());
            // Returning true continues the iteration; values[0] holds the projected name field of
            // the matched document.
            queryResult.getDocIds().docIdFieldsIter(projections, (index, cid, objectType, objectId, timestamp, vmName, values) -> {
                ModelKey mk = new ModelKey(cid, objectType, objectId, false);
                vmKeys.add(mk);
                foundVmNames.add(String.valueOf(values[0].iterator().next()));
                return true;
            });
            // What remains are names with no matching VM; the log line is written even when none
            // remain.
            vmNames.removeAll(foundVmNames);
            logger.info("Could not find VM for names : {}", vmNames);
        }
        return vmKeys;
    }

    /**
     * Resolves each endpoint IP key to a reference; keys with no stored entity are logged and
     * skipped.
     */
    public Set<ReferenceDO> getIpMemberInfo(Set<ModelKey> ipMembers) throws ExecutionException, InterruptedException {
        Set<ReferenceDO> ipAddressRefs = new HashSet<>();
        for(ModelKey mk : ipMembers) {
            EndpointIPEntity eip = (EndpointIPEntity) session.get(mk, _canonical.name()).get();
            if(eip != null) {
                ipAddressRefs.add(Reference.toReferenceDO(eip.getModelKey().toString(), eip.getName()));
            } else {
                logger.warn("Referred EndpointIpEntity is not present for Physical IP: {}, hence ignoring", mk);
            }
        }
        return ipAddressRefs;
    }

    private boolean hasComputedArkinGroupChanged(ArkinGroup existingGroup, ArkinGroup computedGroup) {
        // A null stored group counts as changed, so a newly built group is always stored.
        return existingGroup == null || arkinGroupDiffer.diff(existingGroup, computedGroup).size() > 0;
    }

    /**
     * Deletes every sub group referenced by the application, whatever its type, and then the
     * application itself; null does nothing.
     */
    private void deleteEntireApplication(ArkinGroup existingDiscoveredApp) {
        if (existingDiscoveredApp != null) {
            for (ReferenceDO referenceDO : existingDiscoveredApp.getGroupDef().getSubGroupList()) {
                logger.info("Deleting tier : " + referenceDO.getModelKey());
                ConfigStoreUtils.delete(customerId, session.getConfigStore(), ModelKey.create(referenceDO.getModelKey()), _denorm.name(),
                        Clock.instance().getCurrentTimeMillis(), true);
            }
            logger.info("Deleting application : " + existingDiscoveredApp.getModelKey());
            ConfigStoreUtils.delete(customerId, session.getConfigStore(), ModelKey.create(existingDiscoveredApp.getModelKey()), _denorm.name(),
                    Clock.instance().getCurrentTimeMillis(), true);
        }
    }
}

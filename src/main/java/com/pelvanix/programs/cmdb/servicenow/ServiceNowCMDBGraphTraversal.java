/*
 * Works out the application tiers for a ServiceNow application by walking its CMDB relation graph
 * with the base traversal and then rewriting the result. During the walk, matched association
 * rules record, per (ModelKey, CI class) pair, which entity it belongs to, and non-ignored
 * entities are collected into a candidate tier map keyed by CI class. After the walk, each
 * recorded chain is followed to its end to find the managing workload of every entity. Each tier
 * member's manager is then resolved to referred VMs, AWS instances, endpoint IPs or itself. These
 * entities fill tiers named after the application, and change SDMs are queued for publishing.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.CMDBCIGroup;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.CMDBGraphRule;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.cmdb.BaseCMDBGraphTraversal;
import com.pelvanix.programs.cmdb.CMDBEntityAssociationContext;
import com.pelvanix.programs.cmdb.CMDBGraphTraversalResult;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The association context for this traversal maps a (ModelKey, CI class) pair to the pair it was
 * associated to; a pair that maps to itself marks the end of a chain.
 */
public class ServiceNowCMDBGraphTraversal extends
        BaseCMDBGraphTraversal<ServiceNowEntity, Map<Pair<ModelKey, String>, Pair<ModelKey, String>>> {

    /**
     * CI classes from the application, workload and ignored-tier groups; entities of these classes
     * are never put in the candidate tier map.
     */
    private Set<String> ignoredTierCiClasses = new HashSet<>();

    private static String CANONICAL_PROPERTY = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Removed by getTierName from CI class names to shorten tier names.
     */
    private static String SNOW_CI_PREFIX = "cmdb_ci_";

    /**
     * Keyed by the value of ServiceNowProgramUtils.getVcCacheKey for a customer and vCenter
     * instance UUID; an absent Optional means no vCenter id is known, and the VM lookup is
     * skipped.
     */
    private final LoadingCache<String, Optional<String>> vcUuidCache;

    private EntityAssociationService entityAssocSvc;

    /**
     * CI classes from the applicationClasses group only; entities of these classes get no app
     * change SDM.
     */
    private Set<String> applicationCiClasses = new HashSet<>();

    /**
     * Every object type that GENERIC_VM expands to in the data model; a referred ModelKey counts
     * as a VM only if its type is in this list.
     */
    private List<ObjectType> genericVmTypes;


    /**
     * setCiClasses runs first so the ignored and application class sets are filled before any
     * traversal uses them.
     */
    public ServiceNowCMDBGraphTraversal(ISession session, CMDBGraphConfiguration graphConfiguration, int maxStackLength,
            LoadingCache<String, Optional<String>> vcUuidCache) {
        super(session, graphConfiguration, maxStackLength);
        setCiClasses(graphConfiguration);
        this.vcUuidCache = vcUuidCache;
        entityAssocSvc = new EntityAssociationService(this.session);
        // If the data model cannot be built, the list is left empty, so no referred entity is ever
        // treated as a VM and only endpoint IPs or the manager itself can fill tiers.
        try {
            DataModel dataModel = DataModelFactory.createFromResources();
            genericVmTypes = dataModel.expandTypes(ObjectType.GENERIC_VM);
        } catch (Exception e) {
            logger.error("Error while creating data model", e);
            genericVmTypes = new ArrayList<>();
        }

    }

    @Override
    public CMDBGraphTraversalResult traverse(ServiceNowEntity application) throws Exception {
        // The base walk builds the association context and the candidate tier map; computeTiers
        // then replaces that tier map with the final tiers.
        return computeTiers(application, super.traverse(application));
    }

    @Override
    protected CMDBEntityAssociationContext applyAssociationRules(ServiceNowEntity srcEntity,
            ServiceNowEntity dstEntity, CMDBRelation relation,
            CMDBEntityAssociationContext<Map<Pair<ModelKey, String>, Pair<ModelKey, String>>> workloadContext)
            throws Exception {
        List<CMDBGraphRule> graphRules = graphConfiguration.getAssociationRuleList();
        // The highest priority among the matching rules, or 0 when none match.
        int associationMatch = matchRules(srcEntity, dstEntity, relation, graphRules);
        logger.debug("Association rule match status: {}, srcEntity: {}, dstEntity: {}, relation: {}",
                associationMatch > 0, srcEntity.getName(), dstEntity.getName(), relation.getSysId());
        // Any non-zero priority counts as a match here, so a rule with priority 0 never creates an
        // association.
        if (associationMatch != 0) {
            // Both CI class and ModelKey are kept in the key so that assignWorkloadEntities can
            // later compare the class of an entity with the class of its resolved workload.
            Pair<ModelKey, String> key = Pair.of(srcEntity.getModelKey(), srcEntity.getCiClass());
            Pair<ModelKey, String> value = Pair.of(dstEntity.getModelKey(), dstEntity.getCiClass());
            // Add mapping of srcEntity modelkey to dstEntity modelkey in context
            if (!workloadContext.getAssociationEntityContext().containsKey(key)) {
                workloadContext.getAssociationEntityContext().put(key, value);
            } else {
                // Check if the current mapping points to src itself or to dest. If neither, then two workloads
                // are identified
                // Corner case when the entity is itself a workload
                Pair<ModelKey, String> curValue = workloadContext.getAssociationEntityContext().get(key);
                // A self-mapping was only a placeholder added when this entity was first seen as a
                // destination, so a real outgoing association replaces it.
                if (curValue.equals(key)) {
                    workloadContext.getAssociationEntityContext().put(key, value);
                } else if (!curValue.equals(value)) {
                    // The first recorded mapping is kept; the second destination is only logged.
                    String errMsg = String.format("Invalid ServiceMap detected! Two workload detected for entity %s "
                            + "with ModelKey %s", srcEntity.getName(), srcEntity.getModelKey());
                    logger.warn(errMsg);
                }
            }

            // Set dstEntity to point to itself for case where it is itself a workload
            if (!workloadContext.getAssociationEntityContext().containsKey(value)) {
                // Added only when absent, so a destination that already has its own outgoing
                // association keeps it instead of being reset to itself.
                workloadContext.getAssociationEntityContext().put(value, value);
            }
        }

        return workloadContext;
    }

    @Override
    protected int matchRules(ServiceNowEntity srcEntity, ServiceNowEntity dstEntity,
            CMDBRelation relation, List<CMDBGraphRule> graphRules) throws Exception {
        // Starting at 0 means rules with zero or negative priority can never raise the result.
        int rulePriority = 0;
        for (CMDBGraphRule rule : graphRules) {
            String relationshipType = relation.getType();
            // A "*" in any of the three lists matches every relationship type or CI class.
            boolean relationMatch = rule.getRelationshipList().contains("*") ? true :
                    rule.getRelationshipList().contains(relationshipType);
            if(relationMatch &&
                    (rule.getFromNodeList().contains("*") || rule.getFromNodeList().contains(srcEntity.getCiClass())) &&
                    (rule.getToNodeList().contains("*") || rule.getToNodeList().contains(dstEntity.getCiClass()))) {
                // Keeps the maximum, e.g. two matching rules with priorities 3 and 5 give 5
                // whatever their order in the list.
                rulePriority = rulePriority < rule.getPriority() ? rule.getPriority() : rulePriority;
            }
        }
        return rulePriority;
    }

    @Override
    protected void updateTierMap(ServiceNowEntity serviceNowEntity,
            SetMultimap<String, ModelKey> candidateTierMap) {
        // The same entity under the same class is stored once, since the multimap holds sets.
        if (!ignoredTierCiClasses.contains(serviceNowEntity.getCiClass())) {
            candidateTierMap.put(serviceNowEntity.getCiClass(), serviceNowEntity.getModelKey());
        }
    }

    @Override
    protected List<SelfDescribingMessageDO> generateRequiredSDMs(ServiceNowEntity serviceNowEntity,
            ServiceNowEntity entryPoint, long sdmPublishTime) {
        // Each non-application entity yields exactly one app change SDM tied to the entry point;
        // application classes yield an empty list.
        if (!applicationCiClasses.contains(serviceNowEntity.getCiClass())) {
            return Arrays.asList(ServiceNowProgramUtils
                    .generateAppChangeSDM(serviceNowEntity, entryPoint, this.getClass().getCanonicalName(),
                            sdmPublishTime));
        }
        return new ArrayList<>();
    }

    @Override
    protected CMDBEntityAssociationContext getAssociationContextInstance() {
        // Each traversal starts from an empty HashMap, so associations from an earlier application
        // never leak in.
        return new CMDBEntityAssociationContext<>(new HashMap<>());
    }

    /**
     * Follows each recorded mapping to its end. For example, with A(vm) to B(app), B to C(cluster)
     * and C to C, A resolves to C. A keeps itself when the end pair has A's own CI class, so every
     * context key appears in the returned map.
     */
    private Map<ModelKey, ModelKey> assignWorkloadEntities(ServiceNowEntity application, Map<Pair<ModelKey, String>,
            Pair<ModelKey, String>> workloadContext){
        logger.info("Workload context: {}", workloadContext);
        Map<ModelKey, ModelKey> workloadMap = new HashMap<>();
        // For each source entity in candidate tier set, grab the workload member
        // Traverse chain until fixpoint, that is map[a] -> a
        for(Pair<ModelKey, String> entry :workloadContext.keySet()) {
            // Check for cycle
            Set<ModelKey> path = new HashSet<>();
            Pair<ModelKey, String> key = entry;
            Pair<ModelKey, String> value;
            while (true) {
                // A key with no mapping behaves like a self-mapping and ends the chain at once.
                value = workloadContext.getOrDefault(key, key);
                // Entity contained no mapping or is membership mapping to itself. Indicates no more dependent workload
                if (value.equals(key)) {
                    break;
                } else {
                    // Check if we have a cycle already in map. If so, throw exception. This should not happen.
                    if (path.contains(key.getLeft())) {
                        // The visited set holds ModelKeys only, so reaching the same ModelKey
                        // again, even under another CI class, counts as a cycle and aborts the
                        // whole traversal.
                        throw new RuntimeException(String.format("Cycle detected in ServiceMap of Application: %s, "
                                + "ModelKey: %s", application.getName(), application.getModelKey()));
                    } else {
                        path.add(key.getLeft());
                        // Continue resolution
                        key = value;
                    }
                }
            }
            // A chain ending at an entity of the starting entity's own class is not treated as a
            // different workload, so the entity manages itself.
            if (value.getRight().equals(entry.getRight())) {
                workloadMap.put(entry.getLeft(), entry.getLeft());
            } else {
                workloadMap.put(entry.getLeft(), value.getLeft());
            }
        }
        logger.info("workloadMap: {}", workloadMap);
        return workloadMap;
    }

    /**
     * Only the first "cmdb_ci_" anywhere in the name is removed, e.g. application "Billing" with
     * class "cmdb_ci_app_server" gives "Billing_app_server".
     */
    private String getTierName(ServiceNowEntity application, String name) {
        return application.getName() + "_" + name.replaceFirst(SNOW_CI_PREFIX, "");
    }

    private CMDBGraphTraversalResult computeTiers(ServiceNowEntity application,
            CMDBGraphTraversalResult<Map<Pair<ModelKey, String>, Pair<ModelKey, String>>> intermediateResult)
            throws Exception {
        logger.info("Computing tiers for the application: {}", application.getName());

        // Get the workload map: each entity maps to its resolved workload entity,
        // or to itself when the resolved workload has the same CI class.
        Map<ModelKey, ModelKey> workloadMap = assignWorkloadEntities(application,
                intermediateResult.getAssociationContext().getAssociationEntityContext());

        // Keyed by tier name rather than CI class, holding referred entities rather than the
        // original members; it replaces the candidate map at the end.
        SetMultimap<String, ModelKey> computedTiers = HashMultimap.create();
        // One timestamp is shared by every SDM produced while computing this application's tiers.
        long sdmPublishTime = Clock.instance().getCurrentTimeMillis();

        // Get the actual members
        for (Map.Entry<String, ModelKey> tierEntry : intermediateResult.getComputedTierMap().entries()) {
            // Each candidate member is loaded with only its canonical property, which is enough
            // for name, class, properties and referred entities.
            ServiceNowEntity memberEntity = session.<ServiceNowEntity>get(tierEntry.getValue(),
                    CANONICAL_PROPERTY).get();
            String tierName = getTierName(application, tierEntry.getKey());
            List<ModelKey> memberReferredEntities = new ArrayList<>();
            ServiceNowEntity memberManager = null;
            // A member with a resolved workload uses that workload as manager; otherwise it
            // manages itself only when the configuration skips the workload check.
            if (workloadMap.containsKey(tierEntry.getValue())) {
                memberManager = session.<ServiceNowEntity>get(workloadMap.get(tierEntry.getValue()),
                        CANONICAL_PROPERTY).get();
            } else if (graphConfiguration.getIgnoreWorkloadCheck()) {
                memberManager = memberEntity;
            }
            if (memberManager != null) {
                logger.debug("Member Name: {}, ModelKey: {} Manager: {}, ModelKey: {}",
                        memberEntity.getName(), memberEntity.getModelKey(),
                        memberManager.getName(), memberManager.getModelKey());
                Pair<List<ModelKey>, List<SelfDescribingMessageDO>> referredEntities
                        = getReferredVrniEntities(memberManager, sdmPublishTime);
                // getReferredVrniEntities always returns at least the manager's own key, so a
                // member with a manager always contributes to its tier.
                if (NullOrEmpty.isFalse(referredEntities.getLeft())) {
                    memberReferredEntities.addAll(referredEntities.getLeft());
                }
                if (NullOrEmpty.isFalse(referredEntities.getRight())) {
                    // SDMs are appended to the base result's list, alongside those already
                    // produced during the walk.
                    intermediateResult.getSdmsToPublish().addAll(referredEntities.getRight());
                }
            } else {
                logger.warn("Manager is not set for {} Modelkey: {}", memberEntity.getName(), memberEntity.getModelKey());
            }

            // Members without a manager add nothing, so a tier whose members all lack managers
            // does not appear at all.
            if (NullOrEmpty.isFalse(memberReferredEntities)) {
                computedTiers.putAll(tierName, memberReferredEntities);
            }
        }
        // Update computed tiers before return
        intermediateResult.setComputedTierMap(computedTiers);
        logger.info("Final computed tiers for app: {} with modelkey: {}, tiers: {}",
                application.getName(), application.getModelKey(), computedTiers.toString());
        return intermediateResult;
    }

    /**
     * Picks the entities that stand for a manager, in order of precedence. Referred VM entities
     * come first, then VMs found from the manager's properties, then VMs behind referred endpoint
     * IPs or those IPs themselves, and last the manager's own key. Referred-entity SDMs are made
     * only for VMs found through properties or IPs.
     */
    @VisibleForTesting
    protected Pair<List<ModelKey>, List<SelfDescribingMessageDO>> getReferredVrniEntities(
            ServiceNowEntity managerEntity, long sdmPublishTime) throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        List<ModelKey> computedReferredEntities = new ArrayList<>();

        List<ModelKey> referredVMEntities = new ArrayList<>();
        List<ModelKey> referredIPEntities = new ArrayList<>();
        if (NullOrEmpty.isFalse(managerEntity.getReferredVRNIEntities())) {
            logger.info("Setting Manager entity in tier: {}", managerEntity.getModelKey());
            for (Reference reference : managerEntity.getReferredVRNIEntities()) {
                if (reference != null) {
                    ModelKey modelKey = reference.getModelKey();
                    // ObjectType.valueOf returns null for an unknown number, which the list never
                    // contains, so such keys fall through to the IP check.
                    if (genericVmTypes.contains(ObjectType.valueOf(modelKey.getObjectType()))) {
                        referredVMEntities.add(modelKey);
                    } else {
                        if (ObjectType.ENDPOINT_IP_ENTITY.getNumber() == modelKey.getObjectType()) {
                            referredIPEntities.add(modelKey);
                        } else {
                            logger.warn("Referred entity of objecttype {} is not handled in graph traversal.",
                                    modelKey.getObjectType());
                        }
                    }
                }
            }
        } else {
            logger.info("Referred vrni entities not set in manager {}", managerEntity.getModelKey());
        }
        // VMs already referred by the manager are used as they are and produce no SDMs; the
        // property and IP lookups run only when there are none.
        if(referredVMEntities.isEmpty()) {
            Set<ModelKey> vmModelkeys = checkAndFetchVMModelKeys(managerEntity);
            if(NullOrEmpty.isFalse(vmModelkeys)) {
                logger.info("Successfully fetched VM modelkey: {} from properties", vmModelkeys);
                // Collecting to a set drops duplicate SDMs before they are added.
                sdms.addAll(vmModelkeys.stream().map(mk -> ServiceNowProgramUtils.
                        generateReferredEntityChangeSDM(managerEntity, mk,
                                this.getClass().getCanonicalName(), sdmPublishTime)).collect(Collectors.toSet()));
                computedReferredEntities.addAll(vmModelkeys);
            } else {
                // IP resolution runs only when the properties gave no VM key; a failing IP is
                // logged and skipped rather than failing the whole manager.
                referredIPEntities.stream().map(ipEntityMk -> {
                    try {
                        return findReferredEntityForIP(ipEntityMk);
                    } catch (Exception e) {
                        logger.error("Error while fetching EndpointEntity for " + ipEntityMk, e);
                        return null;
                    }
                }).filter(Objects::nonNull).forEach(mks -> {
                    for (ModelKey mk : mks) {
                        // An IP that resolves to no VM comes back as its own key, which is kept as
                        // a tier member but gets no SDM.
                        if (genericVmTypes.contains(ObjectType.valueOf(mk.getObjectType()))) {
                            sdms.add(ServiceNowProgramUtils.generateReferredEntityChangeSDM(managerEntity, mk,
                                    this.getClass().getCanonicalName(), sdmPublishTime));
                        }
                        computedReferredEntities.add(mk);
                    }
                });
            }
        } else {
            computedReferredEntities.addAll(referredVMEntities);
        }

        // The manager's own key is used when nothing else was found, so the result never has an
        // empty entity list.
        if(computedReferredEntities.size() == 0) {
            computedReferredEntities.add(managerEntity.getModelKey());
        }

        return Pair.of(computedReferredEntities, sdms);
    }


    /**
     * Maps an endpoint IP to the VM that owns its network interface, or to a one-element set
     * holding the IP's own key when no VM is found.
     */
    private Set<ModelKey> findReferredEntityForIP(ModelKey ipEntityMk) throws Exception{
        EndpointIPEntity endpointIPEntity = this.session.<EndpointIPEntity>get(ipEntityMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<ModelKey> keys = new HashSet<>();
        // Only the first numbered network interface is consulted, even if the IP has several.
        if (endpointIPEntity != null && endpointIPEntity.getNumberedNetworkInterfaces().iterator().hasNext()) {
            Reference interfaceRef = endpointIPEntity.getNumberedNetworkInterfaces().iterator().next();
            Vnic vnic = this.session.<Vnic>get(interfaceRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vnic != null && (vnic.getVirtualMachine() != null)
                    & (vnic.getModelKey().getObjectType() == ObjectType.VNIC.getNumber())) {
                keys.add(vnic.getVirtualMachine().getModelKey());
            }
        }
        logger.info("No VM is associated with referredIpEntity {}", ipEntityMk);
        return keys.isEmpty() ?  new HashSet<>(Arrays.asList(ipEntityMk)) : keys;
    }

    /**
     * Sorts the configured CI groups into the two class sets; groups with any other name are
     * ignored.
     */
    private void setCiClasses(CMDBGraphConfiguration graphConfiguration) {
        for(CMDBCIGroup cmdbciGroup : graphConfiguration.getCiGroupList()) {
            // Application classes are both excluded from tiers and exempt from app change SDMs.
            if (cmdbciGroup.getName().equals("applicationClasses")) {
                ignoredTierCiClasses.addAll(cmdbciGroup.getValueList());
                applicationCiClasses.addAll(cmdbciGroup.getValueList());
            }else if("workloadCIClasses".equals(cmdbciGroup.getName())) {
                ignoredTierCiClasses.addAll(cmdbciGroup.getValueList());
            } else if("ignoredTierCIClasses".equals(cmdbciGroup.getName())) {
                ignoredTierCiClasses.addAll(cmdbciGroup.getValueList());
            }
        }

    }

    /**
     * Derives VM keys from the manager's ServiceNow properties and returns an empty set when they
     * are missing or incomplete.
     */
    private Set<ModelKey> checkAndFetchVMModelKeys(ServiceNowEntity vmEntity) throws Exception {
        logger.info("Checking if manager is a VM: {}", vmEntity.getModelKey());
        Set<ModelKey> associatedVMMks = new HashSet<>();
        if(vmEntity.getProperties() != null && !NullOrEmpty.isTrue
                (vmEntity.getProperties().getPropertyValues())) {
            String vmMoref = null;
            String vcUuid = null;
            String vmInstanceId = null;
            // If a property name repeats, the last value wins.
            for(PropertyValue proprtyVal : vmEntity.getProperties().getPropertyValues()) {
                if(proprtyVal.getName().equals("vmInstanceUuid")) {
                    vmInstanceId = proprtyVal.getValue();
                }
                else if(proprtyVal.getName().equals("vcInstanceUuid")) {
                    vcUuid = proprtyVal.getValue();
                } else if(proprtyVal.getName().equals("vmObjectId")) {
                    vmMoref = proprtyVal.getValue();
                }
            }

            // With no vCenter UUID but an instance id, the id is looked up as an AWS instance
            // association, and all entities associated with it are returned.
            if(NullOrEmpty.isTrue(vcUuid) && NullOrEmpty.isFalse(vmInstanceId)) {
                IdAssociationEntity idAssociationEntity = entityAssocSvc.
                        get(vmEntity.getModelKey().getCustomerId(), vmInstanceId,
                                ObjectType.AWS_INSTANCE, ObjectType.AWS_INSTANCE.name());
                if (idAssociationEntity != null) {
                    associatedVMMks.addAll(idAssociationEntity.getAssociatedEntities()
                            .stream().map(e -> e.getModelKey()).collect
                                    (Collectors.toSet()));
                }

            } else if(NullOrEmpty.isFalse(vcUuid) && NullOrEmpty.isFalse(vmMoref)) {
                // With both vCenter UUID and VM object id present, the cached vCenter id is
                // combined with the object id to build the VM's id, whose ModelKey is fetched or
                // created.
                Optional<String> vcGuid = vcUuidCache.get(ServiceNowProgramUtils.getVcCacheKey
                        (vmEntity.getModelKey().getCustomerId(), vcUuid));
                if(vcGuid.isPresent()) {
                    String vmGuid = VMwareModelUtils.getObjectGuid(vmMoref, vcGuid.get());
                    associatedVMMks.add(new SessionUtils(this.session).
                            getOrCreateModelKey(vmEntity.getModelKey().
                                            getCustomerId(), vmGuid, ObjectType.VM));
                }
            } else {
                logger.warn("Manager is not a VM entity");
            }
        } else {
            logger.warn("VM properties are not set in manager entity");
        }
        return associatedVMMks;
    }
}

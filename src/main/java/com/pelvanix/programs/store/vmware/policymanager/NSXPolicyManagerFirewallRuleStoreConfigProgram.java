/*
 * Turns a policy manager entity, whose entity data is a base64-encoded
 * PolicyManagerCommunicationEntry, into a stored PolicyManagerFirewallRule plus the objects it
 * references. transform decodes the payload, fetches or creates the rule by a guid built from
 * manager and entity id, and lets resetFirewallRuleObj overwrite its fields from the NSX Rule
 * JSON. It then builds realized-rule id objects from the REALIZED_ENTITIES associated entity and,
 * for on-prem managers with federation enabled, links a global rule. The sdms list is passed down
 * through every step and collects reference and delete messages. shouldProcess parses the same
 * payload on its own and rejects a rule whose referenced policy groups are not stored yet.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.nsx_policy.model.Rule;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerCommunicationEntry;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedEntities;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedEntity;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedFwRule;
import com.pelvanix.dp.policyManager.PolicyManagerRealizedFwRuleList;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.RawService;
import com.pelvanix.model.core.RawServiceHelper;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallRule;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyGroups;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalFirewallRule;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.policymanager.firewall.PolicyManagerRealizedFwRuleId;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerRealizedEntityMapper;
import com.pelvanix.programs.utils.IPCollectionStoreUtils;

import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Configuration store program for NSX policy manager entity {@link PolicyManagerFirewallRule} so that
 * it can be exposed out as an attribute to querying UI or system
 */
public class NSXPolicyManagerFirewallRuleStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * containsAny compares against this value ignoring case, so a group or service list holding
     * "any" or "ANY" marks the rule as matching any source, destination or service.
     */
    final static String CONSTANT_ANY = "any";
    /**
     * Kept as an instance field and reused for every rule; its output both names a raw service and
     * goes into that service's guid, so equal service entries produce equal guids.
     */
    private RawServiceHelper rawServiceHelper = new RawServiceHelper();

    /**
     * Returns the parent's entities, then one realized-rule id object per realized entity, then
     * the global rule if one was made, and the firewall rule itself last. Any exception is logged
     * and rethrown unchecked, so one bad rule fails the whole transform instead of storing a
     * partial object.
     */
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // One association service per transform, shared by every getRealizedFwRuleId call made for
        // this rule.
        EntityAssociationService entityAssocSvc = new EntityAssociationService(session);
        List<IEntity> ret = super.transform(newObj, customerId, sdms);
        PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        String firewallRuleId = policyManagerEntity.getEntityId();
        // Only the hostname part of the manager id is used, and every guid in this class is built
        // from it, so the same rule seen through differently formatted manager ids still maps to
        // the same stored object.
        String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
        String sddcType = policyManagerEntity.getSddcType();
        String entityType = policyManagerEntity.getEntityType();
        try {
            logger.info("Starting transform for Firewall Rule {} manager {} customerId {}", firewallRuleId, managerId, customerId);
            // Entity data is base64 of a protobuf message; a decode or parse failure goes straight
            // to the catch block and aborts this rule.
            PolicyManagerCommunicationEntry policyManagerCommunicationEntry = PolicyManagerCommunicationEntry.parseFrom(Base64.getDecoder().decode(policyManagerEntity.getEntityData()));
            // The guid depends only on object type, manager and entity id, so getOrCreateObject
            // returns the stored rule on later runs and the fields are then updated in place.
            String firewallRuleGuid = getGuidCreator().createGuid(ObjectType.POLICYMANAGER_FIREWALL_RULE, managerId, firewallRuleId);
            Reference firewallRuleRef = sessionUtilsProxy.createRef(customerId, firewallRuleGuid, ObjectType.POLICYMANAGER_FIREWALL_RULE);
            PolicyManagerFirewallRule firewallRule = (PolicyManagerFirewallRule) sessionUtilsProxy.getOrCreateObject(customerId, firewallRuleGuid,
                    ObjectType.POLICYMANAGER_FIREWALL_RULE,
                    BaseCoreEntity.PropertyName._canonical.name());
            // Must run on the fetched object before anything else changes it, because it reads the
            // old sources, destinations and services to work out which raw IP collections and raw
            // services to delete.
            resetFirewallRuleObj(firewallRule, policyManagerCommunicationEntry, firewallRuleId, customerId, managerId, sddcType, firewallRuleRef,
                    policyManagerEntity, sdms, entityType);
            List<KeyValue> associatedEntities = policyManagerEntity.getAssociatedEntities();
            if (NullOrEmpty.isFalse(associatedEntities)) {
                Collection<PolicyManagerRealizedFwRuleId> realizedFwRuleIds = Sets.newHashSet();
                // Null when no REALIZED_ENTITIES pair yields entities; the loop is then skipped
                // and the rule's realized-id set is replaced with an empty one.
                PolicyManagerRealizedFwRuleList realizedFwRuleList = getRealizedFwRuleListKeyVal(associatedEntities, entityType);
                Set<Reference> realizedFirewallRuleIdRefs = Sets.newHashSet();
                Set<Reference> realizedNsxtFirewallRuleRefs = Sets.newHashSet();
                if (realizedFwRuleList != null) {
                    PolicyManagerRealizedEntityMapper realizedEntityMapper = new PolicyManagerRealizedEntityMapper(customerId, session);
                    for (PolicyManagerRealizedFwRule realizedFwRule : realizedFwRuleList.getRealizedFirewallRulesList()) {
                        PolicyManagerRealizedEntity baseRealizedEntity = realizedFwRule.getBaseEntity();
                        // Create realized fw rule id for every rule
                        PolicyManagerRealizedFwRuleId realizedFwRuleId = getRealizedFwRuleId(customerId, managerId, baseRealizedEntity, firewallRuleGuid, entityAssocSvc);
                        // Each id object is also returned in ret, so it is stored together with
                        // the rule.
                        realizedFwRuleIds.add(realizedFwRuleId);
                        realizedFirewallRuleIdRefs.add(sessionUtilsProxy.createRef(customerId, realizedFwRuleId.getObjectGuid(),
                                ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID));
                        //Also get mapped nsxt firewall rule ref
                        if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equals(sddcType)) {
                            // Realized NSX-T rules are looked up only for on-prem SDDCs, against
                            // the NSX-T manager hostname derived from managerId; entities the
                            // mapper cannot resolve return null and are left out.
                            String nsxtManagerId = PolicyManagerGuidCreator.getHostNameFromPolicyManagerGuid(managerId);
                            Reference realizedNsxtFwRuleRef = realizedEntityMapper
                                    .getRealizedEntityReference(baseRealizedEntity, nsxtManagerId);
                            if (realizedNsxtFwRuleRef != null) {
                                realizedNsxtFirewallRuleRefs.add(realizedNsxtFwRuleRef);
                            }
                        }
                    }
                }
                //Set realized firewall rule ids to object
                firewallRule.setRealizedFirewallRuleIds(realizedFirewallRuleIdRefs);
                //set sdm for realizedEntities for every side-channel dp here
                if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equals(sddcType)) {
                    // The set returned by the helper, not realizedNsxtFirewallRuleRefs itself, is
                    // what gets stored in the realizedEntities field; the helper is given the
                    // entity hash key and currentTime along with sdms.
                    Set<Reference> realizedEntityRefsToSet = NSXTSdmUtils
                            .generateGenericReferenceSDMIfNeeded(customerId, sessionUtils, firewallRuleRef.getModelKey(),
                                    PolicyManagerFirewallRule.FieldsEnum.REALIZEDENTITIES.getFieldName(),
                                    realizedNsxtFirewallRuleRefs,
                                    policyManagerEntity.getHashKey(), currentTime, sdms);
                    firewallRule.setRealizedEntities(realizedEntityRefsToSet);

                    // A one-element set holding this rule's reference, reused for every realized
                    // NSX-T rule so each gets a back-reference in its ASSOCIATEDFWRULES field,
                    // keyed by the vendor id taken from that rule's guid.
                    Set<Reference> policyFirewallRuleRefSet = Sets.newHashSet();
                    policyFirewallRuleRefSet.add(firewallRuleRef);

                    //add associatedFwRules sdm for every realized Entities
                    for (Reference realizedNsxtFirewallRuleRef : realizedNsxtFirewallRuleRefs) {
                        NSXTSdmUtils
                                .generateGenericReferenceSDMIfNeeded(customerId, sessionUtils,
                                        realizedNsxtFirewallRuleRef.getModelKey(),
                                        NSXTFirewallRuleData.FieldsEnum.ASSOCIATEDFWRULES.getFieldName(),
                                        policyFirewallRuleRefSet,
                                        VMwareModelUtils.getVendorIdFromObjectGuid(realizedNsxtFirewallRuleRef.getObjectGuid()),
                                        currentTime, sdms);
                    }
                }
                logger.info("Got {} realized firewall rules", realizedFwRuleIds.size());
                // Realized-rule id objects go into ret before the firewall rule, which is appended
                // last.
                ret.addAll(realizedFwRuleIds);
            }
            // Federation linking needs both an on-prem SDDC and the customer's federation flag;
            // the communication entry is parsed again as raw JSON because createFederationObject
            // works on JSON, not on the Rule binding.
            if (DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equals(sddcType) && loadFederationFlag(customerId)) {
                JsonObject communicationEntryJson = new JsonParser().parse(policyManagerCommunicationEntry.getCommunicationEntry()).getAsJsonObject();
                NSXGlobalFirewallRule globalFirewallRule = (NSXGlobalFirewallRule) createFederationObject(customerId,
                        firewallRule, policyManagerEntity, communicationEntryJson, ObjectType.NSX_GBL_FW_RULE, logger);
                // A null result means no global object was built; the rule then keeps the scope
                // type it already had.
                if (globalFirewallRule != null) {
                    // Links both ways: the global rule lists this site rule, and the site rule
                    // points back to it with scope GLOBAL_MANAGER. Section name and firewall type
                    // are copied from the rule, so this has to come after resetFirewallRuleObj has
                    // set them.
                    globalFirewallRule.addSitePolicyFwRule(sessionUtilsProxy.createRef(customerId,
                            firewallRule.getObjectGuid(), ObjectType.POLICYMANAGER_FIREWALL_RULE));
                    globalFirewallRule.setSectionName(firewallRule.getSectionName());
                    globalFirewallRule.setFirewallType(firewallRule.getFirewallType());
                    firewallRule.setNsxGlobalFirewallRule(sessionUtilsProxy.createRef(customerId, globalFirewallRule.getObjectGuid(),
                            ObjectType.NSX_GBL_FW_RULE));
                    firewallRule.setScopeType(ScopeType.GLOBAL_MANAGER);
                    ((List) ret).add(globalFirewallRule);
                }
            }
            ret.add(firewallRule);
        }
        catch (Exception e) {
            logger.error("Error while transforming Policy Manager Firewall Rule {}, manager {}, customerId {}, Error {}", firewallRuleId, managerId, customerId, e);
            // Guava's propagate rethrows runtime exceptions as they are and wraps checked ones in
            // a RuntimeException.
            throw Throwables.propagate(e);
        }
        finally {
            stopwatch.stop();
            // Runs on success and failure alike, so the duration is logged even when the transform
            // throws.
            logger.info("Completed transform of Firewall rule {} for customer {} in {} ms", newObj.getVendorObject().getEntityId(), customerId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
        return ret;
    }

    /**
     * Only the first REALIZED_ENTITIES pair that yields entities counts. For a CommunicationEntry
     * the value is decoded with the JDK Base64 as a ready-made rule list. For other entity types
     * it is decoded with the commons-net Base64 as PolicyManagerRealizedEntities, and each entity
     * is wrapped in a rule that carries only its base entity; for example, two entities give a
     * list of two rules. A non-CommunicationEntry pair with zero entities does not return, so the
     * loop keeps looking and ends with null if nothing else matches.
     */
    private PolicyManagerRealizedFwRuleList getRealizedFwRuleListKeyVal(List<KeyValue> associatedEntities, String entityType) throws Exception {
        for (KeyValue kv : associatedEntities) {
            if ("REALIZED_ENTITIES".equals(kv.getKey())) {
                if (entityType.equalsIgnoreCase("CommunicationEntry")) {
                    PolicyManagerRealizedFwRuleList realizedFwRuleList = PolicyManagerRealizedFwRuleList.parseFrom(Base64.getDecoder().decode(kv.getValue()));
                    return realizedFwRuleList;
                } else {
                    PolicyManagerRealizedEntities realizedEntities = PolicyManagerRealizedEntities.parseFrom(org.apache.commons.net.util.Base64.decodeBase64(kv.getValue()));
                    if (realizedEntities.getEntitiesCount() > 0) {
                        PolicyManagerRealizedFwRuleList.Builder realizedFwRuleListBuilder = PolicyManagerRealizedFwRuleList.newBuilder();
                        for (PolicyManagerRealizedEntity realizedEntity : realizedEntities.getEntitiesList()) {
                            PolicyManagerRealizedFwRule.Builder realizedRuleBuilder = PolicyManagerRealizedFwRule.newBuilder();
                            realizedRuleBuilder.setBaseEntity(realizedEntity);
                            realizedFwRuleListBuilder.addRealizedFirewallRules(realizedRuleBuilder.build());
                        }
                        return realizedFwRuleListBuilder.build();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds or refreshes the id object for one realized entity, using a guid from manager and
     * realized path, so the same path on the same manager reuses one object. It stores the
     * realization-specific id and enforcement point IP, points back to the parent firewall rule,
     * and registers an association entry for that IP under a uuid derived from IP and realization
     * id. The caller stores the returned object.
     */
    private PolicyManagerRealizedFwRuleId getRealizedFwRuleId(int customerId, String managerId,
                                                              PolicyManagerRealizedEntity baseEntity,
                                                              String firewallRuleGuid, EntityAssociationService
                                                                      entityAssocSvc) throws Exception {
        String realizedFwRuleGuid = getGuidCreator().createGuid(ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID, managerId, baseEntity.getPath());
        logger.info("Handling realized fw rule - {}", baseEntity.getPath());
        PolicyManagerRealizedFwRuleId realizedFwRuleId = (PolicyManagerRealizedFwRuleId) sessionUtilsProxy.getOrCreateObject(customerId, realizedFwRuleGuid,
                ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID, BaseCoreEntity.PropertyName._canonical.name());
        String realizationSpecificId = baseEntity.getRealizationSpecificId();
        realizedFwRuleId.setRealizedFirewallRuleId(realizationSpecificId);
        String enforcementPointIpAddress = baseEntity.getEnforcementPointIp();
        realizedFwRuleId.setEnforcementPointIp(enforcementPointIpAddress);
        Reference firewallRuleRef = sessionUtilsProxy.createRef(customerId, firewallRuleGuid, ObjectType.POLICYMANAGER_FIREWALL_RULE);
        realizedFwRuleId.setFirewallRule(firewallRuleRef);
        // Uses an id association entity to resolve addresses
        String uuid = getGuidCreator().createRealizedFwRuleIdAssocEntityGuid(enforcementPointIpAddress, realizationSpecificId);
        // The model key comes from a reference built with the same guid and type as the object
        // fetched above, so the association points at this id object.
        ModelKey realizedFwRuleModelKey = sessionUtilsProxy.createRef(customerId, realizedFwRuleGuid, ObjectType.POLICYMANAGER_REALIZED_FW_RULE_ID).getModelKey();
        Reference associatedEntityRef = entityAssocSvc.add(customerId, realizedFwRuleModelKey, enforcementPointIpAddress, uuid);
        logger.info("Created IdAssociationEntity with model key : {}", associatedEntityRef.getModelKey().toString());
        realizedFwRuleId.setAssociatedRealizedFwRule(associatedEntityRef);
        return realizedFwRuleId;
    }

    /**
     * True only for a non-empty list with at least one element equal to "any" ignoring case:
     * ["g1","ANY"] gives true, ["g1"] gives false, and null or an empty list gives false.
     */
    private boolean containsAny(List<String> members) {
        if (NullOrEmpty.isTrue(members)) {
            return false;
        }
        for (String member : members) {
            if (CONSTANT_ANY.equalsIgnoreCase(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites every field this program derives, so values from an earlier run do not linger on
     * the stored object. Raw IP collections and raw services that the rule no longer references
     * are sent as delete messages at the end.
     */
    private void resetFirewallRuleObj(PolicyManagerFirewallRule dataObj,
                                      PolicyManagerCommunicationEntry policyManagerCommunicationEntry,
                                      String firewallRuleId, int customerId,
                                      String managerId,
                                      String sddcType,
                                      Reference firewallRuleRef,
                                      PolicyManagerEntity policyManagerEntity,
                                      List<SelfDescribingMessageDO> sdms, String entityType) throws Exception {
        // In bindings, missing section id info is available as map id and map name
        String firewallSectionId = policyManagerCommunicationEntry.getMapId();

        // The section id is the last path segment of the map id, while the section guid below is
        // built from the full map id.
        String sectionId = getIdFromPath(firewallSectionId);
        String firewallSectionName = policyManagerCommunicationEntry.getMapName();
        String domain = getDomainFromPath(firewallRuleId);
        //Using map_id from firewallRules to get section id and create reference
        String firewallSectionGuid = getGuidCreator().createGuid(ObjectType.POLICYMANAGER_FIREWALL_SECTION, managerId, firewallSectionId);
        String managerGuid = getGuidCreator().getNSXPolicyManagerGuid(managerId);

        // Old raw references are taken from both sources and destinations, matched by the IP
        // collection object type, before the setters below replace those sets.
        Set<Reference> oldRawIPs = new HashSet();
        oldRawIPs.addAll(dataObj.getSources().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.IP_COLLECTION_VALUE).collect(Collectors.toSet()));
        oldRawIPs.addAll(dataObj.getDestinations().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.IP_COLLECTION_VALUE).collect(Collectors.toSet()));
        Set<Reference> oldRawServices = dataObj.getServices().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.RAW_SERVICE_VALUE).collect(Collectors.toSet());
        // Set fields on the firewall rule data object
        dataObj.setSequenceNumber(policyManagerCommunicationEntry.getEntrySequenceNumber());
        // The section reference uses the same guid scheme (type, manager, map id) as the section
        // objects, so rule and section line up.
        Reference policyManagerFWSectionReference = sessionUtilsProxy.createRef(customerId, firewallSectionGuid, ObjectType.POLICYMANAGER_FIREWALL_SECTION);
        dataObj.setSection(policyManagerFWSectionReference);
        //set manager for this firewall rule
        Reference policyManagerReference = sessionUtilsProxy.createRef(customerId, managerGuid, ObjectType.NSX_POLICY_MANAGER);
        dataObj.setManager(policyManagerReference);

        logger.info("Parsing policy manager firewall rule: {} manager id: {}", firewallRuleId, managerId);
        // The communication entry text is the NSX Rule JSON, deserialized with the project's
        // shared custom mapper.
        Rule vendorFirewallRule = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(policyManagerCommunicationEntry.getCommunicationEntry(), Rule.class);
        logger.info("vendorFirewallRule.getRuleId() {}",vendorFirewallRule.getRuleId());
        // set vendor object fields here
        if(vendorFirewallRule.getRuleId()!=null){
            // Uses the numeric rule id when the JSON has one; otherwise the entity id takes its
            // place.
            dataObj.setRuleId(vendorFirewallRule.getRuleId().toString());
        } else {
            dataObj.setRuleId(firewallRuleId);
        }
        // When the JSON has no disabled flag, the value already on the stored object is kept.
        if (vendorFirewallRule.getDisabled() != null) {
            dataObj.setDisabled(vendorFirewallRule.getDisabled());
        }
        dataObj.setSectionId(sectionId);
        dataObj.setSectionName(firewallSectionName);
        dataObj.setName(vendorFirewallRule.getDisplayName());
        dataObj.setVendorId(vendorFirewallRule.getId());
        Set<String> otherName = new HashSet<>();
        // Both the vendor id and the display name are recorded as alternate names for this rule.
        otherName.add(vendorFirewallRule.getId());
        otherName.add(vendorFirewallRule.getDisplayName());
        dataObj.setOtherNames(otherName);
        // Resets the any flags and empties the collections so that each is rebuilt below from the
        // current JSON alone.
        dataObj.setAnySource(false);
        dataObj.setAnyDestination(false);
        dataObj.setAnyService(false);
        dataObj.setSources(Sets.newHashSet());
        dataObj.setDestinations(Sets.newHashSet());
        dataObj.setServices(Sets.newHashSet());
        dataObj.setSddcType(PolicyManagerSddcType.valueOf(sddcType));
        // Applied-to defaults to any; only setAppliedTo, for gateway rules, can narrow it.
        dataObj.setAnyAppliedTo(true);
        dataObj.setAppliedTo(Sets.newHashSet());
        dataObj.setNotes(vendorFirewallRule.getNotes());
        dataObj.setPolicyDomain(domain);
        // Only the first FIREWALL_TYPE value is used, both as the stored type and to decide
        // whether applied-to is processed.
        List<String> firewallTypes = getAssociatedEntityValue(policyManagerEntity.getAssociatedEntities(), "FIREWALL_TYPE");
        if (NullOrEmpty.isFalse(firewallTypes)) {
            dataObj.setFirewallType(firewallTypes.get(0));
            // Applied-to is only set for gateway firewall rules
            if (ModelConstants.POLICY_MANAGER_Constants.PolicyManagerFirewallType.GATEWAY_FIREWALL_TYPE.getName().equals(firewallTypes.get(0))) {
                setAppliedTo(dataObj, vendorFirewallRule, entityType, sddcType, managerId, customerId);
            }
        }
        setAuditLogs(dataObj, vendorFirewallRule);
        List<String> vendorSrc = vendorFirewallRule.getSourceGroups();
        // "any" wins over every other listed group: the flag is set and sources stay empty even if
        // named groups appear next to it.
        if (containsAny(vendorSrc)) {
            dataObj.setAnySource(true);
        } else {
            Set<Reference> sources = new HashSet<>();
            for (String sourceGroup : vendorSrc) {
                // IP-literal entries become IP collection objects tied to this rule's guid; every
                // other entry is a policy group path turned into a guid with the manager id.
                if (IPCollectionStoreUtils.isIpCollection(sourceGroup)) {
                    Reference ref = IPCollectionStoreUtils.createIPCollection(dataObj.getObjectGuid(),
                            sourceGroup, customerId, sessionUtils, session, logger, debugContext);
                    sources.add(ref);
                } else {
                    sources.add(sessionUtilsProxy.createRef(customerId, VMwareModelUtils
                            .getObjectGuid(sourceGroup, managerId), ObjectType.POLICY_GROUPS));
                }
            }
            dataObj.setSources(sources);
        }
        List<String> vendorDest = vendorFirewallRule.getDestinationGroups();
        if (containsAny(vendorDest)) {
            dataObj.setAnyDestination(true);
        } else {
            Set<Reference> destinations = new HashSet<>();
            for (String destinationGroup : vendorDest) {
                if (IPCollectionStoreUtils.isIpCollection(destinationGroup)) {
                    Reference ref = IPCollectionStoreUtils.createIPCollection(dataObj.getObjectGuid(),
                            destinationGroup, customerId, sessionUtils, session, logger, debugContext);
                    destinations.add(ref);
                } else {
                    destinations.add(sessionUtilsProxy.createRef(customerId, VMwareModelUtils.
                            getObjectGuid(destinationGroup, managerId), ObjectType.POLICY_GROUPS));
                }
            }
            dataObj.setDestinations(destinations);
        }
        // A missing logged flag counts as false.
        dataObj.setLoggingEnabled(vendorFirewallRule.getLogged() != null && vendorFirewallRule.getLogged());

        Set<Reference> newRawServices = new HashSet<>();
        List<String> vendorServices = vendorFirewallRule.getServices();
        List<Structure> serviceEntries = vendorFirewallRule.getServiceEntries();
        // The rule is "any service" only when "any" is listed and there are no service entries. If
        // "any" is listed and service entries exist, the named services are skipped but the raw
        // entries are still stored; for example, services ["ANY"] with two entries gives two raw
        // service references and anyService false.
        boolean anyService = containsAny(vendorServices);
        if (anyService && NullOrEmpty.isTrue(serviceEntries)) {
            dataObj.setAnyService(true);
        } else {
            Set<Reference> services = new HashSet<>();
            if (!anyService) {
                for (String service : vendorServices) {
                    // Named services become references to service config objects by a guid built
                    // from manager and service path.
                    String serviceGuid = getGuidCreator().createGuid(ObjectType.POLICYMANAGER_SERVICE_CONFIG, managerId, service);
                    services.add(sessionUtilsProxy.createRef(customerId, serviceGuid, ObjectType.POLICYMANAGER_SERVICE_CONFIG));
                }
            }
            //process raw services
            PolicyManagerServiceMapper serviceMapper = new PolicyManagerServiceMapper();
            NSXPolicyServiceUtil serviceUtil = new NSXPolicyServiceUtil();
            // Each service entry becomes a RawService that is stored right away. Its guid comes
            // from the rule guid and the raw value, so the same entry on the same rule keeps the
            // same guid across runs. Entries whose details cannot be extracted are logged and
            // skipped.
            for (Structure serviceEntry : CollectionUtils.emptyIfNull(serviceEntries)) {
                RawService rawService = new RawService();
                NSXPolicyServiceUtil.ServiceDetails serviceDetails = serviceUtil.extractServiceDetails(serviceEntry);
                if (serviceDetails == null) {
                    logger.info("Couldnt process service {}", serviceEntry._getCanonicalName());
                    continue;
                }
                serviceMapper.map(rawService, serviceEntry, serviceDetails.serviceType);
                String rawServiceValue = rawServiceHelper.getRawServiceValue(rawService);
                rawService.setName(rawServiceValue);
                String serviceGuid = NSXTGuidCreator.getRawGuid(dataObj.getObjectGuid(),
                        rawServiceValue);
                rawService.setObjectGuid(serviceGuid);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rawService, null);
                Reference rawRef = sessionUtilsProxy.createRef(customerId, serviceGuid, ObjectType.RAW_SERVICE);
                newRawServices.add(rawRef);
                services.add(rawRef);
            }
            // The service references pass through the same reference-message helper as realized
            // entities, under field "services", and the returned set is what is stored.
            Set<Reference> servicesRefsToSet = NSXTSdmUtils
                    .generateGenericReferenceSDMIfNeeded(customerId, sessionUtils, firewallRuleRef.getModelKey(),
                            "services",
                            services,
                            policyManagerEntity.getHashKey(), currentTime, sdms);
            dataObj.setServices(servicesRefsToSet);
        }
        dataObj.setAction(FirewallAction.getAction(vendorFirewallRule.getAction()));
        // Unknown or missing directions fall back to INOUT in getFirewallRuleDirection.
        dataObj.setDirection(getFirewallRuleDirection(vendorFirewallRule.getDirection()));

        // The new raw sets are taken after all setters ran. For example, old IPs {A,B} and new {B}
        // leave A to delete; when the rule becomes "any service", newRawServices is empty, so
        // every old raw service is deleted.
        Set<Reference> newRawIPs = new HashSet();
        newRawIPs.addAll(dataObj.getSources().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.IP_COLLECTION_VALUE).collect(Collectors.toSet()));
        newRawIPs.addAll(dataObj.getDestinations().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.IP_COLLECTION_VALUE).collect(Collectors.toSet()));
        Set<Reference> toBeDeletedRawIPs = Sets.difference(oldRawIPs, newRawIPs);
        Set<Reference> toBeDeletedRawServices = Sets.difference(oldRawServices, newRawServices);

        // Delete messages for the stale raw IP collections and raw services are appended to sdms
        // under this rule's model key.
        generateDeleteSDMs(sdms, dataObj.getModelKey(), Sets.union(toBeDeletedRawIPs, toBeDeletedRawServices));
    }

    /**
     * A rule with no scope is logged and keeps applied-to as any. Only entity type "Rule" narrows
     * it: one logical router, taken as the first element of its hash set, plus every router
     * interface. An interface that fails is logged and skipped. After narrowing, anyAppliedTo is
     * false even if the set ends up empty.
     */
    private void setAppliedTo(PolicyManagerFirewallRule dataObj, Rule vendorFirewallRule,
                              String entityType, String sddcType, String managerId, int customerId) throws Exception {
        List<String> scopes = vendorFirewallRule.getScope();
        if (NullOrEmpty.isTrue(scopes)) {
            logger.error("No Applied to found for Rule {} id {}", dataObj.getName(), dataObj.getRuleId());
            return;
        }
        if ("Rule".equalsIgnoreCase(entityType)) {
            Set<NSXRuleAppliedTo> appliedToSet = new HashSet<>();
            Map<ObjectType, Set<String>> appliedToMap = getAppliedToMap(scopes, sddcType);
            if (appliedToMap.containsKey(ObjectType.LOGICAL_ROUTER)) {
                NSXRuleAppliedTo nsxRuleAppliedTo = getNSXRuleAppliedTo(customerId, ObjectType.LOGICAL_ROUTER, managerId,
                        appliedToMap.get(ObjectType.LOGICAL_ROUTER).iterator().next());
                if (nsxRuleAppliedTo != null) {
                    appliedToSet.add(nsxRuleAppliedTo);
                }
            }
            if (appliedToMap.containsKey(ObjectType.ROUTER_INTERFACE)) {
                appliedToMap.get(ObjectType.ROUTER_INTERFACE)
                    .forEach(rule -> {
                        try {
                            NSXRuleAppliedTo nsxRuleAppliedTo = getNSXRuleAppliedTo(customerId, ObjectType.ROUTER_INTERFACE, managerId, rule);
                            appliedToSet.add(nsxRuleAppliedTo);
                        } catch (Exception e) {
                            logger.error("Cannot create the FW Rule , {}", rule);
                        }
                    });
            }
            dataObj.setAppliedTo(appliedToSet);
            dataObj.setAnyAppliedTo(false);
        }
    }

    /**
     * Returns null for a null id. Otherwise the reference guid is built from type, manager and the
     * full id, the name is the last path segment, and the type label is "LogicalRouter" for
     * LOGICAL_ROUTER and "RouterInterface" for every other type.
     */
    private NSXRuleAppliedTo getNSXRuleAppliedTo(int customerId, ObjectType ot, String managerId, String entityId)
            throws Exception {
        if (null == entityId) {
            return null;
        }
        String appliedToGuid = getGuidCreator().createGuid(ot, managerId, entityId);
        Reference entityRef = sessionUtilsProxy.createRef(customerId, appliedToGuid, ot);
        NSXRuleAppliedTo ruleAppliedTo = new NSXRuleAppliedTo();
        ruleAppliedTo.setEntityRef(entityRef);
        ruleAppliedTo.setName(getIdFromPath(entityId));
        ruleAppliedTo.setType(ObjectType.LOGICAL_ROUTER.equals(ot) ? "LogicalRouter" : "RouterInterface");
        ruleAppliedTo.setIsValid("true");
        return ruleAppliedTo;
    }

    /**
     * Groups the applied-to scope ids by the object type they refer to
     * @param appliedTos scope ids of the rule
     * @param sddcType sddc type of the manager
     * @return map of objecttype and set of string consisting unique entities
     */
    private Map<ObjectType, Set<String>> getAppliedToMap(Collection<String> appliedTos, String sddcType) {
        logger.debug("String applied tos {}", appliedTos);
        // Each object type gets a set, so repeated scope ids that map to the same value collapse
        // into one entry.
        Map<ObjectType, Set<String>> appliedToMap = new HashMap<>();
        for (String appliedTo : appliedTos) {
            Pair<ObjectType, String> pair = getAppliedTo(appliedTo, sddcType);
            if (!appliedToMap.containsKey(pair.getKey())) {
                appliedToMap.put(pair.getKey(), new HashSet<>());
            }
            appliedToMap.get(pair.getLeft()).add(pair.getRight());
        }

        logger.debug("appliedToMap {}", appliedToMap);
        return appliedToMap;
    }

    /**
     * Scope paths containing "/interfaces/" are router interfaces only on on-prem SDDCs, and they
     * keep their full path. Every other scope, including an interface path on a non-on-prem SDDC,
     * becomes a logical router keyed by the tier id taken from the scope.
     */
    private Pair<ObjectType, String> getAppliedTo(String scopeId, String sddcType) {
        if (scopeId.contains("/interfaces/") && DPConstants.PolicyManagerDPConstants.SDDC_TYPE.ONPREM.name().equalsIgnoreCase(sddcType)) {
            return Pair.of(ObjectType.ROUTER_INTERFACE, scopeId);
        }
        return Pair.of(ObjectType.LOGICAL_ROUTER, getTierIdFromScopeId(scopeId));
    }

    /**
     * Returns the text after the last slash: "a/b/c" gives "c", and because String.split drops
     * trailing empty strings, "a/b/" gives "b". A path with no slash is returned whole.
     */
    private String getIdFromPath(String path) {
        String[] splitSection = path.split("/");
        return splitSection[splitSection.length - 1];
    }

    /**
     * Processing needs the parent's approval, then a payload that parses, then every non-"any",
     * non-IP group in both sources and destinations already stored. Any parse or lookup exception
     * is logged at info level and turns into false, so the rule is skipped rather than failing.
     */
    @Override
    protected boolean shouldProcess(BasePolicyCoreEntity newObj, int customerId) {
        boolean shouldProcess = super.shouldProcess(newObj, customerId);

        if (!shouldProcess) {
            return false;
        }
        try {
            PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
            String managerId = CommonUtils.extractHostname(policyManagerEntity.getManagerId());
            PolicyManagerCommunicationEntry policyManagerCommunicationEntry = PolicyManagerCommunicationEntry.parseFrom(Base64.getDecoder().decode(policyManagerEntity.getEntityData()));
            Rule vendorFirewallRule = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(policyManagerCommunicationEntry.getCommunicationEntry(), Rule.class);
            if (!checkProcessForPolicyGroupExists(vendorFirewallRule.getSourceGroups(), managerId, customerId)) {
                return false;
            }
            if (!checkProcessForPolicyGroupExists(vendorFirewallRule.getDestinationGroups(), managerId, customerId)) {
                return false;
            }
        } catch (Exception e) {
            logger.info("Could not fetch Policy manager firewall rule: {} for customerId {}, Skipping Processing, Error: {}"
                    , newObj.getObjectGuid(), customerId, e);
            return false;
        }
        return true;
    }

    /**
     * A list containing "any" passes without lookups, and IP-literal entries are skipped. The
     * first policy group not found in the store makes the method return false.
     */
    private boolean checkProcessForPolicyGroupExists(List<String> groups, String managerId, int customerId) throws Exception {
        if (containsAny(groups)) {
            return true;
        }
        for (String group : groups) {
            String groupGuid = VMwareModelUtils.getObjectGuid(group, managerId);
            if (IPCollectionStoreUtils.isIpCollection(group)) {
                continue;
            }
            PolicyGroups policyGroup = (PolicyGroups) sessionUtils.get(customerId, groupGuid, ObjectType.POLICY_GROUPS, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == policyGroup) {
                logger.info("Skip storing Policy manager firewall rule as policy group: {} is not stored for cid {}"
                        , groupGuid, customerId);
                return false;
            }
        }
        return true;
    }

    /**
     * The audit entries are built from the rule's creating and last-modifying users and times.
     */
    private void setAuditLogs(IEntity dataObj, Rule vendorFirewallRule) {
        dataObj.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorFirewallRule.getCreateUser(), vendorFirewallRule.getCreateTime(),
                vendorFirewallRule.getLastModifiedUser(), vendorFirewallRule.getLastModifiedTime()));
    }

    /**
     * Matching is exact and case-sensitive: "IN" and "OUT" map to their directions, while "in",
     * any other value or null give INOUT.
     */
    private FirewallDirection getFirewallRuleDirection(String direction) {
        if (direction != null) {
            if (direction.equals("IN")) {
                return FirewallDirection.IN;
            } else if (direction.equals("OUT")) {
                return FirewallDirection.OUT;
            }
        }
        return FirewallDirection.INOUT;
    }

}

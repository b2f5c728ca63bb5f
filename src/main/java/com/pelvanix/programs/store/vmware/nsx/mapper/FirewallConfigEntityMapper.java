/*
 * Maps an NSX firewall configuration vendor object onto the canonical FirewallConfigData. map()
 * sets names, identifiers and audit logs, then turns the layer-3 and layer-3 redirect section
 * lists into rule sets through storeFirewallSection. That method works out the manager's role in
 * its manager group, then submits one task per rule to the executor. Each task rebuilds a stored
 * rule object, resolves its sources, destinations, services and applied-to entries through the
 * buildReference overloads (which also store IP sets, IP collections, raw services and generic
 * entities), and stores the rule. Tasks share concurrent reference sets, a sorted map of universal
 * rules and the synchronized sdms list, and a primary manager writes the universal rules back to
 * its group.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.AuditLogEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.core.FirewallVersionRuntimeInfo;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.IPCollectionData;
import com.pelvanix.model.core.IPCollectionRuntime;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.RawService;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.UniversalIPSet;
import com.pelvanix.model.core.UniversalSecurityGroup;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.protobufs.AuditLogs;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.FirewallConfigEntity;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.helper.NSXManagerGroupInfoHelper;
import com.pelvanix.model.vmware.nsx.v4_0.AppliedToList;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallConfigurationEntity;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallLayer3RedirectSections;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallLayer3Sections;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallRule;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallSection;
import com.pelvanix.model.vmware.nsx.v4_0.ServiceInstanceProfile;
import com.pelvanix.model.vmware.nsx.v4_0.ServiceReference;
import com.pelvanix.model.vmware.nsx.v4_0.SourceORDestination;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.FirewallPacketType;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.NSXFirewallRuleData;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleData;
import com.pelvanix.model.vmware.vcenter.core.RuleDirectionMap;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.model.vmware.vcenter.core.RulesAppliedToMap;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.modelnew.vmware.vcenter.core.NSXRedirectRuleData;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.session.ISession;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirewallConfigEntityMapper extends AbstractModelObjectMapper<FirewallConfigEntity> {

    /**
     * The logger name is a fixed package prefix plus the runtime class's simple name, so a
     * subclass logs under its own name.
     */
    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.core.mapper." + this.getClass().getSimpleName());

    /**
     * Receives change messages that IPRangeDiffUtils appends when an IP collection's numeric
     * ranges change; rule tasks on executor threads append to it, so it holds the synchronized
     * wrapper.
     */
    private final List<SelfDescribingMessageDO> sdms;

    /**
     * Matched as a substring of managedBy on both sections and rules; a match marks the section or
     * rule as universal, shared across the manager group.
     */
    private static final String UNIVERSAL_ROOT = "universalroot";

    /**
     * Owned by the caller and refilled by each map() call, keyed by object id; rule tasks look up
     * their audit entries in it by rule id.
     */
    private final ArrayListMultimap<String, AuditLogEntity> auditLogMap;

    /**
     * Field initializers run after the super constructor returns, so the inherited session is
     * already set when this is built.
     */
    private final VmwareUtils vmwareUtils = new VmwareUtils(session);

    /**
     * Prefixes of IP set and security group moids; typeAndManagerId splits moids on them to test
     * whether the rest is a UUID.
     */
    private static final String IPSET_MOID_START = "ipset-";
    private static final String SG_MOID_START = "securitygroup-";
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, with version digit 1 to 5 and variant digit
     * 8, 9, a or b; a moid suffix such as "7" does not match.
     */
    private static final String UUID_FORMAT = "[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";

    /**
     * The vendor object must be a FirewallConfigurationEntity and the data object a
     * FirewallConfigData, or the casts below throw ClassCastException.
     */
    public FirewallConfigEntityMapper(FirewallConfigEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms, ArrayListMultimap<String, AuditLogEntity> auditLogMap) {
        super(coreObj, session, customerId, executor);
        this.auditLogMap = auditLogMap;
        // Writes go through the synchronized wrapper, so the caller's list receives every message
        // appended during mapping.
        this.sdms = Collections.synchronizedList(sdms);
        ((FirewallConfigData) coreObj.getDataObject()).setVendorId(((FirewallConfigurationEntity) coreObj.getVendorObject()).getEntityId());
    }

    /**
     * Builds the whole FirewallConfigData in place on coreObj; rule objects, IP collections and
     * other entities are stored to the session along the way, while the returned data object is
     * left to the caller.
     */
    public void map() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        FirewallConfigurationEntity vendorObj = (FirewallConfigurationEntity) coreObj.getVendorObject();
        FirewallConfigData dataObj = (FirewallConfigData) coreObj.getDataObject();
        dataObj.setName("NSX Firewall");
        // The asset identifier comes from the entity's context id, while the vendor id is the
        // entity id.
        dataObj.setAssetIdentifier(vendorObj.getEntity().getContextId());
        dataObj.setVendorId(vendorObj.getEntityId());
        String auditLogString = vendorObj.getAuditLogs();
        AuditLogs auditLogs = AuditLogUtils.parse(auditLogString, logger);
        // The shared map is cleared first so entries from an earlier call do not leak into this
        // one, and it is filled before any rule task reads it.
        auditLogMap.clear();
        auditLogMap.putAll(AuditLogUtils.auditLogsGroupbyMoid(auditLogs));

        // This reference is shared as the firewall of both rule sets and supplies the model key
        // used to read the runtime status at the end.
        Reference firewallRef = sessionUtils.createRefWithName(this.customerId, coreObj.getObjectGuid(), ObjectType.DISTRIBUTED_FIREWALL, dataObj.getName());
        // All three sets start empty on every run, so IP collections and raw services from an
        // earlier mapping are dropped rather than merged.
        dataObj.setRuleSets(new HashSet<>());
        dataObj.setIpCollections(new HashSet<>());
        dataObj.setRawServices(new HashSet<>());
        FirewallLayer3Sections layer3Sections = vendorObj.getEntity().getLayer3Sections();
        if (layer3Sections != null) {
            List<FirewallSection> firewallSectionList = layer3Sections.getSection();
            Set<RulesAppliedToMap> ruleMKToAppliedToMap = new HashSet<>();
            Set<RuleDirectionMap> ruleDirectionMap = new HashSet<>();
            // The standard sections run with checkScope true, so manager roles, universal sections
            // and scope types are handled; the hostname part of the manager id becomes the
            // managerId used for rule GUIDs.
            FirewallReferences firewallReferences = storeFirewallSection(CommonUtils.extractHostname(vendorObj.getManagerId()),
                    firewallSectionList, NSXFirewallRuleData.class, NSXFirewallRuleData.ENTITY_TYPE, ruleMKToAppliedToMap, ruleDirectionMap, true);
            RuleSet fwRuleSet = new RuleSet();
            fwRuleSet.setType(RuleSetType.NSX_STANDARD);
            fwRuleSet.setFirewall(firewallRef);
            // Rules holds every stored rule reference for this manager, including universal ones;
            // universal rules are also kept separately.
            fwRuleSet.setRules(firewallReferences.getAllFirewallRulesReference());
            fwRuleSet.setUniversalRules(firewallReferences.getUniversalFwRulesReference());
            fwRuleSet.setRuleMKToAppliedToMap(ruleMKToAppliedToMap);
            fwRuleSet.setRuleDirectionMap(ruleDirectionMap);
            // When both section lists are present, the redirect rule set is applied after this one
            // through the same setter.
            dataObj.setRuleSet(fwRuleSet);
            dataObj.getIpCollections().addAll(firewallReferences.getIpCollectionData());
            dataObj.getRawServices().addAll(firewallReferences.getRawServices());
        }

        FirewallLayer3RedirectSections layer3RedirectSections = vendorObj.getEntity().getLayer3RedirectSections();
        if (layer3RedirectSections != null) {
            List<FirewallSection> fwRedirectSectionList = layer3RedirectSections.getSection();
            Set<RulesAppliedToMap> ruleMKToAppliedToMap = new HashSet<>();
            Set<RuleDirectionMap> ruleDirectionMap = new HashSet<>();
            // Redirect sections run with checkScope false: no manager lookup, no universal
            // handling and no section skipping, so every rule keeps a plain running sequence
            // number.
            FirewallReferences firewallReferences = storeFirewallSection(CommonUtils.extractHostname(vendorObj.getManagerId()),
                    fwRedirectSectionList, NSXRedirectRuleData.class, "com.pelvanix.model.core.NSXRedirectRuleData.config", ruleMKToAppliedToMap, ruleDirectionMap, false);
            RuleSet fwRedirectRuleSet = new RuleSet();
            fwRedirectRuleSet.setType(RuleSetType.NSX_REDIRECT);
            fwRedirectRuleSet.setFirewall(firewallRef);
            fwRedirectRuleSet.setRules(firewallReferences.getAllFirewallRulesReference());
            fwRedirectRuleSet.setRuleMKToAppliedToMap(ruleMKToAppliedToMap);
            fwRedirectRuleSet.setRuleDirectionMap(ruleDirectionMap);
            dataObj.setRuleSet(fwRedirectRuleSet);
            dataObj.getIpCollections().addAll(firewallReferences.getIpCollectionData());
            dataObj.getRawServices().addAll(firewallReferences.getRawServices());
        }

        //Firewall exclusions
        dataObj.setExclusionList(Sets.newHashSet());
        // Exclusions are built from the manager id by NSXFirewallUtil; the exclusion list itself
        // is reset to an empty set just above.
        dataObj.setFirewallExclusions(NSXFirewallUtil.createExclusion(customerId, sessionUtils, vendorObj.getManagerId()));

        boolean enabled = getFirewallEnabledStatus(firewallRef.getModelKey());
        dataObj.setEnabled(enabled);
    }

    /**
     * Gives true only when the firewall runtime exists and lists at least one cluster entry; a
     * missing runtime or an empty or null cluster list both give false.
     */
    private boolean getFirewallEnabledStatus(ModelKey fwMk) {
        boolean enabled = false;
        // getUnchecked blocks on the session future and turns a checked failure into an unchecked
        // exception, so a read error propagates instead of giving false.
        FirewallRuntime fwRuntime = (FirewallRuntime) Futures.getUnchecked(session.get(fwMk, BaseCoreEntity.PropertyName._runtime.name()));
        if (fwRuntime != null) {
            List<FirewallVersionRuntimeInfo> clusterStatuses = fwRuntime.getFirewallVersionInfoForObjectType(ObjectType.CLUSTER);
            if (NullOrEmpty.isTrue(clusterStatuses)) {
                enabled = false;
                logger.info("Setting firewallEnabled as false as no clusters have been prepared");
            } else {
                enabled = true;
                logger.info("Setting firewallEnabled to true as 1 or more clusters have been prepared");
            }
        } else {
            enabled = false;
            logger.info("Firewall runtime object not yet created. Setting firewallEnabled as false");
        }
        return enabled;
    }

    /**
     * Stores one rule object per vendor rule and returns references to the stored rules, the
     * universal rules and the IP collections and raw services they use. The caller's
     * ruleMKToAppliedToMap and ruleToDirectionMap are shared with the rule tasks; only the first
     * is filled here.
     */
    private FirewallReferences storeFirewallSection(String managerId,
                                                    List<FirewallSection> firewallSectionList,
                                                    Class<? extends BaseFirewallRule> firewallClass,
                                                    String entityType, Set<RulesAppliedToMap> ruleMKToAppliedToMap, Set<RuleDirectionMap> ruleToDirectionMap,
                                                    boolean checkScope) {
        FirewallReferences firewallReferences = new FirewallReferences();
        // Rule tasks add to this set from executor threads, so it is backed by a
        // ConcurrentHashMap; for a secondary it also receives the group's universal rules.
        Set<Reference> references = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // The TreeMap keeps universal rules ordered by sequence number, and the synchronized
        // wrapper guards puts from concurrent tasks; a second rule with the same number replaces
        // the first.
        Map<Integer, Reference> uFWRules = Collections.synchronizedMap(new TreeMap<>());
        // Incremented on the submitting thread only and copied into each task, so every rule
        // receives its own number in submission order.
        int seqNumber = 0;
        int universalSeqId = 0;
        NSXManager nsxManager = null;
        // Starts as this manager's id and is replaced by the primary manager's id for a secondary
        // or transit; universal IP sets, security groups and wires are then keyed under the
        // primary.
        String primaryNSXIdCandidate = managerId;

        NSXManagerGroupInfo group = null;
        // Filled only when this manager is the primary, with the model keys of its secondaries;
        // multi-manager rules record a sequence number for each of them.
        Set<ModelKey> secondaryMgrMK = new HashSet<>();
        if (checkScope) {
            try {
                VmwareUtils vmwareUtils = new VmwareUtils(session);
                nsxManager = vmwareUtils.getNSXManagerByManagerId(customerId, managerId);
                if (nsxManager == null) {
                    logger.info("Failed to get the NSX Manager for {} at time {}", managerId, session.getSessionInitTime());
                    // Without a manager no rule is stored and the caller receives empty reference
                    // sets.
                    return firewallReferences;
                }
                if (nsxManager.getNsxManagerGroup() != null) {
                    group = (NSXManagerGroupInfo) session.get(nsxManager.getNsxManagerGroup().getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (group != null) {
                        // Secondaries and transits take universal rules from the group rather than
                        // from their own sections, so the group's stored set is copied into
                        // uFWRules and references before any task runs.
                        if (ManagerRoleType.SECONDARY.equals(nsxManager.getRole()) || ManagerRoleType.TRANSIT.equals(nsxManager.getRole())) {
                            Reference primaryNSX = group.getPrimaryNSX();
                            if (primaryNSX != null) {
                                NSXManager nsx = (NSXManager) session.get(primaryNSX.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                                if (nsx != null) {
                                    primaryNSXIdCandidate = nsx.getManagerId();
                                } else {
                                    logger.error("Failed to get Primary NSX {} for Manager group info for mgi {} NSX {} at time {}", primaryNSX.getModelKey(), nsxManager.getNsxManagerGroup().getModelKey(), managerId, session.getSessionInitTime());
                                }
                            } else {
                                logger.error("Primary NSX is null for Manager group info for mgi {} NSX {} at time {}", nsxManager.getNsxManagerGroup().getModelKey(), managerId, session.getSessionInitTime());
                            }
                            uFWRules.putAll(NSXManagerGroupInfoHelper.convertFirewallRuleSetToMap(group.getUniversalFirewallRuleSet()));
                            logger.info("Adding universal rules into secondary {}. Rules size: {}", managerId, uFWRules.size());
                            references.addAll(uFWRules.values());
                        } else if (ManagerRoleType.PRIMARY.equals(nsxManager.getRole())) { // If Manager role is Primary, fetch all its associated Secondary managers
                            for (Reference ref : CollectionUtils.emptyIfNull(group.getManagersByRole(ManagerRoleType.SECONDARY))) {
                                secondaryMgrMK.add(ref.getModelKey());
                            }
                        }
                    } else {
                        logger.error("Failed to get Manager group info for mgi {} NSX {} at time {}", nsxManager.getNsxManagerGroup().getModelKey(), managerId, session.getSessionInitTime());
                    }
                } else {
                    logger.error("Manager group info is null in NSX {} at time {}", managerId, session.getSessionInitTime());
                }
            } catch (Exception e) {
                String msg = String.format("Failed to fetch NSX Manager for id: %s, error: %s", managerId, e.getMessage());
                logger.error(msg, e);
                // propagate rethrows unchecked exceptions as they are and wraps checked ones in
                // RuntimeException, so lookup failures end the whole mapping.
                Throwables.propagate(e);
            }
            // A secondary skips its universal sections later, so the counter first moves past
            // their rules; with universal sections of 3 and 2 rules, the first local rule is
            // numbered 6.
            if (nsxManager.getRole().equals(ManagerRoleType.SECONDARY)) {
                for (FirewallSection section : firewallSectionList) {
                    if (checkScope) {
                        if (section.getManagedBy() != null && section.getManagedBy().contains(UNIVERSAL_ROOT)) {
                            seqNumber += section.getRule().size();
                        }
                    }
                }
            }
        }

        // These concurrent sets are attached to the result before any task runs, and tasks add to
        // the same instances, so the result sees every addition.
        Set<Reference> ipCollections = Collections.newSetFromMap(new ConcurrentHashMap<>());
        firewallReferences.setIpCollectionData(ipCollections);
        Set<Reference> rawServices = Collections.newSetFromMap(new ConcurrentHashMap<>());
        firewallReferences.setRawServices(rawServices);
        Reference managerRef = sessionUtils.createRefWithName(customerId, managerId, ObjectType.NSX_MANAGER, managerId);
        Set<ModelKey> vcMks = new HashSet<>();
        // A failed lookup is logged and leaves the set empty; the model keys are only passed on to
        // the IP range diff for IP collections.
        try {
            vcMks.addAll(new VmwareUtils(session).getAssociatedVCModelKeys(managerRef.getModelKey()));
        } catch (Exception e) {
            logger.error("error while getting vc mks for nsx manager {}", managerId);
        }
        // Built before the tasks run so every task can read it without locking; it is only read.
        Map<Long, Integer> universalSeqNoMap = generateUniversalSequenceNoMap(checkScope, firewallSectionList, nsxManager);

        // Holds the primary manager id, or this manager's own id when no primary replaced it.
        final String primaryNSXId = primaryNSXIdCandidate; /*the lambda below needs an effectively final copy*/
        //process firewall
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        for (FirewallSection section : firewallSectionList) {
            // The same skip rule is applied in generateUniversalSequenceNoMap, so both number the
            // same sections.
            if (shouldSkipSection(checkScope, section, nsxManager)) {
                continue;
            }
            for (FirewallRule rule : section.getRule()) {
                seqNumber++;
                // The lambda needs a per-rule copy because seqNumber keeps changing as the loop
                // continues.
                int mySequenceNumber = seqNumber;
                batchOperation.submit(() -> {
                    boolean skipFirewallRule = false;
                    // The GUID joins the rule id and the manager id, so the same rule under the
                    // same manager maps to the same stored object on every run.
                    String guid = VMwareModelUtils.getObjectGuid(Long.toString(rule.getId()), managerId);
                    BaseFirewallRule data = getOrCreateRule(guid, firewallClass, entityType);
                    // A lookup failure is logged in getOrCreateRule and the rule is dropped: it is
                    // not stored and gets no reference.
                    if (data == null) return;
                    // The object may hold data from an earlier run; any-flags and sets are reset
                    // because the add methods below only append.
                    data.setAnySource(false);
                    data.setAnyDestination(false);
                    data.setAnyService(false);
                    data.setSources(Sets.newHashSet());
                    data.setDestinations(Sets.newHashSet());
                    data.setServices(Sets.newHashSet());

                    updateManagerRef(data, managerId, customerId, ObjectType.NSX_MANAGER);
                    // Scope type is set only on standard rules when scope is checked; universal
                    // rules become MULTI_MANAGER, all others SINGLE_MANAGER.
                    if (checkScope && (data instanceof NSXFirewallRuleData)) {
                        if (isUniversalRule(rule)) {
                            ((NSXFirewallRuleData) data).setScopeType(ScopeType.MULTI_MANAGER);
                        } else {
                            ((NSXFirewallRuleData) data).setScopeType(ScopeType.SINGLE_MANAGER);
                        }
                    }

                    Set<NSXRuleAppliedTo> nsxRuleAppliedToSet = new HashSet<>();
                    FirewallDirection firewallDirection = null;
                    if (NSXRuleData.class.isAssignableFrom(data.getClass())) {
                        NSXRuleData nsxRuleData = (NSXRuleData) data;
                        // isLogged returns a Boolean, so a null value counts as logging disabled.
                        nsxRuleData.setLoggingEnabled((rule.isLogged()) != null && rule.isLogged());

                        // Stays true when the rule has no applied-to list or when every entry is
                        // an any value; one specific entry makes it false.
                        boolean anyAppliedTo = true;
                        if (rule.getAppliedToList() != null) {
                            List<AppliedToList.AppliedTo> vendorAppliedToList = rule.getAppliedToList().getAppliedTo();
                            for (AppliedToList.AppliedTo vendorAppliedTo : vendorAppliedToList) {
                                NSXRuleAppliedTo nsxRuleAppliedTo = new NSXRuleAppliedTo();
                                nsxRuleAppliedTo.setName(vendorAppliedTo.getName());
                                nsxRuleAppliedTo.setIsValid(vendorAppliedTo.getIsValid());
                                nsxRuleAppliedTo.setType(vendorAppliedTo.getType());
                                nsxRuleAppliedTo.setValue(vendorAppliedTo.getValue());

                                if (!NSXRuleAppliedTo.isAny(vendorAppliedTo.getValue())) {
                                    SourceORDestination sourceORDestination = new SourceORDestination();
                                    sourceORDestination.setValue(vendorAppliedTo.getValue());
                                    sourceORDestination.setName(vendorAppliedTo.getName());
                                    sourceORDestination.setType(vendorAppliedTo.getType());

                                    // An unresolved applied-to entry is still kept, just without
                                    // an entity reference; unlike sources and destinations it does
                                    // not skip the rule.
                                    Reference srcDestRef = buildReference(sourceORDestination, primaryNSXId, vcMks);
                                    if (srcDestRef != null) {
                                        nsxRuleAppliedTo.setEntityRef(srcDestRef);
                                    }
                                    anyAppliedTo = false;
                                }
                                nsxRuleAppliedToSet.add(nsxRuleAppliedTo);
                            }
                        }
                        nsxRuleData.setAppliedTo(nsxRuleAppliedToSet);
                        nsxRuleData.setAnyAppliedTo(anyAppliedTo);
                        // A missing or empty direction defaults to INOUT, and a missing or empty
                        // packet type to ANY.
                        if (NullOrEmpty.isFalse(rule.getDirection())) {
                            FirewallDirection direction = FirewallDirection.getDirection(rule.getDirection());
                            nsxRuleData.setDirection(direction);
                        } else {
                            nsxRuleData.setDirection(FirewallDirection.INOUT);
                        }
                        firewallDirection = nsxRuleData.getDirection();
                        if (NullOrEmpty.isFalse(rule.getPacketType())) {
                            FirewallPacketType packetType = FirewallPacketType.getPacketType(rule.getPacketType());
                            nsxRuleData.setPacketType(packetType);
                        } else {
                            nsxRuleData.setPacketType(FirewallPacketType.ANY);
                        }
                    }
                    // Redirect rules also take the name of their service instance profile, when
                    // the vendor rule carries one.
                    if (data.getEntityType().equalsIgnoreCase("com.pelvanix.model.core.NSXRedirectRuleData.config")) {
                        NSXRedirectRuleData nsxRedirectRuleData = (NSXRedirectRuleData) data;
                        ServiceInstanceProfile siProfile = rule.getSiProfile();
                        if (siProfile != null) {
                            nsxRedirectRuleData.setServiceProfileName(siProfile.getName());
                        }
                    }

                    // Each rule records its number for its own manager; a multi-manager rule also
                    // records, for each secondary, its position among universal rules from
                    // universalSeqNoMap.
                    if (data instanceof NSXFirewallRuleData) {
                        ((NSXFirewallRuleData) data).updateManagerFWRuleSeqIdMap(
                                mySequenceNumber,
                                data.getManager().getModelKey());
                        if (((NSXFirewallRuleData) data).getScopeType().equals(ScopeType.MULTI_MANAGER)) {
                            for (ModelKey mk : secondaryMgrMK) {
                                ((NSXFirewallRuleData) data).updateManagerFWRuleSeqIdMap(
                                        universalSeqNoMap.get(rule.getId()),
                                        mk
                                );
                            }
                        }
                    }
                    data.setSequenceNumber(mySequenceNumber);

                    // A null source list means any source. Otherwise one unresolved source sets
                    // the skip flag and stops the loop, so the rule is never stored.
                    if (rule.getSources() != null) {
                        data.setSourceInversion(rule.getSources().isExcluded());
                        for (SourceORDestination src : rule.getSources().getSource()) {
                            Reference srcDestRef = buildReference(src, primaryNSXId, vcMks);
                            if (srcDestRef == null) {
                                logger.warn("Source cannot be resolved for firewall rule: {}, type:{}", src.getValue(), src.getType());
                                skipFirewallRule = true;
                                break;
                            }
                            data.addSrcRef(srcDestRef);
                            // Sources that resolve to IP collections are also gathered into the
                            // shared set, which map() copies into the firewall's IP collections.
                            if (ObjectType.IP_COLLECTION.getNumber() == srcDestRef.getModelKey().getObjectType()) {
                                ipCollections.add(srcDestRef);
                            }
                        }
                    } else {
                        data.setAnySource(true);
                    }

                    // Destinations follow the same rules as sources: null means any, and one
                    // unresolved entry skips the rule.
                    if (rule.getDestinations() != null) {
                        data.setDestInversion(rule.getDestinations().isExcluded());
                        for (SourceORDestination dest : rule.getDestinations().getDestination()) {
                            Reference srcDestRef = buildReference(dest, primaryNSXId, vcMks);
                            if (srcDestRef == null) {
                                logger.warn("Destination can not be resolved, Skipping the firewall rule: {}, type:{}", dest.getValue(), dest.getType());
                                skipFirewallRule = true;
                                break;
                            }
                            data.addDestRef(srcDestRef);
                            if (ObjectType.IP_COLLECTION.getNumber() == srcDestRef.getModelKey().getObjectType()) {
                                ipCollections.add(srcDestRef);
                            }
                        }
                    } else {
                        data.setAnyDestination(true);
                    }

                    // A null service list means any service; a service whose reference comes back
                    // null is left out without skipping the rule.
                    if (rule.getServices() == null) {
                        data.setAnyService(true);
                    } else {
                        for (ServiceReference service : rule.getServices().getService()) {
                            Reference reference = buildReference(service);
                            if (reference != null) {
                                data.addServiceRef(reference);
                                // Raw service references are gathered into the shared set that
                                // map() copies into the firewall's raw services.
                                if (ObjectType.RAW_SERVICE.getNumber() == reference.getModelKey().getObjectType()) {
                                    rawServices.add(reference);
                                }
                            }
                        }
                    }

                    try {
                        FirewallAction action = FirewallAction.getAction(rule.getAction());
                        // Redirect rules express allow as DONT_REDIRECT; standard rules keep the
                        // vendor action.
                        if (firewallClass.equals(NSXRedirectRuleData.class) && action.equals(FirewallAction.ALLOW)) {
                            action = FirewallAction.DONT_REDIRECT;
                        }
                        data.setAction(action);
                    } catch (IllegalArgumentException ex) {
                        // IllegalArgumentException is unchecked, so it is rethrown as is and fails
                        // this task.
                        Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
                        throw new RuntimeException(ex);
                    }

                    data.setRuleId(Long.toString(rule.getId()));
                    data.setDisabled(rule.isDisabled());
                    data.setSectionId(section.getId());
                    data.setSectionName(section.getName());
                    data.setName(rule.getName());
                    // Audit entries are looked up by the rule id set just above.
                    if (NullOrEmpty.isFalse(auditLogMap)) {
                        data.setAuditLogEntities(auditLogMap.get(data.getRuleId()));
                    }

                    try {
                        // A skipped rule has been changed in memory but is never stored, and gets
                        // no reference, applied-to entry or universal slot.
                        if (skipFirewallRule) { //dont save update the object
                            return;
                        }
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), data, debugContext);
                    } catch (Exception e1) {
                        logger.error("Failed to save firewall rule to database {}", data.getRuleId());
                        Throwables.propagateIfInstanceOf(e1, RuntimeException.class);
                        throw new RuntimeException(e1);
                    }
                    Reference ruleRef = Reference.createCanonicalRefWithName(data);
                    references.add(ruleRef);
                    RulesAppliedToMap rulesAppliedToMap = new RulesAppliedToMap();
                    rulesAppliedToMap.setRuleRef(ruleRef);
                    rulesAppliedToMap.setRuleAppliedTo(nsxRuleAppliedToSet);
                    // Rule tasks run on executor threads, and the set is a plain HashSet.
                    synchronized (ruleMKToAppliedToMap) {
                        ruleMKToAppliedToMap.add(rulesAppliedToMap);
                    }
                    // Universal rules are keyed by the sequence number recorded for their own
                    // manager, so uFWRules stays ordered by that number.
                    if ((data instanceof NSXFirewallRuleData) && ((NSXFirewallRuleData) data).isUniversal()) {
                        logger.info("Adding universal firewall rule {} for manager {}", Reference.createCanonicalRef(data).getModelKey(), data.getManager().getModelKey());
                        uFWRules.put(((NSXFirewallRuleData) data).getSequenceNumber(data.getManager().getModelKey()), Reference.createCanonicalRef(data));
                    }
                });
            }
        }
        batchOperation.complete();
        // Runs when this manager's id equals the candidate primary id, that is, when no primary
        // replaced it, and when universal rules were found; the group's universal rule set is then
        // rebuilt from the sorted map and stored.
        if (nsxManager != null && primaryNSXIdCandidate.equals(nsxManager.getManagerId()) && uFWRules.size() > 0) {
            logger.info("Adding universal rules in manager group info");
            group.setUniversalFirewallRuleSet(NSXManagerGroupInfoHelper.convertFirewallRuleMapToSet(uFWRules));
            try {
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), group, debugContext);
            } catch (Exception e) {
                String msg = String.format("Failed to store NSX Manager Group for %s at time %s: %s", group.getModelKey().getKey(), session.getSessionInitTime(), e.getMessage());
                logger.error(msg, e);
                // A failed group store is logged and rethrown, failing the whole mapping.
                Throwables.propagate(e);
            }
        } else {
            logger.info("nsxManager: {}, id: {} {}, uFWRules size: {}",
                    nsxManager != null ? nsxManager.getModelKey() : "null",
                    primaryNSXIdCandidate,
                    nsxManager != null ? nsxManager.getManagerId() : "null",
                    uFWRules.size());
        }
        firewallReferences.setAllFirewallRulesReference(references);
        // Universal references are copied into a new HashSet, so the result is a plain set and not
        // ordered by number.
        firewallReferences.setUniversalFwRulesReference(Sets.newHashSet(uFWRules.values()));
        return firewallReferences;
    }

    /**
     * Skips a section only when scope is checked, the section is universal and this manager is not
     * the primary; nsxManager is non-null whenever scope is checked, since storeFirewallSection
     * returns before this point otherwise.
     */
    private boolean shouldSkipSection(boolean checkScope, FirewallSection section, NSXManager nsxManager) {
        if (checkScope && section.getManagedBy() != null && section.getManagedBy().contains(UNIVERSAL_ROOT)) { // section is universal if managedBy is universalroot
            if (!nsxManager.getRole().equals(ManagerRoleType.PRIMARY)) {
                logger.info("Universal firewall section for Secondary NSX Manager, Ignoring.");
                return true;
            }
        }
        return false;
    }

    /**
     * Result holder for storeFirewallSection. The setters replace each set, and
     * storeFirewallSection replaces the IP collection and raw service sets with concurrent ones
     * that rule tasks fill.
     */
    static class FirewallReferences {
        private Set<Reference> universalFwRulesReference = new HashSet<>();
        private Set<Reference> allFirewallRulesReference = new HashSet<>();
        private Set<Reference> ipCollectionData = new HashSet<>();
        private Set<Reference> rawServices = new HashSet<>();

        Set<Reference> getUniversalFwRulesReference() {
            return universalFwRulesReference;
        }

        void setUniversalFwRulesReference(Set<Reference> universalFwRulesReference) {
            this.universalFwRulesReference = universalFwRulesReference;
        }

        Set<Reference> getAllFirewallRulesReference() {
            return allFirewallRulesReference;
        }

        void setAllFirewallRulesReference(Set<Reference> allFirewallRulesReference) {
            this.allFirewallRulesReference = allFirewallRulesReference;
        }

        Set<Reference> getIpCollectionData() {
            return ipCollectionData;
        }

        void setIpCollectionData(Set<Reference> ipCollectionData) {
            this.ipCollectionData = ipCollectionData;
        }

        public Set<Reference> getRawServices() {
            return rawServices;
        }

        public void setRawServices(Set<Reference> rawServices) {
            this.rawServices = rawServices;
        }
    }

    /**
     * Numbers universal rules from 1 in section and rule order across the sections that are not
     * skipped. For sections A (rule 10 universal, rule 11 local) and B (rule 12 universal), the
     * map is 10→1 and 12→2; these numbers are recorded against each secondary manager.
     */
    private Map<Long, Integer> generateUniversalSequenceNoMap(boolean checkScope, List<FirewallSection> firewallSections, NSXManager nsxManager) {
        Map<Long, Integer> seqNoMap = new HashMap<>();
        int nsxSequenceNumber = 1;

        for (FirewallSection firewallSection : firewallSections) {
            if (shouldSkipSection(checkScope, firewallSection, nsxManager)) {
                continue;
            }
            for (FirewallRule rule : firewallSection.getRule()) {
                if (isUniversalRule(rule)) {
                    seqNoMap.put(rule.getId(), nsxSequenceNumber++);
                }
            }
        }

        return seqNoMap;
    }

    /**
     * Tests the rule's own managedBy, not its section's; a null value is not universal.
     */
    private boolean isUniversalRule(FirewallRule rule) {
        return rule.getManagedBy() != null && rule.getManagedBy().contains(UNIVERSAL_ROOT);
    }

    private boolean isConstant(AppliedToList.AppliedTo vendorAppliedTo) {
        //TODO: Find what constitutes an constant
        return false;
    }


    /**
     * The entity type string is mapped to an ObjectType name; any failure, including an unknown
     * type, is logged and gives null.
     */
    private BaseFirewallRule getOrCreateRule(String guid, Class<? extends BaseFirewallRule> firewallClass, String entityType) {
        try {
            return (BaseFirewallRule) sessionUtils.getOrCreateObject(customerId, guid,
                    ObjectType.valueOf(ModelObjectMapper.mapObjectType(entityType)), BaseCoreEntity.PropertyName._canonical.name());
        } catch (Exception ex) {
            logger.error("Exception occurred", ex);
        }
        return null;
    }

    /**
     * Resolves a service to a reference. A service with no value is built as a raw service from
     * its protocol and ports and stored first. Any failure is rethrown as RuntimeException, which
     * fails the rule task.
     */
    private Reference buildReference(ServiceReference service) {
        try {
            String type = ModelConstants.nsxTypeToCanonicalType.get(service.getType());
            // An unmapped type becomes a generic entity when no protocol and no ports are given,
            // and a raw service otherwise.
            if (null == type) {
                logger.warn("Service Type {} is not available", service.getType());
                if (service.getDestinationPort() == null && service.getSourcePort() == null && service.getProtocol() == null) {
                    type = GenericEntity.ENTITY_TYPE;
                } else {
                    type = RawService.ENTITY_TYPE;
                }

            }
            String objectGuid;
            String value = service.getValue();
            // With protocol name TCP and destination port 443 only, the key is
            // "srvc:pn:TCP:dpt:443" and the name "TCP-443"; since the key yields the GUID,
            // identical protocol and port combinations share one stored raw service.
            if (value == null) {
                StringBuilder rawServiceValue = new StringBuilder("srvc");
                StringBuilder rawServiceName = new StringBuilder();
                if (service.getProtocolName() != null) {
                    rawServiceName.append(service.getProtocolName());
                    rawServiceValue.append(":pn:").append(service.getProtocolName());
                }
                if (service.getDestinationPort() != null) {
                    rawServiceName.append("-").append(service.getDestinationPort());
                    rawServiceValue.append(":dpt:").append(service.getDestinationPort());
                }
                if (service.getSourcePort() != null) {
                    rawServiceName.append("-").append(service.getSourcePort());
                    rawServiceValue.append(":spt:").append(service.getSourcePort());
                }
                RawService rawService = new RawService();
                rawService.setName(rawServiceName.toString());
                rawService.setProtocol(service.getProtocolName());
                rawService.splitAndSetSrcPortData(service.getSourcePort());
                rawService.splitAndSetTargetPortData(service.getDestinationPort());
                // The GUID is scoped by the vendor object's manager id, not the hostname passed to
                // storeFirewallSection.
                objectGuid = VMwareModelUtils.getObjectGuid(rawServiceValue.toString(), ((FirewallConfigurationEntity) coreObj.getVendorObject()).getManagerId());
                rawService.setObjectGuid(objectGuid);
                logger.info("Storing raw service entity {}", rawService);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rawService, debugContext);
            } else {
                objectGuid = VMwareModelUtils.getObjectGuid(value, ((FirewallConfigurationEntity) coreObj.getVendorObject()).getManagerId());
            }
            // The reference type follows the resolved type, not whether a raw service was just
            // stored.
            ObjectType objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(type));
            return sessionUtils.createRefWithName(customerId, objectGuid, objectType, service.getName());
        } catch (Exception e) {
            logger.error("Exception occured while storing/retrieving objects", e);
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves a source, destination or applied-to entry to a reference, storing the entity first
     * for generic entities, inline IPv4 IP sets and IP collections. It gives null for a VXLAN
     * network not yet stored or a vNIC that cannot be traced to a VM; sources and destinations
     * then skip the rule. Failures are rethrown as RuntimeException.
     */
    private Reference buildReference(SourceORDestination src, String primaryManagerId, Set<ModelKey> vcMks) {
        // The manager id returned here scopes every GUID below, so universal objects resolve under
        // the primary manager and VC objects under the VC manager.
        Pair<String, String> typeAndManagerIdTuple = typeAndManagerId(src, primaryManagerId);
        String type = typeAndManagerIdTuple.getLeft();
        String objectGuid = VMwareModelUtils.getObjectGuid(src.getValue(), typeAndManagerIdTuple.getRight());
        try {
            if (type.equalsIgnoreCase(GenericEntity.ENTITY_TYPE)) {
                GenericEntity entity = new GenericEntity();
                // The generic entity's GUID is the raw value itself, not scoped by any manager.
                entity.setObjectGuid(src.getValue());
                entity.setName(src.getName());
                entity.setTypeName(src.getType());
                logger.info("Storing generic entity {}", entity);
                session.store(customerId, PropertyName._canonical.name(), entity, debugContext);
                return Reference.createCanonicalRefWithName(entity);
            } else if (type.equalsIgnoreCase(IPSet.ENTITY_TYPE) && src.getType().equalsIgnoreCase("Ipv4Address")) {
                IPSet ipSet = new IPSet();
                ipSet.setIpsRawValue(src.getValue());
                ipSet.setObjectGuid(VMwareModelUtils.getObjectGuid(src.getValue(), typeAndManagerIdTuple.getRight()));
                ipSet.setName(src.getValue());
                logger.info("Storing internal ipset entity {}", ipSet);
                session.store(customerId, PropertyName._canonical.name(), ipSet, debugContext);
                return Reference.createCanonicalRefWithName(ipSet);
            } else if (type.equalsIgnoreCase(VxlanLayer2Network.ENTITY_TYPE)) {
                // The network must already be stored; it is never created here, and a missing one
                // gives null.
                VxlanLayer2Network vxlan = (VxlanLayer2Network) sessionUtils.get(customerId, objectGuid, ObjectType.VXLAN_L2_NETWORK, PropertyName._canonical.name()).get();
                if (vxlan != null) {
                    return Reference.createCanonicalRefWithName(vxlan);
                } else {
                    logger.warn("Vxlan {} has not yet arrived, skipping processing..", objectGuid);
                    return null;
                }
            }else if (type.equalsIgnoreCase(IPCollectionData.ENTITY_TYPE)) {
                String ipCollectionGuid = VMwareModelUtils.getObjectGuid(src.getValue(), typeAndManagerIdTuple.getRight());
                IPCollectionData ipCollectionData = (IPCollectionData)sessionUtils.getOrCreateObject(customerId, ipCollectionGuid, ObjectType.IP_COLLECTION, PropertyName._canonical.name());
                // Old ranges are read before the raw value is overwritten, so the diff below
                // compares the previous ranges with those from the new value.
                Set<IPNumericRange> oldNumericRange = ipCollectionData.getNumericRanges();
                ipCollectionData.setIpsRawValue(src.getValue());
                ipCollectionData.setObjectGuid(ipCollectionGuid);
                ipCollectionData.setName(src.getValue());
                logger.info("Storing IpcollectionData entity {}", ipCollectionData.getName());
                session.store(customerId, PropertyName._canonical.name(), ipCollectionData, debugContext);

                IPCollectionRuntime ipCollectionRuntime = (IPCollectionRuntime)sessionUtils.getOrCreateObject(customerId, ipCollectionGuid,
                        ObjectType.IP_COLLECTION, PropertyName._runtime.name());
                ipCollectionRuntime.setObjectGuid(ipCollectionGuid);
                ipCollectionRuntime.setName(src.getName());

                // The relationship entity is created only once; later runs keep the existing link.
                if (ipCollectionRuntime.getGoFwRelationshipEntity() == null) {
                    createAndUpdateGOFWRelationshipEntity(ipCollectionRuntime);
                }

                logger.info("Storing runtime ipcollection entity {}", ipCollectionRuntime.getName());
                session.store(customerId, PropertyName._runtime.name(), ipCollectionRuntime, debugContext);

                Reference ipCollectionRef = Reference.createCanonicalRefWithName(ipCollectionData);
                // When ranges differ, a change message is appended to sdms, tagged with this
                // class's simple name and the associated VC model keys.
                IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), ipCollectionRef.getModelKey(), vcMks, oldNumericRange,
                        ipCollectionData.getNumericRanges(), getClass().getSimpleName(), sdms);
                return ipCollectionRef;
            } else if (type.equalsIgnoreCase("com.pelvanix.model.core.Vnic.config")) {
                String srcVal = src.getValue();
                if (NullOrEmpty.isFalse(srcVal)) {
                    // The value is split at its last dot: the prefix is the VM UUID and the suffix
                    // becomes the NIC id with "4" in front, so "u1.000" gives UUID "u1" and NIC id
                    // "4000"; a value without a dot makes substring throw, and the catch rethrows
                    // it.
                    int lastSepIndex = srcVal.lastIndexOf('.');
                    String uuid = srcVal.substring(0, lastSepIndex);
                    String idAssociatedGuid = IdAssociationEntity.getObjectGuid(uuid, ObjectType.VM, typeAndManagerIdTuple.getRight());
                    IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils.get(customerId, idAssociatedGuid,
                            ObjectType.ID_TO_ID_ASSOCIATION, PropertyName._canonical.name()).get();
                    if (idAssociationEntity != null) {
                        Set<Reference> associatedEntities = idAssociationEntity.getAssociatedEntities();
                        if (NullOrEmpty.isFalse(associatedEntities)) {
                            // Only the first associated entity and the first GUID for its object
                            // id are used.
                            Reference vmRef = associatedEntities.iterator().next();
                            Iterable<String> vmGuids = session.getConfigStore().getObjectGUIDForId(customerId, vmRef.getModelKey().getObjectId()).get();
                            if (NullOrEmpty.isFalse(vmGuids)) {
                                String vmGuid = vmGuids.iterator().next();
                                String nicId = "4" + srcVal.substring(lastSepIndex + 1);
                                String vnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(vmGuid, nicId);
                                return sessionUtils.createRef(customerId, vnicGuid, ObjectType.VNIC);
                            }
                        }
                    }
                }
                return null;
            }  else if (type.equalsIgnoreCase(DistributedVirtualPortgroupData.ENTITY_TYPE)) {
                String vendorId = src.getValue();
                String managerId = typeAndManagerIdTuple.getRight();
                // The value is used as a port key and turned into a DVPG GUID under the resolved
                // manager id.
                String dvpgGuid = VMwareModelUtils.getDVPGPortKeyGuid(vendorId, managerId);
                return sessionUtils.createRefWithName(customerId, dvpgGuid, ObjectType.DVPG, src.getName());
            } else {
                return sessionUtils.createRefWithName(customerId, objectGuid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(type)), src.getName());
            }
        } catch (Exception e) {
            logger.error("Exception occured while storing/retrieving objects", e);
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the relationship entity for an IP collection, links the runtime object to it and
     * stores the entity; the caller stores the runtime object afterwards so the link is saved.
     */
    private void createAndUpdateGOFWRelationshipEntity(IPCollectionRuntime ipCollectionRuntime) throws Exception {
        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        ModelKey mk = getIPCollectionMk(ipCollectionRuntime);
        // The GUID is derived from the collection's model key, so each collection gets one
        // relationship entity.
        String guid = GuidUtils.getGOFWGuid(mk);

        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setGoRef(Reference.createRef(mk, ipCollectionRuntime.getName()));
        ipCollectionRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        session.store(customerId, PropertyName._canonical.name(), gofwRelationshipEntity, debugContext);
    }

    /**
     * A runtime object that has no model key yet gets one looked up or created from its GUID.
     */
    private ModelKey getIPCollectionMk(IPCollectionRuntime ipCollectionRuntime) {
        if (ipCollectionRuntime.getModelKey() != null) {
            return ipCollectionRuntime.getModelKey();
        }
        return sessionUtils.getOrCreateModelKey(this.customerId,
                ipCollectionRuntime.getObjectGuid(), ObjectType.IP_COLLECTION);
    }


    /**
     * Gives the canonical type and the manager id to build the GUID with. NSX types are looked up
     * first, then VC types; an unknown type becomes a generic entity.
     */
    private Pair<String, String> typeAndManagerId(SourceORDestination entity, String primaryManagerId) {
        String type = ModelConstants.nsxTypeToCanonicalType.get(entity.getType());
        String managerId = ((FirewallConfigurationEntity) coreObj.getVendorObject()).getManagerId();
        String moid = entity.getValue();
        if (type != null) {
            if (type.equalsIgnoreCase(IPSet.ENTITY_TYPE)) {
                // "ipset-" followed by a UUID splits into an empty string and the UUID, so the
                // length is 2 and the entry becomes a universal IP set under the primary manager;
                // "ipset-7" fails the UUID test and stays an IP set.
                String[] split = moid.split(IPSET_MOID_START);
                //If ipset moid contains UUID, it's universal ipset
                if (split.length == 2 && split[1].matches(UUID_FORMAT)) {
                    managerId = primaryManagerId;
                    type = UniversalIPSet.ENTITY_TYPE;
                }
            } else if (type.equalsIgnoreCase(SecurityGroup.ENTITY_TYPE)) {
                String[] split = moid.split(SG_MOID_START);
                //If security group moid contains UUID, it's universal SecurityGroup
                if (split.length == 2 && split[1].matches(UUID_FORMAT)) {
                    managerId = primaryManagerId;
                    type = UniversalSecurityGroup.ENTITY_TYPE;
                }
            }
        } else {
            // VC types always map to the VC manager id; a universal wire first switches to the
            // primary manager, so its VC is the one registered for the primary.
            type = ModelConstants.nsxVcTypeToCanonicalType.get(entity.getType());
            if (type != null && type.equalsIgnoreCase(VxlanLayer2Network.ENTITY_TYPE) && VMwareModelUtils.isUniversalWireMoRef(moid)) {
                managerId = primaryManagerId;
            }

            //Map firewall objectType to VC manager
            try {
                VmwareUtils vmwareUtils = new VmwareUtils(this.session);
                Optional<VCManager> vc = vmwareUtils.getVCForNSX(customerId, managerId);
                if (vc.isPresent()) {
                    VCManager manager = vc.get();
                    managerId = manager.getManagerId();
                } else {
                    // This and any lookup failure are caught and rethrown as RuntimeException, so
                    // an unregistered VC fails the whole rule task.
                    throw new RuntimeException("VC Not yet registered for NSX" + managerId);
                }
            } catch (Exception e) {
                logger.error("Failed to retrieve vc manager for nsx {}", managerId);
                throw new RuntimeException(e);
            }
        }
        // A type found in neither map still goes through the VC lookup above before it falls back
        // to a generic entity.
        if (type == null) {
            logger.warn("Failed to map {} vendor type to any model, mapping to generic entity", entity.getType());
            type = GenericEntity.ENTITY_TYPE;
        }
        return Pair.of(type, managerId);
    }
}

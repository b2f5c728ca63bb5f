/*
 * Maps the NSX NAT rules of one logical router (a vrf) onto a stored NatFunction and its NatRule
 * entities, and collects the change messages (SDMs) that go with it. process first calls
 * shouldProcessNat. If the vrf has no NAT rules or is single arm, deleteNatFunction clears the
 * router's NAT references and queues deletes for the NatFunction and for the domains the vrf owns.
 * Otherwise mapNatFunction builds, filters and stores the rules and the function. It then queues
 * deletes for natted IP entities that no remaining rule references, plus one inventory change
 * message. Every message is appended to one list held by the instance, so repeated calls to
 * process keep adding to it.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.NatFunction;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.RuleWrapper;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.flow.base.NattedIpEntityInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.vmware.nsx.core.EdgeNatRule;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.NatRuleType;
import com.pelvanix.model.vmware.nsxt.core.NSXTEdgeNatRule;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NatFunctionService {

    private static final Logger logger = LoggerFactory.getLogger(NatFunctionService.class);
    /**
     * Rule type that isNatRuleAllowed accepts, compared case-insensitively, for every object type
     * except NSXT_EDGE_NAT_RULE.
     */
    private static final String NAT_RULE_TYPE_USER = "user";
    /**
     * Original address value that getNatRule turns into the originalAddressAny flag;
     * getIpAddresses also yields no addresses for it.
     */
    private static final String NAT_ADDRESS_ANY = "any";

    private final ISession session;
    private final SessionUtils sessionUtils;
    private final InventoryUtils inventoryUtils;
    private final DebugContext debugContext;

    /**
     * Shared output of process, deleteNatFunction, the domain deletes and mapNatFunction; process
     * returns this same list, so messages from earlier calls on this instance stay in it.
     */
    private final List<SelfDescribingMessageDO> sdms;
    private final Layer3DomainHelper l3DomainHelper;

    /**
     * When true, mapNatFunction skips every input rule, so the NatFunction is stored with an empty
     * rule set, NAT is marked disabled and the vrf's domains are deleted.
     */
    private final boolean disableNat;
    /**
     * Decides which NatRule class getNatRule creates, whether every rule is allowed, how
     * getRouterInterface finds the interface, and whether the admin domain is deleted together
     * with the NAT domain.
     */
    private final ObjectType natRuleObjectType;
    private final NattedIpEntityService nattedIpEntityService;

    /**
     * Only session and l3DomainHelper are checked for null; objectType is not checked here,
     * although later methods call getNumber and equals on it.
     */
    public NatFunctionService(ISession session, Layer3DomainHelper l3DomainHelper, boolean disableNat,
            ObjectType objectType) {
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(l3DomainHelper, "Layer3DomainHelper");

        this.session = session;
        this.l3DomainHelper = l3DomainHelper;
        sessionUtils = new SessionUtils(session);
        inventoryUtils = new InventoryUtils(session);
        debugContext = DebugContext.create(this.getClass().getName());

        sdms = Lists.newArrayList();
        this.disableNat = disableNat;
        this.natRuleObjectType = objectType;
        nattedIpEntityService = new NattedIpEntityService(session, l3DomainHelper);
    }

    /*
     * Maps the nat rules of the vrf into a NatFunction, or deletes the existing
     * NatFunction when nat is not to be processed for the vrf.
     */
    public List<SelfDescribingMessageDO> process(int customerId, @Nonnull LogicalRouter logicalRouter,
            @Nonnull Map<Integer, RouterInterface> indexToRouterInterfaces, Features features) {
        Preconditions.checkNotNull(logicalRouter, "LogicalRouter");
        try {
            // shouldProcessNat returns true only when features, its NAT section and its rule list
            // are all present and the list is non-empty, so the chain of getters on the
            // mapNatFunction line cannot hit a null.
            boolean processNat = shouldProcessNat(logicalRouter, features);
            if (!processNat) {
                // delete all nat rules;
                logger.info("Don't process nat for vrf {} and delete if nat exists ", logicalRouter.getModelKey());
                deleteNatFunction(customerId, logicalRouter);
                return sdms;
            }
            mapNatFunction(customerId, features.getNat().getNatRules().getNatRule(), logicalRouter,
                    indexToRouterInterfaces);
        } catch (Exception e) {
            logger.error("Error in processing nat data for vrf guid={}, customerId={}", logicalRouter.getObjectGuid(),
                    customerId, e);
            // Unchecked exceptions are rethrown as they are and checked ones are wrapped in a
            // RuntimeException, so callers need not declare Exception; any messages already
            // appended to sdms stay in the list.
            throw Throwables.propagate(e);
        }

        return sdms;
    }

    /**
     * NAT is processed only when the rule list is non-empty and the vrf is not single arm; a null
     * Features, a missing NAT section or an empty rule list each return false, which leads to
     * deletion.
     */
    private boolean shouldProcessNat(LogicalRouter vrf, Features features) throws Exception {
        if (features == null) {
            logger.info("Features are null for vrf {}", vrf.getModelKey());
            return false;
        }

        if (features.getNat() == null || features.getNat().getNatRules() == null
                || NullOrEmpty.isTrue(features.getNat().getNatRules().getNatRule())) {
            logger.info("Nat feature is not enabled for vrf {}", vrf.getModelKey());
            return false;
        }
        // Nat is not processed for a single arm VRF
        if (isSingleArm(vrf)) {
            logger.info("VRF {} is single arm", vrf.getModelKey());
            // The load balancer check only adds a log line; a single arm vrf returns false whether
            // or not the load balancer is enabled.
            if (features.getLoadBalancer() != null && features.getLoadBalancer().isEnabled()) {
                logger.info("Load Balancer is enabled for vrf {}", vrf.getModelKey());
            }
            return false;
        }
        logger.info("Process nat for vrf {}", vrf.getModelKey());
        return true;
    }

    /**
     * Loads the router's interfaces by model key and counts those that are connected and have at
     * least one IP address. Example: three interfaces, two connected, only one of those with
     * addresses, gives a count of 1, so the vrf is single arm. A count of 0 or 2 or more is not
     * single arm, so NAT is processed.
     */
    private boolean isSingleArm(LogicalRouter vrf) throws Exception {
        // process routerInterface
        Iterable<RouterInterface> ris = (Iterable) this.sessionUtils.getEntities(
                Reference.toModelKeys(vrf.getRouterInterfaces()), BaseCoreEntity.PropertyName._canonical.name()).get();

        long validRICount = StreamSupport.stream(ris.spliterator(), false).filter(NetworkInterface::isConnected)
                .filter(ri -> NullOrEmpty.isFalse(ri.getIpAddresses())).count();
        logger.info("Connected RI count {} for vrf {}", validRICount, vrf.getModelKey());

        return validRICount == 1;
    }

    /**
     * The router's references are cleared only on the in-memory object passed in. The NatFunction
     * guid is derived from the router guid exactly as in mapNatFunction, so this finds the
     * function an earlier mapping created. A missing function is only logged.
     */
    private void deleteNatFunction(int customerId, @Nonnull LogicalRouter logicalRouter) throws Exception {
        logicalRouter.setNatFunction(null);
        logicalRouter.setNatEnabled(false);

        final String natFunctionGuid = GuidUtils.getNatFunctionGuid(logicalRouter.getObjectGuid());
        NatFunction natFunction = (NatFunction) sessionUtils
                .get(customerId, natFunctionGuid, ObjectType.NAT_FUNCTION,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        if (natFunction == null) {
            logger.info("NatFunction doesn't exist for guid {} and customerId {}", natFunctionGuid, customerId);
        } else {
            sdms.add(inventoryUtils.generateDeleteSDM(natFunction.getModelKey(), this.getClass().getName(),
                    "L3GraphTrigger"));
        }
        // Domains are handled even when no NatFunction was found, so a leftover domain is still
        // removed.
        deleteL3Domain(customerId, logicalRouter);
    }

    /**
     * Collects the natted IP entity guids of the deleted rules and removes those still used by a
     * current rule. It returns one delete-change SDM per remaining guid, keyed by that guid and
     * stamped with the session start time. Example: deleted rules use guids A and B and a current
     * rule uses B, so only A gets a message. It builds its own local list, which the caller
     * appends to the shared field.
     */
    public List<SelfDescribingMessageDO> createNattedIpEntityGuidsToBeDeleted(int customerId,
            LogicalRouter logicalRouter, Set<ModelKey> deletedRulesMks, Set<ModelKey> existingRulesMk) throws Exception {

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        Set<NattedIpEntityService.NatRuleTypeIpGuid> deletedIpGuids = new HashSet<>();
        Set<NattedIpEntityService.NatRuleTypeIpGuid> existingIpGuids = new HashSet<>();

        for (ModelKey modelKey : existingRulesMk) {
            NatRule natRule = (NatRule) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            existingIpGuids.addAll(nattedIpEntityService.getNatIpEntitiesGuids(natRule));
        }

        for (ModelKey mk : deletedRulesMks) {
            NatRule natRule = (NatRule) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            deletedIpGuids.addAll(nattedIpEntityService.getNatIpEntitiesGuids(natRule));
        }

        // Done after both sets are complete, so a guid shared by a deleted rule and a current rule
        // is never deleted.
        deletedIpGuids.removeAll(existingIpGuids);
        logger.info("deletedNatRuleTypeIpGuids size {}", deletedIpGuids.size());

        deletedIpGuids.forEach(deletedGuids -> {
            NattedIpEntityInfo.Builder builder = NattedIpEntityInfo.newBuilder();
            builder.setNatIpGuid(deletedGuids.guid()).setVrfMk(logicalRouter.getModelKey().getKey());
            SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
            sdmBuilder.setSourceId(this.getClass().getName()).setCustomerId(customerId)
                    .setHashKey(deletedGuids.guid()).setTimestamp(this.session.getSessionInitTime())

                    .setType("com.pelvanix.model.change.NattedIpEntityServiceDeleteChange")
                    .addPayloads(builder.build().toByteString());
            // Add to sdm list
            sdms.add(sdmBuilder.build());
        });

        return sdms;
    }

    /**
     * Only edge NAT rules own an admin (layer 3) domain, so NSX-T rules delete just the NAT
     * domain.
     */
    private void deleteL3Domain(int customerId, @Nonnull LogicalRouter logicalRouter) throws Exception {

        // for edge nat rules the admin domain is deleted as well
        if (this.natRuleObjectType == ObjectType.EDGE_NAT_RULE) {
            deleteAdminDomain(customerId, logicalRouter);
        }
        deleteNatDomain(customerId, logicalRouter);
    }

    /**
     * Deletes the router's layer 3 domain only when it exists, is not the customer's default
     * domain, and names this router as its vrf. Before the delete message is queued, the router is
     * re-pointed at the default domain, so it never keeps a reference to a domain being deleted. A
     * domain owned by another vrf is left alone.
     */
    private void deleteAdminDomain(int customerId, @Nonnull LogicalRouter logicalRouter)
            throws InterruptedException, ExecutionException {
        if (logicalRouter.getLayer3Domain() != null) {
            NsxFlowContext l3 = (NsxFlowContext) session
                    .get(logicalRouter.getLayer3Domain().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (l3 == null) {
                logger.info("L3 is null for vrf {}", logicalRouter.getModelKey());
            } else if (l3DomainHelper.isDefaultIpDomain(customerId, l3.getModelKey())) {
                logger.info("L3 {} is default for vrf {}", l3.getModelKey(), logicalRouter.getModelKey());
            } else {
                Reference vrfMk = l3.getVrf();
                if (vrfMk != null && vrfMk.getModelKey().equals(logicalRouter.getModelKey())) {
                    logicalRouter.setLayer3Domain(
                            sessionUtils.createRef(customerId, Layer3Domain.DEFAULT_DOMAIN, ObjectType.LAYER3_DOMAIN));
                    logger.info("Delete L3 {} for vrf {}", l3.getModelKey(), logicalRouter.getModelKey());
                    sdms.add(inventoryUtils.generateDeleteSDM(l3.getModelKey(), this.getClass().getName(),
                            "L3GraphTrigger"));
                } else {
                    logger.info("Vrf {} is not border vrf for l3 {}", logicalRouter.getModelKey(), l3.getModelKey());
                }
            }
        }
    }

    /**
     * Mirrors deleteAdminDomain for the NAT domain. A missing reference, a missing entity, the
     * global NAT domain, or a domain with no vrf set each return without change. Only the vrf the
     * domain names re-points itself to the global NAT domain and queues the delete.
     */
    private void deleteNatDomain(int customerId, LogicalRouter logicalRouter) throws Exception {
        if (logicalRouter.getNatDomain() == null) {
            logger.info("NatDomain not set for vrf {}", logicalRouter.getModelKey());
            return;
        }
        NatDomain natDomain = (NatDomain) session.get(logicalRouter.getNatDomain().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (natDomain == null) {
            logger.info("NatDomain is null for vrf {} and natDomain {}", logicalRouter.getModelKey(),
                    logicalRouter.getNatDomain().getModelKey());
            return;
        } else if (l3DomainHelper.isGlobalNatDomain(natDomain)) {
            logger.info("NatDomain {} is default for vrf {}", logicalRouter.getNatDomain().getModelKey(),
                    logicalRouter.getModelKey());
            return;
        }

        if (natDomain.getVrf() == null) {
            logger.info("Vrf is not set for natDomain {}", logicalRouter.getNatDomain().getModelKey());
            return;
        }
        if (natDomain.getVrf().getModelKey().equals(logicalRouter.getModelKey())) {
            logicalRouter.setNatDomain(new Reference(l3DomainHelper.getGlobalNatDomain(customerId)));
            logger.info("Delete NatDomain {} for vrf {}", natDomain.getModelKey(),
                    logicalRouter.getModelKey());
            sdms.add(inventoryUtils.generateDeleteSDM(natDomain.getModelKey(),
                    this.getClass().getName(), "L3GraphTrigger"));
        }
    }

    /*
     * Check if NatFunction already exist otherwise create one and update the NatRefs.
     */
    private void mapNatFunction(int customerId, @Nonnull List<com.pelvanix.model.vmware.nsx.v4_0.NatRule> natRuleList,
            @Nonnull LogicalRouter logicalRouter, @Nonnull Map<Integer, RouterInterface> indexToRouterInterfaces)
            throws Exception {
        // Sequence numbers start at 1 and advance only for allowed rules, in input order. Example:
        // rules typed user, internal, user on a non NSX-T edge get sequence 1 and 2, and the
        // internal one is skipped.
        final String vrfGuid = logicalRouter.getObjectGuid();
        int seqId = 1;

        Set<RuleWrapper> rules = Sets.newHashSet();
        Set<ModelKey> existingRulesMk = Sets.newHashSet();
        final String natFunctionGuid = GuidUtils.getNatFunctionGuid(vrfGuid);
        NatFunction natFunction = (NatFunction) sessionUtils.getOrCreateObject(customerId, natFunctionGuid,
                ObjectType.NAT_FUNCTION, BaseCoreEntity.PropertyName._canonical.name());
        // Captured before the rule set is replaced, so it can be compared with the new references
        // below to find deleted rules and to build the inventory change.
        final Set<Reference> oldNatRules = natFunction.getNatRuleRefs();
        natFunction.setNatRules(null);

        Reference natFunctionRef = sessionUtils.createRef(customerId, natFunctionGuid, ObjectType.NAT_FUNCTION);
        boolean isNatEnabled = false;
        logger.info("Disable nat policy={} for customer={}", disableNat, customerId);
        if (!disableNat) {
            // emptyIfNull lets a null list behave like an empty one, which stores a NatFunction
            // with no rules.
            for (com.pelvanix.model.vmware.nsx.v4_0.NatRule natRule : CollectionUtils.emptyIfNull(natRuleList)) {
                final NatRule rule = getNatRule(natRule, logicalRouter.getName(), logicalRouter.getManager(), vrfGuid,
                        natFunctionRef, indexToRouterInterfaces);
                boolean isRuleAllowed = isNatRuleAllowed(natRule);
                // NAT counts as enabled once any rule is both enabled and allowed; an allowed but
                // disabled rule is still stored and referenced, but does not enable NAT.
                isNatEnabled = isNatEnabled || (rule.isEnabled() && isRuleAllowed);
                logger.info("Nat Rule details:: NatRuleId={} for vrf={}, enabled={}, isAllowed={}", rule.getRuleId(),
                        logicalRouter.getModelKey(), rule.isEnabled(), isRuleAllowed);
                if (isRuleAllowed) {
                    // Each allowed rule is stored before the function that refers to it, and its
                    // model key is kept so its natted IP entities are not deleted below.
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rule, debugContext);
                    // add it into rules for current Nat Function
                    RuleWrapper ruleWrapper = new RuleWrapper(seqId, Reference.createCanonicalRef(rule));
                    rules.add(ruleWrapper);
                    existingRulesMk.add(rule.getModelKey());
                    seqId++;
                }
            }
        }
        // now update NatFunction
        natFunction.setNatRules(rules);
        // The function is stored after all rules, so its references point to rules already written
        // in this run.
        natFunction.setVrf(Reference.createCanonicalRef(logicalRouter));
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), natFunction, debugContext);

        logicalRouter.setNatFunction(Reference.createCanonicalRef(natFunction));
        logicalRouter.setNatEnabled(isNatEnabled);

        if (!isNatEnabled) {
            // No enabled and allowed nat rule, so the domains of the vrf are dropped
            deleteL3Domain(customerId, logicalRouter);
        }

        // Rules referenced before but not now, compared by model key; when nothing was removed no
        // natted IP lookups are made.
        Set<ModelKey> deletedMks = getDeletedNatRuleMks(oldNatRules, natFunction.getNatRuleRefs());
        logger.info("Size of deleted Nat Rule {}", deletedMks.size());
        if (deletedMks.size() > 0) {
            sdms.addAll(
                    createNattedIpEntityGuidsToBeDeleted(customerId, logicalRouter, deletedMks, existingRulesMk));
        }
        // Generate and add SDM for ref change
        SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(oldNatRules, natFunction.getNatRuleRefs(),
                this.getClass().getName());
        if (sdm != null) {
            sdms.add(sdm);
        }
    }

    /**
     * Sets.difference returns a view of old minus new by model key. Example: old {r1, r2, r3} and
     * new {r1, r3} give {r2}.
     */
    private Set<ModelKey> getDeletedNatRuleMks(Set<Reference> oldNatRules, Set<Reference> newNatRules) {
        Set<ModelKey> oldModelKeys = oldNatRules.stream().map(Reference::getModelKey).collect(Collectors.toSet());
        Set<ModelKey> currentModelKeys = newNatRules.stream().map(Reference::getModelKey).collect(Collectors.toSet());
        return Sets.difference(oldModelKeys, currentModelKeys);
    }

    /**
     * NSX-T edge rules are always allowed; for other types only a rule type equal to "user",
     * ignoring case, is allowed, and a null rule type is rejected because equalsIgnoreCase returns
     * false for null.
     */
    private boolean isNatRuleAllowed(com.pelvanix.model.vmware.nsx.v4_0.NatRule rule) {
        if (ObjectType.NSXT_EDGE_NAT_RULE.getNumber() == this.natRuleObjectType.getNumber()) {
            return true;
        }
        return NAT_RULE_TYPE_USER.equalsIgnoreCase(rule.getRuleType());
    }

    /**
     * The guid is derived from the vrf guid and the rule id, so the same rule on the same vrf maps
     * to the same stored rule in every run. The name joins the two in brackets; for example vrf
     * "edge-1" with rule id 7 gives "[edge-1]-[7]".
     */
    private NatRule getNatRule(@Nonnull com.pelvanix.model.vmware.nsx.v4_0.NatRule natRule, String vrfName,
            Reference manager, @Nonnull String vrfGuid, @Nonnull Reference natFunctionRef,
            @Nonnull Map<Integer, RouterInterface> indexToRouterInterfaces) {
        final NatRule rule = getNatRule();
        rule.setObjectGuid(GuidUtils.getNatRuleGuid(vrfGuid, natRule.getRuleId()));
        rule.setName(String.format("[%s]-[%s]", vrfName, String.valueOf(natRule.getRuleId())));
        rule.setNatFunction(natFunctionRef);

        // Each optional input field is copied only when present; absent fields keep whatever the
        // freshly created rule holds.
        Optional.ofNullable(natRule.isEnabled()).ifPresent(rule::setEnabled);
        Optional.ofNullable(natRule.isLoggingEnabled()).ifPresent(rule::setLoggingEnabled);
        Optional.ofNullable(natRule.getRuleId()).ifPresent(ruleId -> rule.setRuleId(String.valueOf(ruleId)));
        Optional.ofNullable(natRule.getAction()).ifPresent(action -> rule.setType(getTypeFromAction(action)));
        Optional.ofNullable(natRule.getOriginalAddress()).ifPresent(rule::setOriginalAddressString);
        Optional.ofNullable(natRule.getTranslatedAddress()).ifPresent(rule::setTranslatedAddressString);
        // The "any" flag is set from a case-insensitive comparison, and a null address gives
        // false.
        rule.setOriginalAddressAny(NAT_ADDRESS_ANY.equalsIgnoreCase(natRule.getOriginalAddress()));
        rule.setOriginalIpAddresses(getIpAddresses(natRule.getOriginalAddress()));
        rule.setTranslatedIpAddresses(getIpAddresses(natRule.getTranslatedAddress()));
        Optional.ofNullable(natRule.getOriginalPort()).ifPresent(rule::setOriginalPortString);
        Optional.ofNullable(natRule.getTranslatedPort()).ifPresent(rule::setTranslatedPortString);
        Optional.ofNullable(natRule.getProtocol()).ifPresent(rule::setProtocol);
        Optional.ofNullable(natRule.getDnatMatchSourceAddress()).ifPresent(rule::setDnatMatchSourceAddressString);
        Optional.ofNullable(natRule.getSnatMatchDestinationAddress())
                .ifPresent(rule::setSnatMatchDestinationAddressString);
        Optional.ofNullable(natRule.getDescription()).ifPresent(rule::setDescription);
        Optional.ofNullable(natRule.getRuleType()).ifPresent(rule::setRuleType);
        Optional.ofNullable(natRule.getRulePriority())
                .ifPresent(rulePriority -> rule.setRulePriority(String.valueOf(rulePriority)));
        Optional.ofNullable(natRule.getIcmpType()).ifPresent(icmpType -> rule.setIcmpType(String.valueOf(icmpType)));
        Optional.ofNullable(natRule.getIcmpCode()).ifPresent(icmpCode -> rule.setIcmpCode(String.valueOf(icmpCode)));
        Optional.ofNullable(natRule.getDnatMatchSourcePort())
                .ifPresent(dnatMatchSourcePort -> rule.setDnatMatchSourcePortString(String.valueOf(dnatMatchSourcePort)));
        Optional.ofNullable(natRule.getSnatMatchDestinationPort()).ifPresent(
                snatMatchDestinationPort -> rule.setSnatMatchDestinationPortString(String.valueOf(snatMatchDestinationPort)));

        // For unset values, set it to "null"
        if (Strings.isNullOrEmpty(rule.getIcmpType())) {
            rule.setIcmpType("null");
        }
        if (Strings.isNullOrEmpty(rule.getIcmpCode())) {
            rule.setIcmpCode("null");
        }
        if (Strings.isNullOrEmpty(rule.getRulePriority())) {
            rule.setRulePriority("null");
        }

        if (manager != null) {
            rule.setManager(manager);
        }
        // NAT pass becomes a three-state string: a null input gives "null", true gives "Yes",
        // false gives "No".
        if (NullOrEmpty.isTrue(natRule.isNatPass())) {
            rule.setNatPass("null");
        } else if (String.valueOf(natRule.isNatPass()).equalsIgnoreCase("true")) {
            rule.setNatPass("Yes");
        } else {
            rule.setNatPass("No");
        }

        // A missing interface is only logged; the rule is still returned and stored, just without
        // an interface reference.
        RouterInterface nic = getRouterInterface(natRule, indexToRouterInterfaces);
        if (nic == null) {
            logger.error("Nic not found for index={}, vrf={}", natRule.getVnic(), vrfGuid);
        } else {
            rule.setRouterInterface(Reference.createCanonicalRef(nic));
        }
        return rule;
    }

    /**
     * Looks up the vnic index first. Only for NSX-T edge rules with no vnic does it use the rule
     * id as the map key instead. It returns null when neither lookup applies or matches.
     */
    private RouterInterface getRouterInterface(com.pelvanix.model.vmware.nsx.v4_0.NatRule natRule,
            Map<Integer, RouterInterface> indexToRouterInterfaces) {
        RouterInterface nic = null;
        if (natRule.getVnic() != null) {
            nic = indexToRouterInterfaces.get(natRule.getVnic());
        } else if (this.natRuleObjectType.getNumber() == ObjectType.NSXT_EDGE_NAT_RULE.getNumber()) {
            nic = indexToRouterInterfaces.getOrDefault(natRule.getRuleId(), null);
        }
        return nic;
    }

    /**
     * The addresses of an NSX address string (one address, a range "a-b" or a CIDR, comma
     * separated), parsed as IPSet parses its raw list; a range is kept as the prefixes that cover
     * it. "any" and a null string give none.
     */
    private static Set<IpAddress> getIpAddresses(String address) {
        Set<IpAddress> addresses = new LinkedHashSet<>();
        for (IpAddressRange range : IpAddressUtils.parseIpRanges(address)) {
            Util.prefixListFromIpRange(IpAddressUtils.intToIp(range.getStart()), IpAddressUtils.intToIp(range.getEnd()))
                    .forEach(prefix -> addresses.add(IpAddress.createFromCidr(prefix)));
        }
        return addresses;
    }

    /**
     * Creates the concrete rule class for the configured object type: EdgeNatRule for edge rules
     * and NSXTEdgeNatRule for NSX-T edge rules.
     */
    private NatRule getNatRule() {
        NatRule rule = null;
        if (this.natRuleObjectType.equals(ObjectType.EDGE_NAT_RULE)) {
            return new EdgeNatRule();
        } else if (this.natRuleObjectType.getNumber() == ObjectType.NSXT_EDGE_NAT_RULE.getNumber()) {
            return new NSXTEdgeNatRule();
        }
        return rule;
    }

    /**
     * The five known NSX actions map one to one onto the core rule types of the same name; any
     * other action becomes OTHER_TYPE.
     */
    private com.pelvanix.model.core.NatRuleType getTypeFromAction(@Nonnull NatRuleType action) {
        switch (action) {
        case SNAT:
            return com.pelvanix.model.core.NatRuleType.SNAT;
        case DNAT:
            return com.pelvanix.model.core.NatRuleType.DNAT;
        case NO_SNAT:
            return com.pelvanix.model.core.NatRuleType.NO_SNAT;
        case NO_DNAT:
            return com.pelvanix.model.core.NatRuleType.NO_DNAT;
        case REFLEXIVE:
            return com.pelvanix.model.core.NatRuleType.REFLEXIVE;
        default:
            return com.pelvanix.model.core.NatRuleType.OTHER_TYPE;
        }
    }
}

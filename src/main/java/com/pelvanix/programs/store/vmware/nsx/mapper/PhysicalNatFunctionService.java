/*
 * Builds or removes the NAT function of one logical router (VRF) from a list of vendor-neutral NAT
 * rules for Fortinet and Check Point devices. process picks the path: with no rules it clears the
 * router's NAT link and queues a delete message for its NAT function; with rules, mapNatFunction
 * turns each one into a vendor NatRule through getNatRule, stores it, and stores the NAT function
 * with the new ordered rule set. The router object is changed in place but not stored here.
 * Messages go into one list that lives as long as the instance, and each call to process returns
 * that same list.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.NatFunction;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RuleWrapper;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.firewall.GenericNatRule;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.mapper.converter.PortConverterUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.physical.core.CheckpointNatRule;
import com.pelvanix.model.vmware.physical.core.FortinetNatRule;
import com.pelvanix.programs.store.firewall.GenericBaseFirewallStoreConfigProgram;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhysicalNatFunctionService {

   private static final Logger         logger           = LoggerFactory
            .getLogger(NatFunctionService.class);

   private static final String         NAT_RULE_TYPE_USER = "user";

   private final ISession              session;
   private final SessionUtils          sessionUtils;
   private final InventoryUtils        inventoryUtils;
   private final DebugContext          debugContext;

   /**
    * Outgoing messages collected by the delete and map paths; nothing in this class clears it.
    */
   private final List<SelfDescribingMessageDO> sdms;
   private final Layer3DomainHelper    l3DomainHelper;
   /**
    * When true, the NAT function is still stored, but with an empty rule set and NAT marked
    * disabled on the router.
    */
   private final boolean               disableNat;
   private final ObjectType            natRuleObjectType;

   public PhysicalNatFunctionService(ISession session, Layer3DomainHelper l3DomainHelper,
            boolean disableNat, ObjectType objectType) {
      Preconditions.checkNotNull(session, "ISession");
      Preconditions.checkNotNull(l3DomainHelper, "Layer3DomainHelper");
      this.session = session;
      this.l3DomainHelper = l3DomainHelper;
      this.sessionUtils = new SessionUtils(session);
      this.inventoryUtils = new InventoryUtils(session);
      this.debugContext = DebugContext.create(this.getClass().getName());
      this.sdms = Lists.newArrayList();
      this.disableNat = disableNat;
      this.natRuleObjectType = objectType;
   }

   private boolean shouldProcessNat(List<GenericNatRule> genericNatRules) {
      // True only when the list is neither null nor empty.
      boolean processNat = NullOrEmpty.isFalse(genericNatRules);
      return processNat;
   }

   public List<SelfDescribingMessageDO> process(int customerId, LogicalRouter logicalRouter,
                                                List<GenericNatRule> genericNatRules, String managerId,
                                                Map<String, Reference> riRefMap, String vendor) {
      try {
         boolean processNat = shouldProcessNat(genericNatRules);
         if (!processNat) {
            logger.info("Don't process nat for vrf {} and delete if nat exists ",
                        logicalRouter.getModelKey());
            // A failed delete is logged and ignored, so the caller still gets the messages queued
            // so far.
            try {
               deleteNatFunction(customerId, logicalRouter);
            } catch (Exception e) {
               logger.error("Could not delete nat function", e);
            }
            return sdms;
         }
         mapNatFunction(customerId, genericNatRules, logicalRouter, managerId, riRefMap, vendor);
         return sdms;
      } catch (Exception e) {
         logger.error("Error while processing nat rule {}", e);
         throw Throwables.propagate(e);
      }
   }

   private void mapNatFunction(int customerId, List<GenericNatRule> natRuleList,
                               LogicalRouter logicalRouter,
                               String managerId, Map<String, Reference> riRefMap, String vendor)
            throws Exception {

      String vrfGuid = logicalRouter.getObjectGuid();
      int seqId = 1;
      Set<RuleWrapper> rules = Sets.newHashSet();
      // The NAT function guid is derived from the VRF guid alone, so each VRF has one NAT
      // function, which is reused if it already exists.
      String natFunctionGuid = GuidUtils.getNatFunctionGuid(vrfGuid);
      NatFunction natFunction = (NatFunction) sessionUtils.getOrCreateObject(customerId,
                                                                             natFunctionGuid,
                                                                             ObjectType.NAT_FUNCTION,
                                                                             BaseCoreEntity.PropertyName._canonical.name());
      // The previous rule references are saved before the rules are cleared, so the change message
      // below can compare the old and new sets.
      Set<Reference> oldNatRules = natFunction.getNatRuleRefs();
      natFunction.setNatRules(null);
      Reference natFunctionRef =
               sessionUtils.createRef(customerId, natFunctionGuid, ObjectType.NAT_FUNCTION);
      boolean isNatEnabled = false;
      logger.info("Disable nat policy={} for customer={}", disableNat, customerId);
      if (!disableNat) {
         for (GenericNatRule natRule : CollectionUtils.emptyIfNull(natRuleList)) {
            NatRule rule = getNatRule(customerId, natRule, logicalRouter.getName(),
                                      logicalRouter.getManager(), vrfGuid, natFunctionRef,
                                      managerId, riRefMap, vendor);
            // NAT counts as enabled on the router if at least one rule is enabled; for rules with
            // enabled flags false, true, false the result is true.
            isNatEnabled = isNatEnabled || rule.isEnabled();
            logger.info("Nat Rule details:: NatRuleId={} for vrf={}, enabled={}, isAllowed={}",
                        rule.getRuleId(), logicalRouter.getModelKey(), rule.isEnabled());
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rule, debugContext);
            // Sequence numbers start at 1 and follow the order of the input list, so the second
            // rule gets 2.
            RuleWrapper ruleWrapper = new RuleWrapper(seqId, Reference.createCanonicalRef(rule));
            rules.add(ruleWrapper);
            seqId++;
         }
      }
      // With NAT disabled this stores an empty set, so the change message below reports every
      // earlier rule as removed.
      natFunction.setNatRules(rules);
      natFunction.setVrf(Reference.createCanonicalRef(logicalRouter));
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), natFunction, debugContext);
      logicalRouter.setNatFunction(Reference.createCanonicalRef(natFunction));
      logicalRouter.setNatEnabled(isNatEnabled);
      SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(oldNatRules,
                                                                         natFunction.getNatRuleRefs(),
                                                                         getClass().getName());
      // The change message is added only when one is returned.
      if (sdm != null) {
         sdms.add(sdm);
      }
   }

   /**
    * Vendor must equal "Fortinet" or "Check Point" ignoring case; anything else throws and aborts
    * the whole mapping. The guid comes from the VRF guid and the rule priority (empty when the rule
    * has none), and two rules with the same priority on one VRF share a guid.
    */
   private NatRule getNatRule(int customerId, GenericNatRule natRule, String vrfName, Reference manager,
                              String vrfGuid, Reference natFunctionRef, String managerId,
                              Map<String, Reference> riRefMap, String vendor) throws Exception {
      NatRule vendorNatRule;
      if (vendor.equalsIgnoreCase("Fortinet")) {
         vendorNatRule = new FortinetNatRule();
      } else if (vendor.equalsIgnoreCase("Check Point")) {
         vendorNatRule = new CheckpointNatRule();
      } else {
         throw new RuntimeException("Neither Fortinet rule or Checkpoint rule encountered " + vendor);
      }
      vendorNatRule.setObjectGuid(GuidUtils.
              getNatRuleGuid(vrfGuid, natRule.getRulePriority()));

      if (NullOrEmpty.isFalse(natRule.getName())) {
         vendorNatRule.setName(natRule.getName());
      } else {
         // Without a name, the VRF name and the priority are used; VRF "edge-1" with priority 5
         // gives "[edge-1]-[5]".
         vendorNatRule.setName(String.format("[%s]-[%s]", vrfName, natRule.getRulePriority()));
      }

      vendorNatRule.setNatFunction(natFunctionRef);
      Optional.of(natRule.getEnabled()).ifPresent(vendorNatRule::setEnabled);
      Optional<String> ruleIdOptional = Optional.ofNullable(natRule.getRuleId());
      // A missing or empty rule id is stored as the literal text "null".
      if (ruleIdOptional.isPresent() && NullOrEmpty.isFalse(ruleIdOptional.get())) {
         vendorNatRule.setRuleId(ruleIdOptional.get());
      } else {
         vendorNatRule.setRuleId("null");
      }
      Optional.ofNullable(natRule.getType())
              .ifPresent(action -> vendorNatRule.setType(getTypeFromAction(action)));
      Optional.ofNullable(natRule.getRulePriority())
              .ifPresent(rulePriority -> vendorNatRule.setRulePriority(String.valueOf(rulePriority)));
      vendorNatRule.setLoggingEnabled(natRule.getLogEnable());

      List<String>  originalAddressList = natRule.getOriginalIPsList();
      String originalIp = String.join(",", originalAddressList);
      if (NullOrEmpty.isFalse(originalIp)) {
         vendorNatRule.setOriginalAddressString(originalIp);
      }
      List<String>  translatedAddressList = natRule.getTranslatedIPsList();
      String translatedIp = String.join(",", translatedAddressList);
      if (NullOrEmpty.isFalse(translatedIp)) {
         vendorNatRule.setTranslatedAddressString(translatedIp);
      }

      List<Ref> srcRefList = natRule.getSrcInterfaceList();
      Set<Reference> sourceRouterInterface = new HashSet<>();
      // Each source interface is looked up in riRefMap by a guid built from the managerId
      // argument; refs with no entry are dropped, and if none match, the rule records "ANY" as its
      // source interface.
      for(Ref ref : srcRefList) {
         String guid = generateRouterInterfaceGuid(managerId, ref.getVendorId(), "", vendor);
         Reference riRef = riRefMap.get(guid);
         if (riRef != null) {
            sourceRouterInterface.add(riRef);
         }
      }
      if (NullOrEmpty.isFalse(sourceRouterInterface)) {
         vendorNatRule.setSourceRouterInterface(sourceRouterInterface);
      } else {
         vendorNatRule.setAnySourceRouterInterface("ANY");
      }

      // Both service ports go through getServicePortString, which returns "ANY" for an empty
      // service or one with no port ranges.
      String origServicePortString = getServicePortString(natRule.getOriginalService(), customerId, vendor, session, managerId);
      vendorNatRule.setOriginalPortString(origServicePortString);

      String transServicePortString = getServicePortString(natRule.getTranslatedService(), customerId, vendor, session, managerId);
      vendorNatRule.setTranslatedPortString(transServicePortString);

      List<Ref> destRefList = natRule.getDstInterfaceList();
      Set<Reference> destinationRouterInterface = new HashSet<>();
      for(Ref ref : destRefList) {
         // Unlike the source loop, the destination guid uses each ref's own manager id rather than
         // the managerId argument.
         String guid = generateRouterInterfaceGuid(ref.getManagerId(), ref.getVendorId(), "", vendor);
         Reference riRef = riRefMap.get(guid);
         if (riRef != null) {
            destinationRouterInterface.add(riRef);
         }
      }
      if (NullOrEmpty.isFalse(destinationRouterInterface)) {
         vendorNatRule.setDestinationRouterInterface(destinationRouterInterface);
      } else {
         vendorNatRule.setAnyDestinationRouterInterface("ANY");
      }
      // Empty ICMP type, ICMP code and priority, and always the NAT pass field, are stored as the
      // literal text "null".
      if (Strings.isNullOrEmpty(vendorNatRule.getIcmpType())) {
         vendorNatRule.setIcmpType("null");
      }
      if (Strings.isNullOrEmpty(vendorNatRule.getIcmpCode())) {
         vendorNatRule.setIcmpCode("null");
      }
      if (Strings.isNullOrEmpty(vendorNatRule.getRulePriority())) {
         vendorNatRule.setRulePriority("null");
      }
      vendorNatRule.setNatPass("null");

      if (manager != null) {
         vendorNatRule.setManager(manager);
      }

      return vendorNatRule;

   }

   /**
    * The router's NAT link and flag are cleared in memory first, so the router is updated even
    * when no NAT function exists; a delete message is queued only when one is found.
    */
   private void deleteNatFunction(int customerId, @Nonnull LogicalRouter logicalRouter)
            throws Exception {
      logicalRouter.setNatFunction(null);
      logicalRouter.setNatEnabled(false);
      String natFunctionGuid = GuidUtils.getNatFunctionGuid(logicalRouter.getObjectGuid());
      NatFunction natFunction = (NatFunction)
               sessionUtils.get(customerId, natFunctionGuid, ObjectType.NAT_FUNCTION,
                        BaseCoreEntity.PropertyName._canonical.name())
                        .get();
      if (natFunction == null) {
         logger.info("NatFunction doesn't exist for guid {} and customerId {}",
                     natFunctionGuid, customerId);
         return;
      }
      sdms.add(inventoryUtils.generateDeleteSDM(natFunction.getModelKey(), getClass().getName(),
                                                "L3GraphTrigger"));
   }

   /**
    * Matching is exact and case-sensitive; for example "snat" or "PAT" both map to OTHER_TYPE.
    */
   private NatRuleType getTypeFromAction(@Nonnull String action) {
      switch (action) {
         case "SNAT":
            return NatRuleType.SNAT;
         case "DNAT":
            return NatRuleType.DNAT;
         case "NO_NAT":
            return NatRuleType.NO_NAT;
         default:
            return NatRuleType.OTHER_TYPE;
      }
   }

   /**
    * The vendor match here is exact, while getNatRule ignores case. Both callers pass an empty
    * interface name, so both branches reduce to the guid of the vendor id and manager id.
    */
   private String generateRouterInterfaceGuid(
           String managerId, String deviceVendorId, String interfaceName,
           String vendor) {
      switch (vendor) {
         case "Check Point":
            return (new GenericGuid(deviceVendorId,managerId).getGuid() + interfaceName);
         default:
            return (new GenericGuid(deviceVendorId + interfaceName, managerId).getGuid());
      }
   }

   /**
    * A ref counts as empty only when its vendor id, manager id and name are all null or empty.
    */
   public static boolean isRefEmpty(Ref ref) {
      return NullOrEmpty.isTrue(ref.getVendorId()) && NullOrEmpty.isTrue(ref.getManagerId()) && NullOrEmpty.isTrue(ref.getName());
   }

   /**
    * Resolves the service ref to a stored reference, turns it into port ranges, and joins them
    * with commas. Ranges 80-80 and 8000-8080 give "80,8000-8080", in the order the range set is
    * iterated.
    */
   private static String getServicePortString(Ref service, int customerId, String vendor, ISession session,
                                        String managerId) throws Exception {
      if (isRefEmpty(service)) {
         return "ANY";
      }
      Reference serviceReference =
              GenericBaseFirewallStoreConfigProgram.getReferenceFromRef(service, customerId, vendor,
                      session.getConfigStore(), managerId);
      Set<Range> serviceRanges = PortConverterUtils.convertToRange(session, false,
              Sets.newHashSet(serviceReference));
      if (NullOrEmpty.isTrue(serviceRanges)) {
         logger.warn("No port range detected for {}", service);
         return "ANY";
      }
      List<String> servicePortRanges = serviceRanges.stream()
              .map( sr -> {
                      // A single-port range is written as one number instead of "80-80".
                      if (sr.getStart() == sr.getEnd()) {
                         return String.valueOf(sr.getStart());
                      } else {
                         return String.format("%d-%d", sr.getStart(), sr.getEnd());
                      }
              })
              .collect(Collectors.toList());
      return String.join(",", servicePortRanges);
   }

}

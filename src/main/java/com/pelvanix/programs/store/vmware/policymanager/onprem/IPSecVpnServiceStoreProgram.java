/*
 * Converts one NSX policy IPSecVpnService record into an IPSecVPNService entity plus its bypass
 * rule entities, linked to the tier-0 router, the rules and policy-based VPN sessions. transform
 * parses the JSON, requires a tier0Id entry, and builds the rules through IPSecVpnRulesService. It
 * compares old and new rule keys, then old and new session keys, and turns each change into an
 * inventory message. Sessions come from Base64-encoded parent-child relations, and their count
 * goes to the limits event service. Finally it adds a message that sets the VPN service on the
 * logical router.
 */
package com.pelvanix.programs.store.vmware.policymanager.onprem;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.vmware.nsx_policy.model.IPSecVpnService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerParentChildRelation;
import com.pelvanix.events.EntityLimitsBasedEventGeneratorService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class IPSecVpnServiceStoreProgram extends BaseNsxPolicyStoreConfigProgram {

  /**
   * String.split takes a regex, so the pipe is escaped; "a|b" splits into two endpoints.
   */
  private static final String SESSION_DELIMITER_REGEX = "\\|";

  @Override
  protected List<IEntity> transform(BasePolicyCoreEntity bvo, int customerId,
                                    List<SelfDescribingMessageDO> sdms) {

    logger.info("Starting transform for {} customerId {}", bvo.getVendorObject().getEntityId(),
            customerId);

    // The result list starts with the base class's entities; the early return below drops them.
    List<IEntity> ret = super.transform(bvo, customerId, sdms);
    PolicyManagerEntity entity = bvo.getVendorObject();

    Stopwatch sw = Stopwatch.createStarted();
    // GUIDs here use the hostname extracted from the manager id, while manager references come
    // from getManagerRef on the whole entity.
    String managerId = CommonUtils.extractHostname(entity.getManagerId());
    Reference managerRef = getManagerRef(bvo, customerId);

    try {

      IPSecVpnService service = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(
              entity.getEntityData(), IPSecVpnService.class);
      // Uses the enabled flag when present and false when it is null, which avoids unboxing a null
      // Boolean.
      boolean enabled = NullOrEmpty.isFalse(service.getEnabled()) ? service.getEnabled() : false;

      // The service GUID uses the "L3VpnContext" label with the entity id.
      String vpnServiceGuid = GuidUtils.getNSXPolicyManagerEntityGuid(
          "L3VpnContext", managerId, entity.getEntityId());

      IPSecVPNService vpnService = sessionUtilsProxy.getOrCreateObject(customerId,
          vpnServiceGuid, ObjectType.IPSEC_VPN_SERVICE,
          BaseCoreEntity.PropertyName._canonical.name());

      vpnService.setEnabled(enabled);
      vpnService.setName(service.getDisplayName());
      vpnService.setManager(managerRef);

      List<String> tier0Path = getAssociatedEntityValue(entity.getAssociatedEntities(),
              "tier0Id");

      // Without a tier-0 path nothing is returned for this service.
      if (NullOrEmpty.isTrue(tier0Path)) {
        logger.error("Tier0 id not found in associated entities for IPSecVPNService id {} "
                + "manager {}", entity.getEntityId(), managerId);
        return Collections.emptyList();
      }

      // Only the first tier-0 path is used as the logical router.
      String providerPath = tier0Path.iterator().next();

      Reference providerRef = getProviderReference(customerId, managerId, providerPath);

      Reference vpnServiceRef = sessionUtilsProxy.createRef(customerId, vpnServiceGuid,
              ObjectType.IPSEC_VPN_SERVICE);

      vpnService.setLogicalRouter(providerRef);

      IPSecVpnRulesService rulesService = new IPSecVpnRulesService(customerId, sessionUtilsProxy,
              managerId, enabled, getManagerRef(bvo, customerId));

      List<IPSecVPNPolicyRule> ipSecVPNPolicyRules =
              rulesService.convertToCoreModelEntity(service.getBypassRules());

      // Rules get their back-reference to the service after conversion, since IPSecVpnRulesService
      // does not know the service reference.
      ipSecVPNPolicyRules.forEach(r -> r.setIpsecVPNService(vpnServiceRef));
      ret.addAll(ipSecVPNPolicyRules);

      logger.info("Added {} bypass rules for customer id {}, IPSecVpnService {}",
          ipSecVPNPolicyRules.size(), customerId, service.getDisplayName());

      Set<Reference> policyRulesRef =
           ipSecVPNPolicyRules.stream().map(r -> sessionUtilsProxy.createRef(customerId,
               r.getObjectGuid(), ObjectType.IPSEC_VPN_POLICY_RULE)).collect(Collectors.toSet());

      Set<ModelKey> newRulesMks = new HashSet<>(Reference.toModelKeys(policyRulesRef));
      Set<ModelKey> oldRulesMks = new HashSet<>(Reference.toModelKeys(vpnService
          .getBypassRules()));
      SelfDescribingMessageDO rulesSdm = inventoryUtils.getInventoryChangeSDMForMks(oldRulesMks,
          newRulesMks, this.getClass().getName());
      if (rulesSdm != null) {
        sdms.add(rulesSdm);
      }
      vpnService.setBypassRules(policyRulesRef);

      Set<Reference> sessions = Sets.newHashSet();

      if (NullOrEmpty.isFalse(entity.getAssociatedEntities())) {
        for (KeyValue kv: entity.getAssociatedEntities()) {
          if (kv.getKey().equals("L3VpnSessionId")) {
            PolicyManagerParentChildRelation relation =
                PolicyManagerParentChildRelation.parseFrom(Base64.getDecoder().decode(kv
                    .getValue()));
            for (String session : relation.getChildrenList()) {
              String[] endpoints = session.split(SESSION_DELIMITER_REGEX);

              if (endpoints.length != 2) {
                logger.warn("Invalid endpoints of session {}. Skipping it.", kv.getValue());
                continue;
              }

              // The session GUID depends on endpoint order, so "a|b" and "b|a" give different
              // sessions.
              String sessionGuid = GuidUtils.getIpSecVpnSessionGuid(endpoints[0], endpoints[1]);

              sessions.add(sessionUtilsProxy.createRef(customerId, sessionGuid,
                  ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION));
            }
          }
        }
      }
      // When no session entries exist, the new set is empty and all previously linked sessions are
      // reported as removed.
      Set<ModelKey> newSessionsMks = new HashSet<>(Reference.toModelKeys(sessions));
      Set<ModelKey> oldSessionsMks = new HashSet<>(Reference.toModelKeys(vpnService
          .getIpsecVPNSessions()));
      SelfDescribingMessageDO sessionSdm = inventoryUtils
          .getInventoryChangeSDMForMks(oldSessionsMks,
              newSessionsMks, this.getClass().getName());
      if (sessionSdm != null) {
        sdms.add(sessionSdm);
      }
      vpnService.setIpsecVPNSessions(sessions);

      // The count is the number of distinct session references, checked against the policy-based
      // session limit for this manager.
      generateEntityLimitExceededEvent(sdms, sessions, managerRef);

      // currentTime is passed through to the helper for the logical-router message.
      SelfDescribingMessageDO setIPSecVPNinLRSDM = new IPSecVpnHelper()
          .createSetIPSecVPNinLRSDM(vpnServiceRef, providerRef, providerPath, this.getClass()
              .getName(), customerId, currentTime);

      logger.info("Created an IPSecVPNInLR.set SDM for customer {}, IPSecVPNService {}, "
          + "Logical Router {} ", customerId, vpnServiceGuid, providerPath);
      sdms.add(setIPSecVPNinLRSDM);
      ret.add(vpnService);
      logger.info("Completed transform for IPSec Vpn Service entity in {} ms",
              sw.elapsed(TimeUnit.MILLISECONDS));
    } catch (Exception e) {
      logger.error("Could not transform IPSec Vpn Service entity {} for customer {}",
              bvo.getVendorObject().getEntityId(), customerId, e);
      // Checked exceptions are wrapped in a RuntimeException, unchecked ones rethrown as they are.
      throw Throwables.propagate(e);
    } finally {
      // Runs on the early return and on exceptions too; elapsed() after stop still returns the
      // measured time.
      sw.stop();
    }

    logger.info("Completed transform of IPSec Vpn Service entity {} for customer {} in {} ms",
            bvo.getVendorObject().getEntityId(), customerId,
            sw.elapsed(TimeUnit.MILLISECONDS));
    return ret;
  }

  /**
   * Resolves a tier-0 path into a logical router reference using the same GUID scheme keyed by
   * hostname and path.
   */
  private Reference getProviderReference(int customerId, String managerId, String
          providerPath) {
    String providerGuid =  getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER,
            managerId, providerPath);
    return sessionUtilsProxy.createRef(customerId, providerGuid, ObjectType.LOGICAL_ROUTER);
  }

  /**
   * Generate a sdm for Limits exceeded events.
   */
  private void generateEntityLimitExceededEvent(List<SelfDescribingMessageDO> sdms,
                                                Set<Reference> sessions,
                                                Reference managerRef) throws Exception {
    // Reports the session count for this manager to the shared limits event service, which may
    // append an event message to sdms.
    EntityLimitsBasedEventGeneratorService eventGeneratorService =
        EntityLimitsBasedEventGeneratorService.getDefaultInstance(session);

    ObjectType ot = ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION;

    eventGeneratorService.processEntityCount(managerRef.getModelKey(), sessions.size(), ot, sdms);
  }
}

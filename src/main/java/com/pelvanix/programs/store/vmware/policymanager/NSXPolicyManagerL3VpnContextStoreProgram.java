/*
 * Maps a policy manager L3 VPN context record into an IPSec VPN service and its bypass rules. The
 * context JSON becomes an L3VpnContext, and the service is fetched or created under a GUID built
 * from the manager host and entity id, then linked to the manager and to the logical router named
 * by the context's parent path. Bypass rules are converted by L3VpnRulesService and sessions are
 * decoded from associated values. For each of the two, old and new model keys are passed to
 * inventoryUtils, and any SDM it returns is appended to sdms before the service's set is replaced.
 * A final SDM asks for the service reference to be set on the logical router, and failures are
 * logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx_policy.model.L3VpnContext;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerParentChildRelation;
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
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class NSXPolicyManagerL3VpnContextStoreProgram extends BaseNsxPolicyStoreConfigProgram {
   // Delimiter to split local and peer endpoints in a session
   private static final String SESSION_DELIMITER_REGEX = "\\|";

   @Override
   protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
      logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);
      // super.transform is not called, so the result holds only the converted bypass rules
      // followed by the VPN service.
      List<IEntity> ret = Lists.newArrayList();
      PolicyManagerEntity entity = newObj.getVendorObject();
      Stopwatch sw = Stopwatch.createStarted();
      String managerId = CommonUtils.extractHostname(entity.getManagerId());
      Reference managerRef = getManagerRef(newObj, customerId);

      try {
         L3VpnContext context =
               PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(entity.getEntityData(), L3VpnContext.class);
         // A missing enabled flag counts as false, and the same value is handed to the rules
         // service.
         boolean enabled = NullOrEmpty.isFalse(context.getEnabled()) ? context.getEnabled() : false;
         // The GUID is built from the literal L3VpnContext, the manager host and the entity id, so
         // the same context from the same manager maps to the same service on every run.
         String vpnServiceGuid = GuidUtils.getNSXPolicyManagerEntityGuid("L3VpnContext", managerId, entity.getEntityId());
         IPSecVPNService vpnService = (IPSecVPNService) sessionUtils.getOrCreateObject(customerId, vpnServiceGuid, ObjectType.IPSEC_VPN_SERVICE,
               BaseCoreEntity.PropertyName._canonical.name());
         vpnService.setEnabled(enabled);
         vpnService.setName(context.getDisplayName());
         vpnService.setManager(managerRef);
         // The guid creator derives the logical router GUID from the manager host and the
         // context's parent path; only a reference is built here, and no router object is loaded.
         Reference providerRef = getProviderReference(customerId, managerId, context);
         Reference vpnServiceRef = sessionUtils.createRef(customerId, vpnServiceGuid, ObjectType.IPSEC_VPN_SERVICE);
         vpnService.setLogicalRouter(providerRef);

         // bypass rules
         L3VpnRulesService rulesService = new L3VpnRulesService(customerId, sessionUtils, managerId, enabled,
               getManagerRef(newObj, customerId));
         List<IPSecVPNPolicyRule> ipSecVPNPolicyRules = rulesService.convertToCoreModelEntity(context.getBypassRules());
         // All the rules will have reference to VPN service
         ipSecVPNPolicyRules.forEach(r -> r.setIpsecVPNService(vpnServiceRef));
         ret.addAll(ipSecVPNPolicyRules);
         logger.info("Added {} bypass rules for customer id {}, L3VpnContext {}", ipSecVPNPolicyRules.size(), customerId,
               context.getDisplayName());

         // set bypass rules
         Set<Reference> policyRulesRef = ipSecVPNPolicyRules.stream()
               .map(r -> sessionUtils.createRef(customerId, r.getObjectGuid(), ObjectType.IPSEC_VPN_POLICY_RULE))
               .collect(Collectors.toSet());

         Set<ModelKey> newRulesMks = new HashSet<ModelKey>();
         Set<ModelKey> oldRulesMks = new HashSet<ModelKey>();
         newRulesMks.addAll(Reference.toModelKeys(policyRulesRef));
         // The old keys must be read before setBypassRules replaces the service's rules; read
         // afterwards, old and new would be identical.
         oldRulesMks.addAll(Reference.toModelKeys(vpnService.getBypassRules()));
         SelfDescribingMessageDO rulesSdm =
               inventoryUtils.getInventoryChangeSDMForMks(oldRulesMks, newRulesMks, this.getClass().getName());
         // A null result from the inventory helper is skipped rather than added to sdms.
         if (rulesSdm != null) {
            sdms.add(rulesSdm);
         }
         vpnService.setBypassRules(policyRulesRef);

         // sessions
         Set<Reference> sessions = Sets.newHashSet();
         if (NullOrEmpty.isFalse(entity.getAssociatedEntities())) {
            for (KeyValue kv : entity.getAssociatedEntities()) {
               // Only entries keyed L3VpnSessionId are read; each holds Base64 of a serialized
               // PolicyManagerParentChildRelation whose children are session strings.
               if (kv.getKey().equals("L3VpnSessionId")) {
                  PolicyManagerParentChildRelation relation =
                        PolicyManagerParentChildRelation.parseFrom(Base64.getDecoder().decode(kv.getValue()));

                  for (String session : relation.getChildrenList()) {
                     String[] endpoints = session.split(SESSION_DELIMITER_REGEX);
                     // For example, a|b splits into two endpoints and is kept, while a|b|c gives
                     // three and a| gives one (split drops trailing empty strings), so both are
                     // skipped.
                     if (endpoints.length != 2) {
                        logger.warn("Invalid endpoints of session {}. Skipping it.", kv.getValue());
                        continue;
                     }
                     // session GUID built from the local and peer endpoints
                     String sessionGuid = GuidUtils.getIpSecVpnSessionGuid(endpoints[0], endpoints[1]);

                     sessions
                           .add(sessionUtils.createRef(customerId, sessionGuid, ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION));
                  }
               }
            }
         }

         Set<ModelKey> newSessionsMks = new HashSet<ModelKey>();
         Set<ModelKey> oldSessionsMks = new HashSet<ModelKey>();
         newSessionsMks.addAll(Reference.toModelKeys(sessions));
         // As with the bypass rules, the old session keys are read before setIpsecVPNSessions
         // replaces them.
         oldSessionsMks.addAll(Reference.toModelKeys(vpnService.getIpsecVPNSessions()));
         SelfDescribingMessageDO sessionSdm =
               inventoryUtils.getInventoryChangeSDMForMks(oldSessionsMks, newSessionsMks, this.getClass().getName());
         if (sessionSdm != null) {
            sdms.add(sessionSdm);
         }
         vpnService.setIpsecVPNSessions(sessions);

         // add an SDM to set the vpn service reference to the LR.
         SelfDescribingMessageDO setIPSecVPNinLRSDM = new IPSecVpnHelper().createSetIPSecVPNinLRSDM(vpnServiceRef, providerRef, context.getParentPath(),
               this.getClass().getName(), customerId, currentTime);
         logger.info("Created an IPSecVPNInLR.set SDM for customer {}, IPSecVPNService {}, Logical Router {} ", customerId,
               vpnServiceGuid, context.getParentPath());
         sdms.add(setIPSecVPNinLRSDM);
         ret.add(vpnService);
         logger.info("Completed transform for L3 VPN Context entity in {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
      }
      catch (Exception e) {
         logger.error("Could not transform L3 VPN Context entity {} for customer {}",
               newObj.getVendorObject().getEntityId(), customerId, e);
         throw Throwables.propagate(e);
      }
      finally {
         sw.stop();
      }
      logger.info("Completed transform of L3 VPN Context entity {} for customer {} in {} ms",
            newObj.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));
      return ret;
   }

   /**
    * Builds the logical router reference from the same manager host and parent path inputs, so
    * repeated runs for one context point at the same router GUID.
    */
   private Reference getProviderReference(int customerId, String managerId, L3VpnContext context) {
      String providerGuid = getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER, managerId, context.getParentPath());
      return sessionUtils.createRef(customerId, providerGuid, ObjectType.LOGICAL_ROUTER);
   }
}

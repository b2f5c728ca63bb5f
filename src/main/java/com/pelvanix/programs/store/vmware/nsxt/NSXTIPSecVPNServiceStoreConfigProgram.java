/*
 * Turns one stored NSX-T IPSec VPN service record into core-model entities. It parses the record's
 * JSON into the vendor IPSecVPNService, then fetches or creates the canonical NSXTIPSecVPNService
 * under a guid built from the vendor id and the manager hostname. It fills in the service's fields
 * and logical-router reference, and converts its bypass rules. It resolves its sessions from a
 * Base64 protobuf held in the record's associated entities. References that were stored before but
 * are now absent get delete SDMs appended to the caller's list, and one SDM linking the service to
 * its logical router is always appended on success.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.IPSecVPNService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTIPSecVPNServiceAssociatedSessions;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNService;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class NSXTIPSecVPNServiceStoreConfigProgram extends
        BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {


    /**
     * String.split takes a regex, so the pipe must be escaped; an unescaped "|" is an empty
     * alternation and would split between every character.
     */
    private static final String SESSION_DELIMITER_REGEX="\\|";

    /**
     * Returns the bypass-rule entities followed by the service entity, and appends delete and link
     * SDMs to sdms as a side effect.
     */
    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = Lists.newArrayList();

        NSXTEntity nsxtEntity = newObj.getVendorObject();

        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);

        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        // The same hostname feeds both the service guid and the logical-router guid, so both stay
        // consistent for one manager.
        String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());

        try {
            com.vmware.nsx.model.IPSecVPNService vendorObject =
                    mapper.readValue(nsxtEntity.getEntityData(), com.vmware.nsx.model.IPSecVPNService.class);

            // The guid is stable for the same vendor id and manager, so on later runs
            // getOrCreateObject returns the previously stored service, whose old reference sets
            // the diffs below compare against.
            String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_IPSEC_VPN_SERVICE, vendorObject.getId(), managerId);
            NSXTIPSecVPNService ipSecVPNService = (NSXTIPSecVPNService) sessionUtils.getOrCreateObject(customerId,
                    guid,
                    ObjectType.NSXT_IPSEC_VPN_SERVICE,
                    BaseCoreEntity.PropertyName._canonical.name());

            Reference vpnServiceRef =  sessionUtils.createRef(customerId, guid, ObjectType.NSXT_IPSEC_VPN_SERVICE);
            Reference managerRef = getManagerRef(newObj, customerId);

            ipSecVPNService.setName(vendorObject.getDisplayName());
            ipSecVPNService.setVendorId(vendorObject.getId());
            ipSecVPNService.setAssetIdentifier(vendorObject.getId());
            ipSecVPNService.setManager(managerRef);

            // The router guid comes from the manager, the vendor logical-router id and the literal
            // "default"; only a reference is created, the router itself is not loaded.
            String logicalRouterGuid = RouterGuidUtils.getLogicalRouterGuid(managerId,
                    vendorObject.getLogicalRouterId(), "default");
            Reference logicalRouterRef = sessionUtils.createRef(customerId, logicalRouterGuid, ObjectType.LOGICAL_ROUTER);
            ipSecVPNService.setLogicalRouter(logicalRouterRef);
            ipSecVPNService.setEnabled(vendorObject.getEnabled());

            IPSecVPNRulesConverter rulesConverter =
                    new IPSecVPNRulesConverter(customerId, sessionUtils, managerId, managerRef);

            //Bypass rules
            List<IPSecVPNPolicyRule> byPassRules = rulesConverter.convertToCoreModelEntity(vendorObject.getBypassRules());

            // Each rule points back at this service.
            byPassRules.forEach(r -> r.setIpsecVPNService(vpnServiceRef));
            ret.addAll(byPassRules);

            logger.info("Added {} bypass rules for customer id {}, IPSecVPNService {}",
                    byPassRules.size(), customerId, vendorObject.getDisplayName());

            // Collected into a set, so rules that map to the same guid collapse to one reference.
            Set<Reference> byPassRulesRef = byPassRules.stream()
                    .map( r-> sessionUtils.createRef(customerId, r.getObjectGuid(),
                            ObjectType.IPSEC_VPN_POLICY_RULE))
                    .collect(Collectors.toSet());

            // Sets.difference is a view of stored references missing from the new set; e.g. old
            // {A,B} and new {B,C} gives {A}, so one delete SDM for A. It is consumed before
            // setBypassRules replaces the stored set.
            Sets.SetView<Reference> deletedRules = Sets.difference(ipSecVPNService.getBypassRules(), byPassRulesRef);
            generateDeleteSDMs(sdms, vpnServiceRef.getModelKey(), deletedRules);

            ipSecVPNService.setBypassRules(byPassRulesRef);

            //VPN Sessions
            Set<Reference> sessions = Sets.newHashSet();

            // Only entries keyed "associated_sessions" are read; if several carry that key, their
            // sessions accumulate into one set.
            if(NullOrEmpty.isFalse(nsxtEntity.getAssociatedEntities())) {
                for(KeyValue kv : nsxtEntity.getAssociatedEntities()) {
                    if(kv.getKey().equals("associated_sessions")) {
                        NSXTIPSecVPNServiceAssociatedSessions.Builder associatedSessionsBuilder =
                                NSXTIPSecVPNServiceAssociatedSessions.newBuilder();
                        // The value is a Base64-encoded serialized protobuf, merged into an empty
                        // builder.
                        associatedSessionsBuilder.mergeFrom(Base64.decodeBase64(kv.getValue()));

                        List<String> associatedSessions  = associatedSessionsBuilder.build().getAssociatedSessionsList();

                        if(NullOrEmpty.isFalse(associatedSessions)) {
                            for(String session : associatedSessions) {
                                String[] endpoints = session.split(SESSION_DELIMITER_REGEX);

                                if(endpoints.length != 2) {
                                    logger.warn("Invalid endpoints of session {}. Skipping it.", session);
                                    continue;
                                }

                                // Endpoint order is passed through as given to build the session
                                // guid.
                                String sessionGuid = GuidUtils.getIpSecVpnSessionGuid(endpoints[0], endpoints[1]);
                                sessions.add(sessionUtils.createRef(
                                        customerId, sessionGuid,
                                        ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION));
                            }
                        }

                    }
                }
            }

            // With no associated sessions the new set is empty, so every previously stored session
            // reference gets a delete SDM.
            Sets.SetView<Reference> deletedSessions = Sets.difference(ipSecVPNService.getIpsecVPNSessions(), sessions);
            generateDeleteSDMs(sdms, vpnServiceRef.getModelKey(), deletedSessions);
            ipSecVPNService.setIpsecVPNSessions(sessions);

            SelfDescribingMessageDO setIPSecVPNinLRSDM = new IPSecVpnHelper()
                        .createSetIPSecVPNinLRSDM(vpnServiceRef,
                                logicalRouterRef,
                                vendorObject.getLogicalRouterId(),
                                this.getClass().getName(),
                                customerId,
                                currentTime);
            logger.info("Created an IPSecVPNInLR.set SDM for customer {}, IPSecVPNService {}, Logical Router {} ",
                    customerId, guid, logicalRouterGuid);

            sdms.add(setIPSecVPNinLRSDM);

            // The service is added after its rules.
            ret.add(ipSecVPNService);
        } catch (Exception e) {
            logger.error("Error in storing NSX-T IPSecVPNService for customerId {} and managerId {}",
                    customerId, managerId, e);
            // Throwables.propagate rethrows unchecked and wraps checked exceptions; ret is
            // discarded, though delete SDMs appended earlier remain in sdms.
            throw Throwables.propagate(e);
        }


        return ret;
    }


}

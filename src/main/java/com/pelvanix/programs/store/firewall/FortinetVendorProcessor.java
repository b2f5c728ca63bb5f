/*
 * Handles Fortinet specifics for generic firewall data. process tries four association keys on
 * every data object, and processNatRules converts the device's NAT rules through
 * PhysicalNatFunctionService, tagged with ObjectType.FORTINET_NAT_RULE and the label "Fortinet".
 */
package com.pelvanix.programs.store.firewall;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.firewall.GenericFirewallAssociation;
import com.pelvanix.model.firewall.GenericFirewallDevice;
import com.pelvanix.model.firewall.GenericNatRule;
import com.pelvanix.model.firewall.core.GenericFirewallData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsx.mapper.PhysicalNatFunctionService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FortinetVendorProcessor extends GenericBaseFirewallStoreConfigProgram.VendorProcessor {
    private static Logger logger = LoggerFactory.getLogger(FortinetVendorProcessor.class);

    public FortinetVendorProcessor(String vendor) {
        super(vendor);
    }

    @Override
    List<SelfDescribingMessageDO> processNatRules(ISession session, Object vendorObject, Layer3DomainHelper layer3DomainHelper, boolean disableNat, int customerId, LogicalRouter router, Map<String, Reference> riRefMap) {
        try {
            // The service and the cast come before the router check, so a vendorObject that is not
            // a GenericFirewallDevice reaches the catch even when there is no router.
            PhysicalNatFunctionService natFunctionService = new PhysicalNatFunctionService(session, layer3DomainHelper, disableNat, ObjectType.FORTINET_NAT_RULE);
            GenericFirewallDevice genericFirewallDevice = (GenericFirewallDevice) vendorObject;
            List<GenericNatRule> genericNatRules = genericFirewallDevice.getNatRulesList();

            // A null router gives a new empty list and skips the NAT service call.
            if(router == null) {
                return new ArrayList<>();
            }
            return natFunctionService.process(customerId, router, genericNatRules, genericFirewallDevice.getManagerId(), riRefMap, "Fortinet");

        } catch (Exception e) {
            // On any exception this returns null rather than an empty list, so callers see null
            // here and an empty list for a missing router.
            logger.error("error processing nat rules in Fortinet", e);
            return null;
        }
    }

    @Override
    public void process(GenericFirewallData dataObject, Object vendorObject, int customerId, String managerId, ISession session) throws Exception {
        // The associations are read once, and each key is tried against the same list in this
        // order: adom, vdom, realized policy, then config entity.
        List<GenericFirewallAssociation> vendorAssociations = GenericBaseFirewallStoreConfigProgram.getVendorObjectAssociations(vendorObject);
        GenericBaseFirewallStoreConfigProgram.addAssociationIfExists("adomAssociation", dataObject, vendorAssociations, customerId, managerId, vendor, session.getConfigStore());
        GenericBaseFirewallStoreConfigProgram.addAssociationIfExists("vdomAssociation", dataObject, vendorAssociations, customerId, managerId, vendor, session.getConfigStore());
        GenericBaseFirewallStoreConfigProgram.addAssociationIfExists("realizedPolicyAssociation", dataObject, vendorAssociations, customerId, managerId, vendor, session.getConfigStore());
        GenericBaseFirewallStoreConfigProgram.addAssociationIfExists("configEntityAssociation", dataObject, vendorAssociations, customerId, managerId, vendor, session.getConfigStore());

    }
}

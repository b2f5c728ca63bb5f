/*
 * Builds one NSX-T firewall config object per manager host from an NSX-T entity whose data is a
 * Base64-encoded NSXTFirewallRules protobuf. transform stores the customer id and manager hostname
 * in fields, fetches or creates the firewall object under a guid built from that hostname, and
 * then hands it to map. map decodes the rules, groups the rule references into distributed and
 * edge rule sets, and links the shared exclusion object through createExclusion. map and
 * createExclusion read the fields that transform sets, so they must run after it on the same
 * instance.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.NSXTFirewallRules;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTFirewallConfigData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSXTFirewallConfigStoreConfigProgramV2 extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Overwritten by every transform call and read later by map and createExclusion rather than
     * passed to them as an argument.
     */
    private int customerId;
    protected String managerId;

    /**
     * The exclusion-list store program builds this same guid from the same hostname, so that its
     * exclusion object points back at this firewall.
     */
    public String getObjectGuid(String managerId) {
        return VMwareModelUtils.getObjectGuid("NSXT_FIREWALL", managerId);
    }

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);

        //store fields
        this.customerId = customerId;
        // Only the hostname goes into the guid, so there is one firewall object per manager host.
        // It must be assigned before getObjectGuid is called just below.
        this.managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        try {
            // Returns the existing canonical object when the guid is already stored, so repeated
            // runs update one object instead of adding new ones.
            NSXTFirewallConfigData dataObj = (NSXTFirewallConfigData)sessionUtils.getOrCreateObject(customerId,getObjectGuid(managerId),ObjectType.NSXT_FIREWALL,
                    BaseCoreEntity.PropertyName._canonical.name());
            dataObj.setManager(getManagerRef(newObj, customerId));

            map(dataObj, newObj);

            ret.add(dataObj);
            return ret;

        } catch (Exception e) {
            logger.error("Error in mapping FirewallStatus", e);
            // Wraps any checked exception in a RuntimeException, so the caller sees the failure
            // instead of an empty result.
            throw Throwables.propagate(e);
        }

    }


    protected void map(NSXTFirewallConfigData dataObj, BaseNsxtCoreEntity newObj){
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        NSXTFirewallRules nsxtFirewallRules;
        //decode the Base64 encoded firewall rules from the entity data
        try {

            Base64.Decoder decoder = Base64.getDecoder();
            // Malformed Base64 raises IllegalArgumentException, and bad protobuf bytes fail
            // parseFrom. Both are rethrown below, and the object is left unchanged.
            byte[] fwRules = decoder.decode(nsxtEntity.getEntityData().getBytes());
            nsxtFirewallRules = NSXTFirewallRules.parseFrom(fwRules);
        } catch (Exception e) {
            logger.warn("Invalid FirewallConfig received in JSON");
            throw Throwables.propagate(e);
        }
        // The reference takes the name the object carried when it was read, before setName below
        // replaces it.
        Reference firewallRef = sessionUtils.createRefWithName(customerId, getObjectGuid(managerId), ObjectType.NSXT_FIREWALL, dataObj.getName());

        dataObj.setName("NSX-T Firewall");
        // Starting from empty sets means nothing from an earlier stored version is kept; ip
        // collections and raw services stay empty in this mapping.
        dataObj.setRuleSets(new HashSet<>());
        dataObj.setIpCollections(new HashSet<>());
        dataObj.setRawServices(new HashSet<>());

        //setup rule sets
        RuleSet fwRuleSet = new RuleSet();
        // Distributed firewall rules go in the standard set and edge rules go in the edge set;
        // both refer back to the same firewall.
        fwRuleSet.setType(RuleSetType.NSX_STANDARD);
        fwRuleSet.setFirewall(firewallRef);

        RuleSet edgeRuleSet = new RuleSet();
        edgeRuleSet.setType(RuleSetType.NSXT_EDGE_FIREWALL);
        edgeRuleSet.setFirewall(firewallRef);


        //FirewallRules
        for(String dfwRuleID:nsxtFirewallRules.getDfwRulesList())
        {
            // Rule ids are scoped by manager host, so the same id under two managers gives two
            // different rule objects.
            String guid = VMwareModelUtils.getObjectGuid(dfwRuleID, managerId);
            Reference ruleRef = sessionUtils.createRef(customerId, guid, ObjectType.NSXT_FIREWALL_RULE);
            fwRuleSet.addRule(ruleRef);
        }
        //EdgeFirewallRules
        for(String edgeRuleID:nsxtFirewallRules.getEdgeRulesList())
        {
            String guid = VMwareModelUtils.getObjectGuid(edgeRuleID, managerId);
            Reference ruleRef = sessionUtils.createRef(customerId, guid, ObjectType.NSXT_FIREWALL_RULE);
            edgeRuleSet.addRule(ruleRef);
        }


        Set<RuleSet> ruleSets = new HashSet<>();
        // An empty rule set is left out, so a firewall with no rules of either kind ends up with
        // an empty set of rule sets.
        if(fwRuleSet.size() != 0) {
            ruleSets.add(fwRuleSet);
        }

        if(edgeRuleSet.size() != 0) {
            ruleSets.add(edgeRuleSet);
        }

        dataObj.setRuleSets(ruleSets);

        //create firewall exclusion object for nsxt
        dataObj.setFirewallExclusions(createExclusion(managerId));

    }

    /**
     * Returns a one-element set that refers to the exclusion object under the same guid the
     * exclusion-list program fills. Failures are logged and rethrown.
     */
    private Set<Reference> createExclusion(String managerId) {
        Set<Reference> exclusionSet = new HashSet<>();
        //create firewall exclusion object for nsxt
        try {
            String objGuid = VMwareModelUtils.getObjectGuid("NSXT_FIREWALL_EXCLUSION", managerId);
            exclusionSet.add(sessionUtils.createRefWithName(customerId, objGuid, ObjectType.FIREWALL_EXCLUSION, "NSXT_FIREWALL_EXCLUSION"));

            return exclusionSet;
        } catch (Exception e) {
            logger.error("Failed to get or create object id for NSX-T Firewall exclusion: %s", e);
            throw Throwables.propagate(e);
        }
    }

}

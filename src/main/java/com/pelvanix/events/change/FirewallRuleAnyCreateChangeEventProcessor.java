package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.FirewallRuleMembershipChangeEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public class FirewallRuleAnyCreateChangeEventProcessor extends CreateChangeEventProcessor {

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) {
        ProcessorResult result = super.process(changeEvent, configStore, dataModel, out);
        //if the create is skipped super class skip, return skipped result
        if (result.equals(ProcessorResult.SKIP_RESULT))
            return result;
        // Only CREATE events go further. For other types, only events already added by the
        // superclass keep the result from being skipped.
        if (changeEvent.getEventType() == ChangeEventType.CREATE) {
            EntitySource entitySource = new EntitySource(changeEvent.getEvtTimestamp(),configStore);
            String ruleMkStr = changeEvent.getModelKey();
            ModelKey ruleMk = ModelKey.create(ruleMkStr);
            BaseFirewallRule fwRule = null;
            // A failed lookup returns the superclass result as it stands, without the extra event
            // and without the processed marking below.
            try {
                fwRule = (BaseFirewallRule)entitySource.get(ruleMk).get();
            } catch (Exception e) {
                logger.error("Error while getting firewall rule {}", ruleMk);
                return result;
            }
            // A rule that is missing, matches neither any source nor any destination, or is an
            // edge firewall rule adds no event.
            if ((fwRule != null) && (fwRule.isAnySource() || fwRule.isAnyDestination())
                    && !isNSXTEdgeFirewallRule(fwRule)){
                Reference ruleRef = new Reference(ruleMk);
                ObjectType oType = ObjectType.valueOf(ruleMk.getObjectType());
                FirewallRuleMembershipChangeEvent event = new FirewallRuleMembershipChangeEvent();
                // The related set holds both the rule and its manager, while the changed set holds
                // only the rule. The event is stamped with the change's new timestamp.
                updateBaseEventFields(event, ImmutableSet.of(ruleRef, fwRule.getManager()),
                        ImmutableSet.of(ruleRef),
                        String.format("Entity type %s membership updated", getOTDisplayName(oType)),
                        ObjectType.CHANGE, changeEvent.getNewTimestamp());
                event.setEntity(ruleRef);
                event.setManager(fwRule.getManager());
                event.setSourceAny(fwRule.isAnySource());
                event.setDestinationAny(fwRule.isAnyDestination());
                result.addEvent(event);
            }
        }

        // The count includes events from the superclass, so the result can be marked processed
        // even when this step added none.
        if (result.getEvents().size() > 0) {
            result.addProcessedPropertyPath(getPropertyPath());
            result.setResult(ProcessorResult.Result.PROCESSED);
            logger.info("FirewallRuleAnyCreateChangeEventProcessor producing events size {}", result.getEvents().size());
            return result;
        }
        return ProcessorResult.SKIP_RESULT;
    }

    /**
     * This returns true only for NSXTFirewallRuleData whose firewall type equals "Edge Firewall"
     * exactly. Every other rule class returns false.
     */
    private boolean isNSXTEdgeFirewallRule(BaseFirewallRule fwRule) {
        if (fwRule instanceof NSXTFirewallRuleData) {
            NSXTFirewallRuleData nsxtFirewallRuleData = (NSXTFirewallRuleData)fwRule;
            if ("Edge Firewall".equals(nsxtFirewallRuleData.getFirewallType())) {
                return true;
            }
        }
        return false;
    }
}

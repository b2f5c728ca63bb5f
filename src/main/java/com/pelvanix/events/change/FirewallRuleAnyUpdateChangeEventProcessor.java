/*
 * Turns an UPDATE of a firewall rule's configured property into a membership event when the new
 * value parses as true. The configured property change is selected, its new value is parsed as a
 * boolean, and the rule is loaded as of the event time. Edge firewall rules and false values are
 * skipped. The event's any-source and any-destination flags are copied from the loaded rule rather
 * than from the changed value. Any path that adds no event returns SKIP_RESULT.
 */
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
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public class FirewallRuleAnyUpdateChangeEventProcessor extends BaseChangeEventProcessor {
    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) {
        ProcessorResult result = new ProcessorResult();

        // Only UPDATE events are handled, and every other type is skipped at the bottom of this
        // branch.
        if (changeEvent.getEventType() == ChangeEventType.UPDATE) {
            if (changeEvent.getChangeCount() == 0) {
                logger.info("Skipping event {} as there are no changed properties", changeEvent.getModelKey() );
                return ProcessorResult.SKIP_RESULT;
            }
            // The chosen change comes from selectConfiguredPropertyChange, and with no matching
            // change there is nothing to report.
            PropertyChange pc = selectConfiguredPropertyChange(changeEvent);
            if (pc == null)
                return ProcessorResult.SKIP_RESULT;
            logger.info("Property change null for change event ", changeEvent.getModelKey());
            // A change without a new value adds no event, so the final check returns SKIP_RESULT.
            if (pc.hasNewValue()) {
                // parseBoolean is true only for "true" in any letter case. For example, "TRUE"
                // gives true, while "yes" or an empty value gives false and leads to a skip below.
                boolean anySrcDest = Boolean.parseBoolean(pc.getNewValue());
                ModelKey ruleMk = ModelKey.create(changeEvent.getModelKey());
                Reference ruelRef = new Reference(ruleMk);
                ObjectType oType = ObjectType.valueOf(ruleMk.getObjectType());
                // The rule is read as of the event timestamp, while the event is stamped below
                // with the new timestamp.
                EntitySource entitySource = new EntitySource(changeEvent.getEvtTimestamp(),configStore);

                BaseFirewallRule fwRule = null;
                // A failed lookup skips the whole change rather than raising an event without rule
                // data.
                try {
                    fwRule = (BaseFirewallRule)entitySource.get(ruleMk).get();
                } catch (Exception e) {
                    logger.error("Error while getting firewall rule {}", ruleMk);
                    return ProcessorResult.SKIP_RESULT;
                }
                // A missing rule, an edge firewall rule or a false new value all end in a skip.
                if (fwRule == null || isNSXTEdgeFirewallRule(fwRule) || !anySrcDest)
                    return ProcessorResult.SKIP_RESULT;
                FirewallRuleMembershipChangeEvent event = new FirewallRuleMembershipChangeEvent();
                updateBaseEventFields(event, ImmutableSet.of(ruelRef, fwRule.getManager()),
                        ImmutableSet.of(ruelRef),
                        String.format("Entity type %s membership updated", getOTDisplayName(oType)),
                        ObjectType.CHANGE, changeEvent.getNewTimestamp());
                event.setEntity(ruelRef);
                event.setManager(fwRule.getManager());
                // The flags come from the loaded rule, so an event raised for one side also
                // reports the other side's current state.
                event.setSourceAny(fwRule.isAnySource());
                event.setDestinationAny(fwRule.isAnyDestination());
                result.addEvent(event);
            }
        } else {
            return ProcessorResult.SKIP_RESULT;
        }

        // At most one event is added above, so this marks the result processed whenever that event
        // exists.
        if (result.getEvents().size() > 0) {
            result.addProcessedPropertyPath(getPropertyPath());
            result.setResult(ProcessorResult.Result.PROCESSED);
            logger.info("FirewallRuleAnyUpdateChangeEventProcessor producing events size {}", result.getEvents().size());
            return result;
        }
        return ProcessorResult.SKIP_RESULT;
    }

    /**
     * This returns true only for NSXTFirewallRuleData whose firewall type equals "Edge Firewall"
     * exactly.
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

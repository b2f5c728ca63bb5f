/*
 * Derives firewall rule membership events from UPDATE changes on a virtual machine. Changes to the
 * rule paths contribute their added and deleted rule keys directly. Changes to the rule set paths
 * load the VM's denormalized object once and treat every rule in those rule sets as added. Each
 * collected rule then gets one membership event naming the VM as added or deleted, with the rule's
 * manager when it can be loaded. The result is tagged with a translated-VMs path mapped from the
 * configured property path.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.FirewallRuleMembershipChangeEvent;
import com.pelvanix.model.core.events.MembershipChangeEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleSetDO;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FirewallRuleVMChangeEventProcessor extends MembershipChangeEventProcessor {

    /**
     * The four rule and rule-set paths are matched against incoming property paths and the
     * configured path, while the two translated names are only ever output paths.
     */
    private static final String SRC_TRANSLATED_VMS = "translatedSrcVMs";
    private static final String DST_TRANSLATED_VMS = "translatedDestVMs";
    private static final String SRC_RULES_PATH = "srcRuleSets.rules";
    private static final String DST_RULES_PATH = "destRuleSets.rules";
    private static final String SRC_RULE_SET = "srcRuleSets";
    private static final String DST_RULE_SET = "destRuleSets";

    @Override
    protected MembershipChangeEvent createMembershipEvent() {
        return new FirewallRuleMembershipChangeEvent();
    }

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) {
        logger.info("FirewallRuleVMChangeEventProcessor processing {}", changeEvent.getModelKey());
        ProcessorResult result = new ProcessorResult();
        // Only UPDATE events with at least one property change can produce events, and everything
        // else is skipped.
        if (changeEvent.getEventType() == ChangeEventType.UPDATE) {
            if (changeEvent.getChangeCount() == 0) {
                logger.info("Skipping event {} as there are no changed properties", changeEvent.getModelKey() );
                return ProcessorResult.SKIP_RESULT;
            }
            // The sets remove duplicates across source and destination changes, so a rule changed
            // on both sides yields one event. A rule can still appear in both sets and get both an
            // added and a deleted event.
            Set<ModelKey> addedRuleMks = new HashSet<>();
            Set<ModelKey> deletedRuleMks = new HashSet<>();
            ModelKey vmMk = ModelKey.create(changeEvent.getModelKey());
            VirtualMachineDataDO vmDO = null;
            for (PropertyChange pc: changeEvent.getChangeList()) {
                String propPath = pc.getPropertyPath();
                // The collection entries of the changed property are parsed as model keys. Changes
                // to any path not checked here are ignored.
                if (propPath.equals(SRC_RULES_PATH) || propPath.equals(DST_RULES_PATH)) {
                    Set<ModelKey> addedMks = pc.getAddedToCollectionList().stream().
                            map(key -> ModelKey.create(key)).collect(Collectors.toSet());
                    addedRuleMks.addAll(addedMks);
                    Set<ModelKey> deletedMks = pc.getDeletedFromCollectionList().stream().
                            map(key -> ModelKey.create(key)).collect(Collectors.toSet());
                    deletedRuleMks.addAll(deletedMks);
                } else if (propPath.equals(SRC_RULE_SET) || propPath.equals(DST_RULE_SET)) {
                    //When rulesets are added to vm directly. propPath will be srcRuleSets and dstRuleSets
                    if (vmDO == null) {
                        try {
                            vmDO = ConfigStoreUtils.<VirtualMachineDataDO>retrieveDenormObjectAsync(configStore, vmMk, VirtualMachineDataDO.newBuilder(),
                                    Clock.instance().getCurrentTimeMillis() ).get();
                        } catch (Exception e) {
                            logger.error("Error while getting vm data {}", vmMk, e);
                            return ProcessorResult.SKIP_RESULT;
                        }
                    }
                    // Every rule in the VM's current source or destination rule sets counts as
                    // added, not only the newly attached ones. Rule set changes never contribute
                    // deleted rules.
                    if (vmDO != null) {
                        if (propPath.equals(SRC_RULE_SET) && vmDO.getSrcRuleSetsList() != null) {
                            addedRuleMks.addAll(getRuleMks(vmDO.getSrcRuleSetsList()));
                        } else if (propPath.equals(DST_RULE_SET) && vmDO.getDestRuleSetsList() != null) {
                            addedRuleMks.addAll(getRuleMks(vmDO.getDestRuleSetsList()));
                        }
                    }
                }
            }
            logger.info("added rules change size {}, deleted rules change size {} for vm {} ",
                    addedRuleMks.size(), deletedRuleMks.size(), changeEvent.getModelKey());
            // Added rules are handled before deleted ones, and each call appends one event to the
            // result.
            addedRuleMks.forEach(addedRuleMk -> createRuleVmChangeEvent(configStore, changeEvent, result, addedRuleMk, true));
            deletedRuleMks.forEach(deletedRuleMk -> createRuleVmChangeEvent(configStore, changeEvent, result, deletedRuleMk, false));
            // The processed path is the translated one, not the configured path.
            if (result.getEvents().size() > 0) {
                result.addProcessedPropertyPath(getProducedEventChangePath());
                result.setResult(ProcessorResult.Result.PROCESSED);
                return result;
            } else {
                logger.info("Skipping creation events for {} as there are no changed properties", changeEvent.getModelKey() );
                return ProcessorResult.SKIP_RESULT;
            }
        } else {
            return ProcessorResult.SKIP_RESULT;
        }
    }

    /**
     * The rule references of all rule sets are flattened into one deduplicated set of model keys.
     */
    private Set<ModelKey> getRuleMks(List<RuleSetDO> ruleSetsList) {
        Set<ModelKey> result = new HashSet<>();
        for (RuleSetDO ruleSetDO : ruleSetsList) {
            List<ReferenceDO> rulesList = ruleSetDO.getRulesList();
            for (ReferenceDO ruleRef : rulesList) {
                result.add(ModelKey.create(ruleRef.getModelKey()));
            }
        }
        return result;
    }

    /**
     * Both source paths map to "translatedSrcVMs" and both destination paths map to
     * "translatedDestVMs", so "destRuleSets" yields "translatedDestVMs". Any other configured path
     * is returned unchanged.
     */
    private String getProducedEventChangePath() {
        String propertyChangePath = super.getPropertyPath();
        switch(propertyChangePath) {
            case SRC_RULES_PATH:
            case SRC_RULE_SET:
                return SRC_TRANSLATED_VMS;
            case DST_RULES_PATH:
            case DST_RULE_SET:
                return DST_TRANSLATED_VMS;
            default:
                return propertyChangePath;
        }
    }

    /**
     * The rule is the event's entity and changed entity, and both the rule and the VM are related.
     * The rule is loaded as of the change's new timestamp to fill in the manager, and a failed or
     * empty load leaves the manager unset but still emits the event. The VM reference is recorded
     * as added or deleted according to isAdded.
     */
    private void createRuleVmChangeEvent(ConfigStore configStore, ChangeEvent changeEvent,
                                         ProcessorResult result, ModelKey addedRuleMk, boolean isAdded) {
        MembershipChangeEvent event = createMembershipEvent();
        Reference ruleRef = new Reference(addedRuleMk);
        Reference vmRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
        ObjectType oType = ObjectType.valueOf(addedRuleMk.getObjectType());
        updateBaseEventFields(event, ImmutableSet.of(ruleRef, vmRef),
                              ImmutableSet.of(ruleRef),
                              String.format("Entity type %s membership updated", getOTDisplayName(oType)),
                              ObjectType.CHANGE, changeEvent.getNewTimestamp());
        event.setEntity(ruleRef);
        EntitySource source = new EntitySource(changeEvent.getNewTimestamp(), configStore);
        try {
            BaseFirewallRule fwRule = (BaseFirewallRule) source.get(addedRuleMk).get();
            if (fwRule != null) {
                event.setManager(fwRule.getManager());
            }
        } catch (Exception e) {
            logger.error("Error while getting rule", e);
        }
        if (isAdded) {
            event.addAdded(new Reference(ModelKey.create(changeEvent.getModelKey())));
        } else {
            event.addDeleted(new Reference(ModelKey.create(changeEvent.getModelKey())));
        }
        result.addEvent(event);
    }
}

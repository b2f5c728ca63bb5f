/*
 * Produces firewall rule property-change events through the raw change processing of the
 * superclass, then rewrites changes to the APPLIEDTO property. Those changes arrive as serialized
 * applied-to strings. They become reference collections of entity model keys, and each referenced
 * entity is added to the event's related entities. Results that are not PROCESSED are returned
 * untouched.
 */
package com.pelvanix.events.change;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.EntityPropertiesChangeEvent;
import com.pelvanix.model.core.events.FirewallRulePropertiesChangeEvent;
import com.pelvanix.model.core.events.PropertyChange;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FirewallRuleChangeEventProcessor extends RawChangeEventProcessor {

    /**
     * process casts every produced event to FirewallRulePropertiesChangeEvent, so the events must
     * be of this type.
     */
    @Override
    protected EntityPropertiesChangeEvent getChangeEvent() {
        return new FirewallRulePropertiesChangeEvent();
    }

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
                                   List<SelfDescribingMessageDO> out) {
        ProcessorResult result = super.process(changeEvent, configStore, dataModel, out);
        // Only processed results are rewritten, and a skipped result passes through as it is.
        if (result.getResult() == ProcessorResult.Result.PROCESSED) {
            result.getEvents().stream().forEach(e -> {
                FirewallRulePropertiesChangeEvent event = (FirewallRulePropertiesChangeEvent) e;
                event.getChangedProperties().stream().forEach(pc -> {
                    transformAppliedToChangeEvent(event, pc);
                });
            });
        }
        return result;
    }

    private void transformAppliedToChangeEvent(FirewallRulePropertiesChangeEvent event, PropertyChange propertyChange) {
        // The path must equal "APPLIEDTO" exactly, and any other property change is left as it is.
        if (propertyChange.getPropertyPath().equals("APPLIEDTO")) {
            Set<String> deletedFrom = propertyChange.getDeletedFromCollection();
            Set<String> addedTo = propertyChange.getAddedToCollection();
            // The change is retyped as a reference collection because both sets are replaced below
            // with model key strings.
            propertyChange.setPropertyChangeType(PropertyChangeType.PROP_REFERENCE_COLLECTION);
            propertyChange.setDeletedFromCollection(transformAppliedToSet(deletedFrom, event));
            propertyChange.setAddedToCollection(transformAppliedToSet(addedTo, event));
        }
    }

    /**
     * Each string is deserialized, and entries whose value is "any" or that lack an entity
     * reference are dropped. Each kept entry adds its entity to the event's related entities and
     * yields its model key. Duplicates collapse in the set. For example, a set with one "any"
     * entry and two entries for the same entity gives one key and two related-entity additions.
     */
    private Set<String> transformAppliedToSet(Set<String> appliedToSet, FirewallRulePropertiesChangeEvent event) {
        Set<String> changeProps =
                appliedToSet.stream().
                    map(appliedToString -> NSXRuleAppliedTo.deserializeString(appliedToString)).
                    filter(appliedTo -> !NSXRuleAppliedTo.isAny(appliedTo.getValue()) && appliedTo.getEntityRef() != null).
                    map(a -> {
                        ModelKey modelKey = a.getEntityRef().getModelKey();
                        event.addRelatedEntity(new Reference(modelKey));
                        return modelKey.getKey();
                    }).collect(Collectors.toSet());
        return changeProps;
    }
}

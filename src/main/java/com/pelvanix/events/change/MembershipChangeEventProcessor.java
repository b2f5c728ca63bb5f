/*
 * Turns UPDATE change events on a collection property into membership change events that list
 * which references were added to or removed from one entity. The base process copies the added and
 * deleted keys of the PropertyChange picked by selectConfiguredPropertyChange straight into the
 * event, and the plain subclasses only choose the concrete event type through
 * createMembershipEvent. The security group and IP set processors, and the VLAN and VXLAN
 * processors through L2MembershipChangeEventProcessor, keep only vNIC keys instead. They load
 * those vNICs from the config store through fetchAll and report the virtual machines that own
 * them. Every path ends in a PROCESSED result holding one event and the property path, or in the
 * shared SKIP_RESULT.
 */
package com.pelvanix.events.change;

import static com.pelvanix.events.change.ChangeEventProcessorUtils.getEventMessage;
import static com.pelvanix.events.change.ProcessorResult.SKIP_RESULT;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.FirewallRuleMembershipChangeEvent;
import com.pelvanix.model.core.events.IPSetMembershipChangeEvent;
import com.pelvanix.model.core.events.MembershipChangeEvent;
import com.pelvanix.model.core.events.RouteMembershipChangeEvent;
import com.pelvanix.model.core.events.SecurityGroupMembershipChangeEvent;
import com.pelvanix.model.core.events.SecurityTagMembershipChangeEvent;
import com.pelvanix.model.core.events.VlanMembershipChangeEvent;
import com.pelvanix.model.core.events.VxlanMembershipChangeEvent;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MembershipChangeEventProcessor extends BaseChangeEventProcessor {

    /**
     * The %s is filled with getOTDisplayName of the changed entity's object type, so the message
     * names the kind of entity, not the instance.
     */
    private final static String EVENT_MSG_TEMPLATE = "Entity type %s membership updated";

    protected static final Logger logger = LoggerFactory.getLogger(MembershipChangeEventProcessor.class);

    /**
     * Only UPDATE events are handled; any other event type returns SKIP_RESULT with no log line.
     */
    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
                                   List<SelfDescribingMessageDO> out) {
        ProcessorResult result = new ProcessorResult();
        if (changeEvent.getEventType() == ChangeEventType.UPDATE) {
            MembershipChangeEvent event = createMembershipEvent();
            Reference entityRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
            ObjectType oType = ObjectType.valueOf(ModelKey.create(changeEvent.getModelKey()).getObjectType());
            // The same single reference goes into both reference sets, and the event takes the
            // change's new timestamp rather than its event timestamp.
            updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of(entityRef), String.format(
                EVENT_MSG_TEMPLATE, getOTDisplayName(oType)), ObjectType.CHANGE, changeEvent.getNewTimestamp());

            // Base fields and the entity are set before the skip checks so that the skip log lines
            // below can describe the event through getEventMessage.
            event.setEntity(entityRef);
            if (changeEvent.getChangeCount() == 0) {
                logger.info("Skipping event {} as there are no changed properties", getEventMessage(event));
                return SKIP_RESULT;
            }
            // A null result means the change event has no entry for this processor's configured
            // property path; that case is logged as a warning, not as a normal skip.
            PropertyChange pc = selectConfiguredPropertyChange(changeEvent);
            if (pc == null) {
                logger.warn("Mandatory prop path {} not found skipping event {}", getPropertyPath(),
                    getEventMessage(event));
                return SKIP_RESULT;
            }
            // Keys are copied without filtering by object type, so every member kind in the
            // collection is reported as it is.
            for (String s : pc.getAddedToCollectionList()) {
                event.addAdded(new Reference(ModelKey.create(s)));
            }
            for (String s : pc.getDeletedFromCollectionList()) {
                event.addDeleted(new Reference(ModelKey.create(s)));
            }
            event.setAuditLogInfo(AuditLogUtils.transformAuditLogTransferObjectToEntity(changeEvent.getAuditLogsList()));
            // A property change on the right path whose added and deleted lists are both empty,
            // such as one carrying only old and new values, still ends here as a skip.
            if (event.getAdded().size() <= 0 && event.getDeleted().size() <= 0) {
                logger.info("Skipping event {} as there are no changed properties", getEventMessage(event));
                return SKIP_RESULT;
            }
            result.addEvent(event);
            // Recording the path in the result reports which property produced this event.
            result.addProcessedPropertyPath(getPropertyPath());
            result.setResult(ProcessorResult.Result.PROCESSED);
            logger.info(getEventMessage(event));
            return result;
        } else {
            return SKIP_RESULT;
        }

    }

    /**
     * Called once per handled change event, and the returned event is then filled in place, so
     * each call has to return a new instance.
     */
    protected abstract MembershipChangeEvent createMembershipEvent();

    /**
     * Reports virtual machines rather than raw members: member keys are narrowed to vNICs and
     * mapped to their VMs by processSGIPSetMemberChangeEvent.
     */
    public static class SecurityGroupMembershipChangeEventProcessor extends MembershipChangeEventProcessor {
        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new SecurityGroupMembershipChangeEvent();
        }

        @Override
        public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
                                       List<SelfDescribingMessageDO> out) {
            logger.info("SecurityGroupMembershipChangeEventProcessor call for {}", changeEvent.getModelKey());
            MembershipChangeEvent
                event = createMembershipEvent();
            // Unlike the base process, a non-update event and an update with zero changes are
            // folded into one skip that logs nothing.
            if (changeEvent.getEventType() == ChangeEventType.UPDATE && changeEvent.getChangeCount() > 0) {
                Reference entityRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
                ObjectType oType = ObjectType.valueOf(ModelKey.create(changeEvent.getModelKey()).getObjectType());
                updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of(entityRef), String.format(
                    EVENT_MSG_TEMPLATE, getOTDisplayName(oType)), ObjectType.CHANGE, changeEvent.getNewTimestamp());

                event.setEntity(entityRef);
                PropertyChange propertyChange = selectConfiguredPropertyChange(changeEvent);
                // The vNIC lookup uses the event timestamp, while the L2 processors look vNICs up
                // at the new timestamp.
                return processSGIPSetMemberChangeEvent(configStore, propertyChange, event, getPropertyPath(),
                    changeEvent.getEvtTimestamp());
            } else {
                return SKIP_RESULT;
            }

        }
    }

    /**
     * Security tag, firewall rule and route processors keep the base process, so all added and
     * deleted keys are reported without resolving vNICs.
     */
    public static class SecurityTagMembershipChangeEventProcessor extends MembershipChangeEventProcessor {
        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new SecurityTagMembershipChangeEvent();
        }
    }

    public static class FirewallRuleMembershipChangeEventProcessor extends MembershipChangeEventProcessor {
        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new FirewallRuleMembershipChangeEvent();
        }
    }

    public static class RouteChangeEventProcessor extends MembershipChangeEventProcessor {
        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new RouteMembershipChangeEvent();
        }
    }

    /**
     * Same flow as the security group processor, differing only in the IP set event type.
     */
    public static class IPSetMembershipChangeEventProcessor extends MembershipChangeEventProcessor {
        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new IPSetMembershipChangeEvent();
        }

        @Override
        public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
                                       List<SelfDescribingMessageDO> out) {
            logger.info("IPSetMembershipChangeEventProcessor call for {}", changeEvent.getModelKey());
            MembershipChangeEvent event = createMembershipEvent();
            if (changeEvent.getEventType() == ChangeEventType.UPDATE && changeEvent.getChangeCount() > 0) {
                Reference entityRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
                ObjectType oType = ObjectType.valueOf(ModelKey.create(changeEvent.getModelKey()).getObjectType());
                updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of(entityRef), String.format(
                    EVENT_MSG_TEMPLATE, getOTDisplayName(oType)), ObjectType.CHANGE, changeEvent.getNewTimestamp());

                event.setEntity(entityRef);
                PropertyChange propertyChange = selectConfiguredPropertyChange(changeEvent);
                return processSGIPSetMemberChangeEvent(configStore, propertyChange, event, getPropertyPath(),
                    changeEvent.getEvtTimestamp());
            } else {
                return SKIP_RESULT;
            }
        }
    }

    /**
     * The caller has already set the event's base fields and entity, because the event is logged
     * and returned as given; a null propertyChange is handled here rather than by the caller.
     */
    private static ProcessorResult processSGIPSetMemberChangeEvent(ConfigStore configStore,
                                                                   PropertyChange propertyChange, MembershipChangeEvent event, String propertyPath,
                                                                   long evtTimeStamp) {
        ProcessorResult result = new ProcessorResult();
        if (propertyChange == null) {
            logger.warn("Mandatory prop path {} not found skipping event {}", propertyPath, getEventMessage(event));
            return SKIP_RESULT;
        }
        // Members whose model key is not a VNIC are dropped, so a change that touches only
        // non-vNIC members ends in SKIP_RESULT.
        Set<String> addedVnics = new HashSet<>();
        for (String s : propertyChange.getAddedToCollectionList()) {
            ModelKey modelKey = ModelKey.create(s);
            if (modelKey.getObjectType() == ObjectType.VNIC.getNumber()) {
                addedVnics.add(modelKey.getKey());
            }
        }
        Set<String> deletedVnics = new HashSet<>();
        for (String s : propertyChange.getDeletedFromCollectionList()) {
            ModelKey modelKey = ModelKey.create(s);
            if (modelKey.getObjectType() == ObjectType.VNIC.getNumber()) {
                deletedVnics.add(modelKey.getKey());
            }
        }
        // Sets.union is a view over both sets; a vNIC key present in both is fetched only once.
        Set<String> all = Sets.union(addedVnics, deletedVnics);
        // Entities are read from the config store as of the event timestamp.
        EntitySource source = new EntitySource(evtTimeStamp, configStore);
        Iterable<IEntity> entities = fetchAll(source, all, logger);
        Map<String, Vnic> keyVnicMap = new HashMap<>();
        for (IEntity entity : entities) {
            // The cast relies on fetchAll being given only VNIC keys; the map is keyed by the same
            // key string that the added and deleted sets hold.
            keyVnicMap.put(entity.getModelKey().getKey(), (Vnic) entity);
        }
        // A vNIC that did not load, or that has no virtual machine, is left out silently here,
        // unlike the L2 path, which warns.
        for (String s : addedVnics) {
            Vnic vnic = keyVnicMap.get(s);
            if (vnic != null && vnic.getVirtualMachine() != null) {
                event.addAdded(new Reference(vnic.getVirtualMachine().getModelKey()));
            }
        }
        for (String s : deletedVnics) {
            Vnic vnic = keyVnicMap.get(s);
            if (vnic != null && vnic.getVirtualMachine() != null) {
                event.addDeleted(new Reference(vnic.getVirtualMachine().getModelKey()));
            }
        }
        // Also covers the case where every vNIC failed to resolve to a VM.
        if (event.getAdded().size() <= 0 && event.getDeleted().size() <= 0) {
            logger.info("Skipping event {} as there are no changed properties", getEventMessage(event));
            return SKIP_RESULT;
        }
        result.addEvent(event);
        result.addProcessedPropertyPath(propertyPath);
        result.setResult(ProcessorResult.Result.PROCESSED);
        logger.info(getEventMessage(event));
        return result;
    }

    /**
     * Repeats the base checks and logging, then applies the same vNIC-to-VM mapping as
     * processSGIPSetMemberChangeEvent inline; concrete subclasses only choose the event type.
     */
    public static abstract class L2MembershipChangeEventProcessor extends MembershipChangeEventProcessor {
        @Override
        public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
                                       List<SelfDescribingMessageDO> out) {
            ProcessorResult result = new ProcessorResult();
            if (changeEvent.getEventType() == ChangeEventType.UPDATE) {
                MembershipChangeEvent event = createMembershipEvent();
                Reference entityRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
                ObjectType oType = ObjectType.valueOf(ModelKey.create(changeEvent.getModelKey()).getObjectType());
                updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of(entityRef), String.format(
                    EVENT_MSG_TEMPLATE, getOTDisplayName(oType)), ObjectType.CHANGE, changeEvent.getNewTimestamp());

                event.setEntity(entityRef);
                if (changeEvent.getChangeCount() == 0) {
                    logger.info("Skipping event {} as there are no changed properties", getEventMessage(event));
                    return SKIP_RESULT;
                }
                PropertyChange pc = selectConfiguredPropertyChange(changeEvent);
                if (pc == null) {
                    logger.warn("Mandatory prop path {} not found skipping event {}", getPropertyPath(),
                        getEventMessage(event));
                    return SKIP_RESULT;
                }
                Set<String> addedVnics = new HashSet<>();
                for (String s : pc.getAddedToCollectionList()) {
                    ModelKey modelKey = ModelKey.create(s);
                    if (modelKey.getObjectType() == ObjectType.VNIC.getNumber()) {
                        addedVnics.add(modelKey.getKey());
                    }
                }
                Set<String> deletedVnics = new HashSet<>();
                for (String s : pc.getDeletedFromCollectionList()) {
                    ModelKey modelKey = ModelKey.create(s);
                    if (modelKey.getObjectType() == ObjectType.VNIC.getNumber()) {
                        deletedVnics.add(modelKey.getKey());
                    }
                }
                // A concrete copy of both key sets, so a key in both is fetched once.
                Set<String> all = new HashSet<>();
                all.addAll(addedVnics);
                all.addAll(deletedVnics);
                // The lookup is made at the change's new timestamp.
                EntitySource source = new EntitySource(changeEvent.getNewTimestamp(), configStore);
                Iterable<IEntity> entities = fetchAll(source, all, logger);
                Map<String, Vnic> keyVnicMap = new HashMap<>();
                for (IEntity entity : entities) {
                    keyVnicMap.put(entity.getModelKey().getKey(), (Vnic) entity);
                }
                for (String s : addedVnics) {
                    Vnic vnic = keyVnicMap.get(s);
                    if (vnic != null && vnic.getVirtualMachine() != null) {
                        event.addAdded(new Reference(vnic.getVirtualMachine().getModelKey()));
                    } else {
                        // An unresolved added vNIC is logged and skipped; the event still goes out
                        // if at least one other reference resolved.
                        logger.warn("No vnic or associated VM for {}", s);
                    }
                }
                for (String s : deletedVnics) {
                    Vnic vnic = keyVnicMap.get(s);
                    if (vnic == null || vnic.getVirtualMachine() == null) {
                        logger.warn("No vnic for {}", s);
                    } else {
                        event.addDeleted(new Reference(vnic.getVirtualMachine().getModelKey()));
                    }
                }
                if (event.getAdded().size() <= 0 && event.getDeleted().size() <= 0) {
                    logger.info("Skipping event {} as there are no changed properties", getEventMessage(event));
                    return SKIP_RESULT;
                }
                result.addEvent(event);
                result.addProcessedPropertyPath(getPropertyPath());
                result.setResult(ProcessorResult.Result.PROCESSED);
                logger.info(getEventMessage(event));
                return result;
            } else {
                return SKIP_RESULT;
            }
        }
    }

    /**
     * All lookups are started first, then one wait on Futures.successfulAsList, which puts null in
     * place of any failed future. The nulls are then dropped, so the result can be shorter than
     * the key set. For example, with three keys where one lookup throws at once and one future
     * fails, at most one entity comes back.
     */
    private static Iterable<IEntity> fetchAll(IEntitySource source, Set<String> set, Logger logger) {
        List<IEntity> entities = Lists.newArrayList();
        int i = 0;
        List<ListenableFuture<IEntity>> futures = new ArrayList<>();
        for (String s : set) {
            // A lookup that throws before returning a future is logged and its key skipped, so one
            // bad key does not stop the others.
            try {
                futures.add(source.get(ModelKey.create(s)));
            } catch (Exception e) {
                logger.error("Error fetching model key " + s);
            }
        }
        try {
            return CommonUtils.removeNulls(Futures.successfulAsList(futures).get());
        } catch (Exception e) {
            // Restores the interrupt flag that get() cleared, so code further up the call chain
            // can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Error in fetching model key futures", e);
            // Falls back to the empty list, so callers treat the whole batch as unresolved and
            // usually skip the event.
            return entities;
        }
    }

    /**
     * VLAN and VXLAN processors share the L2 flow and differ only in the event class they create.
     */
    public static class VlanMembershipChangeEventProcessor extends L2MembershipChangeEventProcessor {

        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new VlanMembershipChangeEvent();
        }
    }

    public static class VxlanMembershipChangeEventProcessor extends L2MembershipChangeEventProcessor {

        @Override
        protected MembershipChangeEvent createMembershipEvent() {
            return new VxlanMembershipChangeEvent();
        }
    }

}

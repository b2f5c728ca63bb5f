/*
 * Holds incoming messages until a checkpoint, then turns name changes into one denormalization
 * event for each affected VM. The execute method only queues messages. The checkpoint method
 * parses the group-object and firewall-rule name-change messages into change events and collects
 * interface keys from the two relationship stores. It then loads those interfaces through a
 * session to find the VMs that own them, and builds the denormalization messages. The queue is the
 * only state that execute and checkpoint share, and it is emptied once a checkpoint gets past
 * parsing and relationship lookups.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.DenormalizationEvent;
import com.pelvanix.model.protobufs.FirewallRuleVnicAssociation;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.security.store.FWRuleVnicRelationshipStore;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Creates denormalization events for the VMs whose interfaces are associated with a
 * firewall rule or group object whose name has changed.
 *
 */

public class NameChangeProcessor extends BaseSDMProcessor {

    /**
     * Messages accepted by execute and not yet consumed by a checkpoint, kept in arrival order.
     */
    private Queue<SelfDescribingMessageDO> messageQ = new LinkedBlockingQueue<>();

    @Override
    protected boolean doStart() {

        // Logs, then returns whatever the base class start returns; the if adds no other outcome.
        log("NameChangeProcessor start invoked.");
        boolean retVal = super.doStart();
        if(!retVal)
            return false;
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO inputSDM) throws Exception {

        // No output is produced here, so every result for a queued message comes from the next
        // checkpoint.
        messageQ.add(inputSDM);
        return Optional.absent();
    }

    @Override
    @SuppressWarnings(value = "unchecked")
    public Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() {

        // An empty queue returns before any store or session is created.
        if (messageQ.size() == 0) {
            return Optional.absent();
        }

        List<SelfDescribingMessageDO> ret = new ArrayList<>();
        // A set, so an interface named by several changed rules or groups is looked up only once.
        Set<ModelKeyDO> vnicMKDOs = new HashSet<>();

        GOVnicRelationshipStore goVnicRelationshipStore = new GOVnicRelationshipStore(configStore);

        // This one session backs both the firewall-rule association store and the later interface
        // entity reads, so they read at the same current time.
        ISession session = SessionFactory.getInstance().getSession(configStore, dataModel,
                Clock.instance().getCurrentTimeMillis(), ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);

        FWRuleVnicRelationshipStore fwRuleVnicRelationshipStore = new FWRuleVnicRelationshipStore(session);

        // Message types other than the two name-change types are skipped here but still dropped
        // when the queue is cleared.
        messageQ.forEach(sdm -> {
            if("com.pelvanix.model.change.go.name".equals(sdm.getType())) {
                ChangeEvent changeEvent = parseChangeEvent(sdm);

                // The group object's key comes from the change event payload; the message hash key
                // is passed beside it as a second key.
                vnicMKDOs.addAll(goVnicRelationshipStore.getAssociatedVnics(mkDO(changeEvent.getModelKey()),
                        mkDO(sdm.getHashKey())));
            }
            else if("com.pelvanix.model.change.rule.name".equals(sdm.getType())){
                ChangeEvent changeEvent = parseChangeEvent(sdm);

                FirewallRuleVnicAssociation fwRuleVnicAssociation =
                        fwRuleVnicRelationshipStore.getOrCreateAssoObj(mkDO(changeEvent.getModelKey()), mkDO(sdm.getHashKey()));

                // Interfaces on both the source and destination sides of the rule count as
                // affected.
                vnicMKDOs.addAll(fwRuleVnicAssociation.getSrcVnicList());
                vnicMKDOs.addAll(fwRuleVnicAssociation.getDstVnicList());
            }
        });

        SessionUtils sessionUtils = new SessionUtils(session);

        Set<ModelKey> vmMks = new HashSet<>();

        // Object types of VM nics (18) and AWS interfaces (615)
        int[] interfaceObjectTypes = new int[]{ObjectType.VNIC_VALUE, ObjectType.AWS_INTERFACE_VALUE};

        // One pass per interface type, because each type is read and cast to a different entity
        // class. For example, two nic keys and one AWS interface key give a first pass loading two
        // Vnic entities and a second loading one AwsInterface.
        for (int ot : interfaceObjectTypes) {

            Set<ModelKey> interfaceMks = vnicMKDOs.stream()
                    .map(this::mk)
                    .filter(mk -> mk.getObjectType() == ot)
                    .collect(Collectors.toSet());

            // A failed read for one type is logged and the loop moves on to the next type, keeping
            // VM keys already gathered.
            try {
                logger.info("Getting vm mks for interfaceMks {}", interfaceMks);
                // An empty key set skips the store read.
                if (interfaceMks.size() > 0) {
                    if (ot == ObjectType.VNIC_VALUE) {
                        Iterable<Vnic> vnics = (Iterable) sessionUtils.getEntities(interfaceMks, BaseCoreEntity.PropertyName._canonical.name()).get();

                        vnics.forEach(vnic -> {
                            // An interface with no VM adds nothing, so it yields no
                            // denormalization event.
                            if (vnic.getVirtualMachine() != null) {
                                vmMks.add(vnic.getVirtualMachine().getModelKey());
                            }
                        });
                    } else if (ot == ObjectType.AWS_INTERFACE_VALUE) {
                        Iterable<AwsInterface> awsInterfaces = (Iterable) sessionUtils.getEntities(interfaceMks, BaseCoreEntity.PropertyName._canonical.name()).get();

                        awsInterfaces.forEach(awsInterface -> {
                            if (awsInterface.getVirtualMachine() != null) {
                                vmMks.add(awsInterface.getVirtualMachine().getModelKey());
                            }
                        });
                    }
                }
            }
            catch (Exception e){
                logger.error("Error while getting vnic data", e);
            }

        }

        // Clean the message Q
        messageQ.clear();

        // The set of VM keys has no duplicates, so each VM gets at most one event.
        logger.info("Creating denorm sdms for vmMks {}", vmMks);

        ret.addAll(getDenormSdms(vmMks));

        // Returns absent when no VM was found, even if messages were processed.
        return ret.size() == 0 ? Optional.absent() : Optional.of(ImmutableList.copyOf(ret));

    }

    /**
     * Parses a key string and copies its customer, object type and object id into the protobuf
     * form.
     */
    private static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder()
                .setCid(modelKey.getCustomerId())
                .setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId())
                .build();
    }

    /**
     * Converts back to a ModelKey so the object type can be compared with the interface type
     * constants.
     */
    private ModelKey mk(ModelKeyDO vnicMk) {
        return new ModelKey(vnicMk.getCid(), vnicMk.getOt(), vnicMk.getOid());
    }

    /**
     * Builds one denormalization message per VM key, each stamped with the clock time at which it
     * is built, with this class's name as source.
     */
    private Set<SelfDescribingMessageDO> getDenormSdms(Set<ModelKey> vmMks){

        Set<SelfDescribingMessageDO> denormSdms = new HashSet<>();
        vmMks.forEach(vmMk -> {
            DenormalizationEvent denormalizationEvent = DenormalizationEvent.newBuilder()
                    .setModelKey(vmMk.getKey())
                    .setEvtTimestamp(Clock.instance().getCurrentTimeMillis())
                    .build();

            // The customer id is recovered by parsing the key string just stored in the event.
            denormSdms.add(ProgramUtils.createSDM(
                    denormalizationEvent.getEvtTimestamp(),
                    new ModelKey(denormalizationEvent.getModelKey()).getCustomerId(),
                    denormalizationEvent.getModelKey(),
                    "com.pelvanix.model.denorm",
                    this.getClass().getName(),
                    denormalizationEvent));
        });
        return denormSdms;
    }

    private ChangeEvent parseChangeEvent(SelfDescribingMessageDO sdm) {
        try {
            // Only the first payload of the message is read as the change event.
            return ChangeEvent.newBuilder().mergeFrom(sdm.getPayloads(0)).build();
        } catch (Exception e) {
            String log = String.format("Error in parsing the change event " +
                            "hashkey: %s, customer: %s, type: %s, timestamp: %s",
                    sdm.getHashKey(), sdm.getCustomerId(), sdm.getType(), sdm.getTimestamp());
            logger.error(log, e);
            // The unparseable message is removed so a later checkpoint does not try it again.
            messageQ.remove(sdm);
            // The exception is rethrown unchecked. It leaves checkpoint before the queue is
            // cleared, so the other queued messages remain for the next checkpoint.
            throw Throwables.propagate(e);
        }
    }
}

/*
 * Stores vCenter distributed virtual switch snapshots and turns their changes into follow-up
 * messages. doStart builds the trigger generator that doMap later uses, so doMap relies on doStart
 * having run first. doMap fills the core entity through the mapper and appends fetcher trigger
 * messages to the shared sdms list. doStoreDataObject first stores the canonical data and, only
 * when that is unchanged, compares the raw vendor switch with its stored copy, adding a
 * whole-object change event when they differ. postExecute then rereads change messages about
 * switches and fans them out into typed create and update messages, plus port group create
 * messages, all keyed by the parent switch's vendor id.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.DiffObject;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.VmwareDistributedVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.mapper.DistributedVirtualSwitchMapper;
import com.pelvanix.programs.veriflow.vmware.VeriflowVsphereProgramTriggerGenerator;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collection;
import java.util.List;

public class DistributedVirtualSwitchStoreConfigProgram extends BaseVcStoreConfigProgram<DistributedVirtualSwitch, DistributedVirtualSwitchData> {
    /**
     * Set only in doStart; while still null, the call in doMap throws and is rethrown wrapped in a
     * RuntimeException.
     */
    private VeriflowVsphereProgramTriggerGenerator vfTrigger;


    @Override
    protected boolean doStart()
    {
        // Built before delegating to the base start, whose result is returned unchanged.
        vfTrigger = new VeriflowVsphereProgramTriggerGenerator(this.configStore);
        return super.doStart();
    }

    @Override
    protected DistributedVirtualSwitch createCoreEntityInstance() {
        return new DistributedVirtualSwitch();
    }

    @Override
    protected DistributedVirtualSwitchData getOrCreateDataEntityInstance(DistributedVirtualSwitch coreObj, int cid) {
        // Reuses the earlier data object found for this entity, customer and entity type, if any,
        // so mapping writes into it; a fresh empty object is used only when none is found.
        DistributedVirtualSwitchData obj = getOldDataObject(coreObj, cid, coreObj.getEntityType());
        if(obj != null)
            return obj;
        return new DistributedVirtualSwitchData();
    }

    @Override
    protected void doMap(DistributedVirtualSwitch coreObj, int cid, List<SelfDescribingMessageDO> sdms) {
        // Must run before the trigger call below, which reads the data object and vendor switch
        // that this entity carries.
        DistributedVirtualSwitchMapper mapper = new DistributedVirtualSwitchMapper(coreObj, session, cid,false, executor, new EntityAssociationService(session), sdms);
        mapper.map();
        try {
            // The casts assume the data object is DistributedVirtualSwitchData and the vendor
            // object a DVSwitchManagedEntity; any failure, including a failed cast, is wrapped in
            // a RuntimeException, and the triggers join the same sdms list the caller passed in.
            Collection<SelfDescribingMessageDO> outSdms = vfTrigger.vSphereFetcherTriggers(cid, (DistributedVirtualSwitchData) coreObj.getDataObject(), ((DVSwitchManagedEntity)coreObj.getVendorObject()).getDvs());
            sdms.addAll(outSdms);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected String getVendorType()
    {
        return VendorType.vmware.name();
    }

    @Override
    protected boolean doStoreDataObject(DistributedVirtualSwitch obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        ChangeEventUtils changeEventUtils = new ChangeEventUtils(this.logger);

        //Check if the canonical models have changed
        boolean changed = this.storeData(customerId, obj.getDataObject(), BaseCoreEntity.PropertyName._canonical.name(), sdms, obj.getDataObjectClass()).getLeft();

        // A canonical change returns true at once, skipping the vendor comparison and the extra
        // change event below.
        if(changed)
            return changed;

        //Canonical model hasn't changed now check if vendor models have changed
        DVSwitch vendorNew = ((DVSwitchManagedEntity)obj.getVendorObject()).getDvs();

        try {
            // Loads the vendor wrapper stored earlier under this object's guid for the config
            // property, as of currentTime; an absent result counts as changed.
            Optional<VendorWrapperObject> wrapperObject = ConfigStoreUtils.retrieveVendorObjectByGuid(customerId, configStore, obj.getObjectGuid(), "com.pelvanix.model.core.DistributedVirtualSwitchData.config", VendorWrapperObject.class, currentTime);

            if(wrapperObject.isPresent())
            {
                Object oldObject = wrapperObject.get().getVmware();

                // When the stored object is one of these two other switch classes rather than a
                // DVSwitchManagedEntity, nothing is compared and the switch is simply treated as
                // changed.
                if(oldObject instanceof com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitch || oldObject instanceof VmwareDistributedVirtualSwitch)
                    changed = true;
                else
                {
                    DVSwitchManagedEntity oldSwitch = (DVSwitchManagedEntity) wrapperObject.get().getVmware();
                    // Only the embedded DVSwitch message is compared, so differences elsewhere in
                    // the wrapper entity do not count as a change.
                    changed = !vendorNew.equals(oldSwitch.getDvs());
                }
            }
            else
                changed = true;

            if(changed)
            {
                DiffResult result = new DiffResult();
                // A single diff entry labelled OBJECT marks the whole object as changed, with no
                // per-property detail.
                DiffObject diffObject = new DiffObject("OBJECT", "OBJECT", "OBJECT");

                result.addDiffObject(diffObject);

                // The event spans the 10 units just before the session start, for example from 990
                // to 1000 when the session started at 1000.
                ChangeEvent changeEvent = changeEventUtils.createChangeEvent(BaseCoreEntity.PropertyName._canonical.name(), ((DistributedVirtualSwitchData) obj.getDataObject()).getModelKey(),
                        session.getSessionInitTime() - 10, session.getSessionInitTime(), result);

                // Wrapped into messages tagged with this processor instance id and appended to the
                // caller's list.
                sdms.addAll(ChangeEventUtils.convertChangeEventsToSDMs(sdmProcessorInstanceId, Lists.newArrayList(changeEvent)));
            }
        }
        catch (Exception e) {
            // Unchecked exceptions pass through as they are; only checked ones are wrapped.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }

        return changed;
    }


    @Override
    protected void storeVendorEntity(DistributedVirtualSwitch entity, String propertyName, long timestamp, ConfigKey key) {
        VmwareUtils.storeVendorEntity(entity, propertyName, timestamp, key, configStore, dataModel, logger);
    }

    /**
     * Runs over a finished batch of messages and returns the originals plus any derived ones;
     * nothing is removed.
     */
    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms)
    {
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);

        for(SelfDescribingMessageDO sdm : sdms)
        {
            // Only messages of exactly this type are inspected, and each of their payloads is
            // decoded as a ChangeEvent.
            if(sdm.getType().equals("com.pelvanix.model.change"))
            {
                for(ByteString payload : sdm.getPayloadsList())
                {
                    try {
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        // valueOf throws on an unknown object type name, and the catch below
                        // rethrows it, aborting the whole batch.
                        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());

                        //Only process DVS events here
                        if(objectType != ObjectType.DVS)
                            continue;

                        if(changeEvent.getEventType() == ChangeEventType.CREATE)
                        {
                            logger.info("Creating DVS create change event for DVS {}", changeEvent.getModelKey());
                            String sdmType = "com.pelvanix.model.change.DVSCreate";

                            // Copies the whole original message, including all of its payloads,
                            // changing only type and hash key, so a message with several switch
                            // payloads yields one full copy per matching payload.
                            retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm)
                                    .setType(sdmType)
                                    .setHashKey(getHashKey(changeEvent.getModelKey()))
                                    .build());
                        }
                        else if(changeEvent.getEventType() == ChangeEventType.UPDATE)
                        {
                            logger.info("Creating change event for DVS {}", changeEvent.getModelKey());
                            String sdmType = "com.pelvanix.model.change.DVSUpdate";

                            retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm)
                                    .setType(sdmType)
                                    .setHashKey(getHashKey(changeEvent.getModelKey()))
                                    .build());

                            //Now check if we need to create DVPG create events
                            for(PropertyChange pc : changeEvent.getChangeList())
                            {
                                // New port groups show up as keys added to the
                                // numDistributedVirtualPortgroups collection, matched ignoring
                                // case; each added key gets its own create message.
                                if(pc.getPropertyPath().equalsIgnoreCase("numDistributedVirtualPortgroups") && NullOrEmpty.isFalse(pc.getAddedToCollectionList()))
                                {
                                    for(String addedDvpgMK : pc.getAddedToCollectionList())
                                    {
                                        // Starts from the full switch event and swaps in the port
                                        // group key and CREATE, so the property changes and
                                        // timestamp stay those of the switch event.
                                        ChangeEvent dvpgChangeEvent = ChangeEvent.newBuilder().mergeFrom(payload)
                                                .setModelKey(addedDvpgMK)
                                                .setEventType(ChangeEventType.CREATE)
                                                .build();

                                        // Built fresh with a single payload rather than copied,
                                        // taking its customer id from the switch's model key.
                                        SelfDescribingMessageDO dvpgSdm = SelfDescribingMessageDO.newBuilder()
                                                .setCustomerId(modelKey.getCustomerId())
                                                .setType("com.pelvanix.model.change.DVPGCreate")
                                                .setSourceId(sdmProcessorInstanceId)
                                                //Use the hash key of the parent DVS
                                                .setHashKey(getHashKey(changeEvent.getModelKey()))
                                                .setTimestamp(dvpgChangeEvent.getEvtTimestamp())
                                                .addPayloads(dvpgChangeEvent.toByteString())
                                                .build();

                                        retSDMs.add(dvpgSdm);
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // Unchecked exceptions are rethrown as they are and checked ones wrapped,
                        // so one bad payload stops the whole method.
                        throw Throwables.propagate(ex);
                    }
                }
            }
        }

        return retSDMs;
    }

    private String getHashKey(String modelKey) throws Exception
    {
        // Reads the switch's canonical data from the session and uses its vendor id, so a switch
        // and its new port groups share one hash key; the call assumes the data is present.
        DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session.get(ModelKey.create(modelKey), BaseCoreEntity.PropertyName._canonical.name()).get();
        return dvs.getVendorId();
    }
}

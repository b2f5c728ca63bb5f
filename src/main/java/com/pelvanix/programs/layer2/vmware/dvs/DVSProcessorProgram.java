/*
 * Turns stored change events about distributed virtual switches and their portgroups into
 * follow-up messages via DVSProcessor. execute parses the single payload as a ChangeEvent and
 * dispatches on the model key's object type. processDVS runs a full create, or an update against
 * the switch as it was at the event's old timestamp. processDVPG handles a portgroup create, a
 * VLAN change or a VXLAN change, chosen by the event type and then the input message type. getDVS
 * fetches the vendor DVSwitch both paths need, getUplinkAndVtepDvpgs supplies the switch's uplink
 * and VTEP portgroups, and every path appends to the one list that execute returns.
 */
package com.pelvanix.programs.layer2.vmware.dvs;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This program handles the processing of Distributed Virtual Switch (DVS) and Distributed Virtual Port Group(DVPG)
 * change events.
 */
public class DVSProcessorProgram extends BaseSDMProcessor {

    /**
     * processDVPG compares these input message types case-insensitively to pick the VLAN or VXLAN
     * handler for non-CREATE events.
     */
    public static final String DVPG_VLAN_CHANGE_SDM_TYPE = "com.pelvanix.model.change.DVPGVlanChange";
    public static final String DVPG_VXLAN_CHANGE_SDM_TYPE = "com.pelvanix.model.change.DVPGVxlanChange";
    public static final String DVPG_CREATE_SDM_TYPE = "com.pelvanix.model.change.DVPGCreate";

    public static final String DVS_CREATE_SDM_TYPE = "com.pelvanix.model.change.DVSCreate";
    public static final String DVS_UPDATE_SDM_TYPE = "com.pelvanix.model.change.DVSUpdate";

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {

        logger.info("DVPG Change {}", inputSDM.getType());

        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        ByteString payload = inputSDM.getPayloads(0);
        String inputSdmType = inputSDM.getType();

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        try {
            ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);

            ModelKey mk = ModelKey.create(changeEvent.getModelKey());
            // The session time is never earlier than the event's new timestamp; e.g. clock 1000
            // and newTimestamp 1500 give 1500, while clock 2000 gives 2000.
            long time = Math.max(Clock.instance().getCurrentTimeMillis(), changeEvent.getNewTimestamp());
            ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, time, changeEventQueue);

            // Only DVPG and DVS keys are handled; any other object type throws here, and like
            // every exception in this block it is logged and rethrown unchecked.
            switch(ObjectType.valueOf(mk.getObjectType())) {
                case DVPG:
                    processDVPG(sdms, changeEvent, mk, session, inputSdmType);
                    break;
                case DVS:
                    processDVS(sdms, changeEvent, mk, session);
                    break;
                default:
                    throw new IllegalArgumentException("Incorrect ChangeEvent " + changeEvent);
            }
        } catch(Exception ex) {
            logger.error("Exception occured", ex);
            throw Throwables.propagate(ex);
        }

        return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
    }

    private void processDVS(List<SelfDescribingMessageDO> sdms, ChangeEvent changeEvent, ModelKey mk, ISession session) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Get the DVS object from the store
        DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // A missing switch or an N1K-backed one ends processing with no messages added.
        if (dvs == null) {
            logger.error("DVS with key {} is not present", mk);
            return;
        }
        if (dvs.getDvsBackingType() == DvsBackingType.N1K) {
            logger.error("DVS with key {} is N1K DVS", mk);
            return;
        }

        // The current vendor switch is read at the session time and handed to the processor
        // alongside the canonical data.
        DVSwitch newDvs = getDVS(mk, session);

        DVSProcessor dvsProcessor = new DVSProcessor(executor, dvs, newDvs, mk.getCustomerId(), session, sdms);
        if (changeEvent.getEventType() == ChangeEventType.CREATE) {
            dvsProcessor.processCreate();
        } else {
            // Retrieve the old DVS
            IReadSession sessionOld = SessionFactory.getInstance().getReadSession(configStore, changeEvent.getOldTimestamp());
            DVSwitch oldDvs = getDVS(mk, sessionOld);
            if (oldDvs != null) {
                dvsProcessor.processUpdate(oldDvs);
            } else {
                dvsProcessor.processCreate();
            }
        }
        logger.info("Time taken for DVS processing for dvs {} is {} ms", dvs.getModelKey(), stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
    }

    private void processDVPG(List<SelfDescribingMessageDO> sdms, ChangeEvent changeEvent, ModelKey mk,
                             ISession session, String inputSdmType) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Get the DVPG object from the store
        DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData)
                session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Processing needs, in order, the portgroup, its parent switch, a non-N1K backing and the
        // switch's vendor object; each missing piece logs and returns without adding messages.
        if (dvpg == null) {
            logger.error("DVPG with key {} is not present", mk);
            return;
        }

        ModelKey dvsMK = dvpg.getDistributedVirtualSwitch().getModelKey();
        // Get the DVS object from the store
         DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData)
                session.get(dvsMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (dvs == null) {
            logger.error("DVS with key {} is not present", dvsMK);
            return;
        }

        if (dvs.getDvsBackingType() == DvsBackingType.N1K) {
            logger.info("DVS with key {} is of type N1K", dvsMK);
            return;
        }

        DVSwitch dvSwitch = getDVS(dvs.getModelKey(), session);
        if (dvSwitch == null) {
            logger.error("DVS vendor object not present with key {} ", dvsMK);
            return;
        }

        DVSProcessor dvsProcessor = new DVSProcessor(executor, dvs, dvSwitch, mk.getCustomerId(), session, sdms);

        if (changeEvent.getEventType() == ChangeEventType.CREATE) {
            // A CREATE is skipped when NullOrEmpty.isFalse reports that the portgroup already has
            // device L2 switches.
            if (NullOrEmpty.isFalse(dvpg.getDeviceL2Switches())) {
                logger.info("Ignoring DVPG CREATE for {}", dvpg.getModelKey().getKey());
                return;
            }
            logger.info("Processing DVPG CREATE for {}", dvpg.getModelKey().getKey());
            // The canonical reference is added to the switch's portgroup list. If DVSProcessor
            // classifies the portgroup as uplink or VTEP, the reference also goes into that list.
            // The switch is stored before handleDVPGsAdded runs.
            Reference dvpgRef = Reference.createCanonicalRef(dvpg);
            dvs.addDvpg(dvpgRef);
            if (dvsProcessor.isUplink(dvpg)) {
                dvs.addUplinkDvpg(dvpgRef);
            }
            if (dvsProcessor.isVtep(dvpg)) {
                dvs.addVtepDvpg(dvpgRef);
            }
            session.store(mk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(),
                    dvs, DebugContext.create(this.getClass().getSimpleName()));

            // getUplinkAndVtepDvpgs reads the in-memory switch updated above, so a new uplink or
            // VTEP portgroup is among the portgroups passed along with it.
            dvsProcessor.handleDVPGsAdded(Sets.newHashSet(dvpg.getModelKey()), getUplinkAndVtepDvpgs(session, dvs, dvsProcessor));
        } else if (inputSdmType.equalsIgnoreCase(DVPG_VLAN_CHANGE_SDM_TYPE)) {
            dvsProcessor.handleDVPGVlanChange(dvpg.getModelKey(), dvpg.getVlans());
        } else if (inputSdmType.equalsIgnoreCase(DVPG_VXLAN_CHANGE_SDM_TYPE)) {
            dvsProcessor.handleDVPGVlanToVxlanChange(Sets.newHashSet(dvpg.getModelKey()), getUplinkAndVtepDvpgs(session, dvs, dvsProcessor));
        } else {
            // An unrecognised input type logs an error but still falls through to the timing log
            // below.
            logger.error("Invalid SDM Type :: {}", inputSdmType);
        }
        logger.info("Time taken for DVPG change program for dvpg {} is {} ms", dvpg.getModelKey(), stopwatch.stop().elapsed
                (TimeUnit.MILLISECONDS));
    }

    private Iterable<DistributedVirtualPortgroupData> getUplinkAndVtepDvpgs(ISession session,
                                                       DistributedVirtualSwitchData dvs, DVSProcessor dvsProcessor) throws Exception {
        Set<DistributedVirtualPortgroupData> retVal = Sets.newHashSet();

        // When both lists are empty, every portgroup of the switch is loaded and passed to
        // populateUplinkAndVtepDVPGs before the lists are read below.
        if (dvs.getUplinkDvpgs().isEmpty() && dvs.getVtepDvpgs().isEmpty()) {
            logger.info("Populating uplink and vtep dvpgs for dvs {}", dvs.getModelKey().getKey());
            Iterable<DistributedVirtualPortgroupData> allDvpgs =
                    (Iterable) new SessionUtils(session).getEntities(Reference.toModelKeys(dvs.getDvpgs()),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            dvsProcessor.populateUplinkAndVtepDVPGs(dvs, allDvpgs);
        }

        Iterable<DistributedVirtualPortgroupData> uplinkDvpgs =
                (Iterable) new SessionUtils(session).getEntities(Reference.toModelKeys(dvs.getUplinkDvpgs()),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        // Uplink and VTEP portgroups are merged into one set, so a portgroup found in both lists
        // is returned once, as judged by its equals.
        retVal.addAll(Sets.newHashSet(uplinkDvpgs));


        Iterable<DistributedVirtualPortgroupData>  vtepDvpgs =
                (Iterable) new SessionUtils(session).getEntities(Reference.toModelKeys(dvs.getVtepDvpgs()),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
        retVal.addAll(Sets.newHashSet(vtepDvpgs));

        return retVal;
    }


    /**
     * Retrieves the vendor object DVSwitch from the ConfigStore
     * @param dvsMK dvs model key
     * @param session session object
     * @return dvSwitch
     */
    private DVSwitch getDVS(ModelKey dvsMK, IReadSession session) throws Exception {
        // Takes an IReadSession so it serves both the event-time session and the read session at
        // the old timestamp. It returns null when the key is null, when no vendor wrapper is
        // stored as of the session's init time, or when the wrapper's VMware object is not a
        // DVSwitchManagedEntity.
        if (dvsMK != null) {
            Optional<VendorWrapperObject> op = ConfigStoreUtils.retrieveVendorObject(session.getConfigStore(), dvsMK,
                    VendorWrapperObject.class, session.getSessionInitTime());
            if (op.isPresent()) {
                Object oldVDSVendorObj = op.get().getVmware();
                if (oldVDSVendorObj instanceof DVSwitchManagedEntity) {
                    return ((DVSwitchManagedEntity) oldVDSVendorObj).getDvs();
                }
            }
        }
        return null;
    }
}

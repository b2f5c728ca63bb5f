/*
 * Keeps each host's recorded set of installed VIBs in step with the latest collected command
 * output. execute stores the customer id and message timestamp in fields, and every later read,
 * store and delete uses them, so they must be set before any other method runs. Each host record
 * is resolved to a host reference and then handled in one of two ways. If the host is
 * disconnected, its existing VIBs are flagged as not installed on a connected server. If it is
 * connected, the newly mapped VIBs are stored, the host's VIB references are replaced, and any VIB
 * that was not collected again is deleted.
 */
package com.pelvanix.programs.store.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.CommandOutput;
import com.pelvanix.model.EntitiesCommandRecord;
import com.pelvanix.model.EntityCommandRecord;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.VIBData;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program handles VIB collection on Host for entities.
 * If entity is not connected (to vc), then it marks all
 * VIBs as installed on a server that is not connected.
 *
 */
public class VIBCommandProcessorProgram extends BaseSDMProcessor {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Overwritten at the start of each execute call, so these two fields describe only the message
     * currently being processed.
     */
    private int customerId;
    private long currentTime;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("VIB config message type {}", inputSDM.getType());
        customerId = inputSDM.getCustomerId();
        currentTime = inputSDM.getTimestamp();
        // This reads the first payload without checking the count, so the message must carry at
        // least one payload.
        ByteString payload = inputSDM.getPayloads(0);
        EntitiesCommandRecord dataEntitiesRecord = CommonUtils.parseObject(payload.toByteArray(), EntitiesCommandRecord.class);
        List<EntityCommandRecord> entitiesCommandRecords = dataEntitiesRecord.getEntitiesCommandRecords();
        if (entitiesCommandRecords != null && !entitiesCommandRecords.isEmpty()) {
            String vcManagerId = CommonUtils.extractHostname(dataEntitiesRecord.getManagerId());
            processDataEntities(vcManagerId, entitiesCommandRecords);
            // No output messages are produced in either branch; all results are written to the
            // config store as side effects.
            return Optional.absent();
        }
        logger.error("null data for entities command records");
        return Optional.absent();
    }

    private void processDataEntities(String vcManagerId, List<EntityCommandRecord> dataEntities) {
        // Every host in this message shares the same VC reference, which becomes part of each
        // mapped VIB.
        Reference vcRef = ProgramUtils.createCanonicalRef(configStore, customerId, vcManagerId, "com.pelvanix.model.core.VCManager.config");

        for (EntityCommandRecord entityCommandRecord : dataEntities) {

            String hostMor = entityCommandRecord.getEntityId();
            // The host's GUID is built from its entity id and the VC hostname, so the same host
            // seen under another VC gets a different GUID.
            String hostGuid = VMwareModelUtils.getObjectGuid(hostMor, vcManagerId);
            Long hostId = null;
            try {
                hostId = configStore.getObjectId(customerId, hostGuid).get();
                if (hostId == null) {
                    logger.error("Object Id not found for {}", hostGuid);
                    // A host with no stored object id is skipped, and the loop moves on to the
                    // next record.
                    continue;
                }
            } catch (Exception e) {
                logger.error("Exception in finding object id for host guid {}: {}", hostGuid, e.getMessage());
                // A lookup failure, unlike a missing id, stops processing for every remaining
                // record in the message.
                return;
            }
            ModelKey hostMK = ModelKey.create(customerId, ObjectType.HOST.getNumber(), hostId);
            Reference hostRef = new Reference(hostMK);
            hostRef.setObjectGuid(hostGuid);
            processCommandRecord(vcRef, hostRef, entityCommandRecord);
        }

    }

    /**
     * @param vcRef               - canonical ref for the VC being processed.
     * @param hostRef             - host under the above VC.
     * @param entityCommandRecord - object command record related to host. Contains outputs for commands related to vibs.
     */
    private void processCommandRecord(Reference vcRef, Reference hostRef, EntityCommandRecord entityCommandRecord) {
        // Records whose command output was never fetched leave the stored VIBs exactly as they
        // are.
        if (!entityCommandRecord.isCommandFetched()) {
            return;
        }
        EntitySource entitySource = new EntitySource(currentTime, configStore);
        // The entity source and the read session both read at the message timestamp, so the host
        // and its VIB names come from the same snapshot.
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, currentTime);
        HostData host = null;
        try {
            host = (HostData) entitySource.get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (Exception e) {
            String msg = String.format("Failed to fetch Host %s: %s", hostRef.getObjectGuid(), e.getMessage());
            logger.error(msg, e);
            // propagate wraps this checked Throwable in a RuntimeException and throws it, so the
            // failure leaves the program rather than continuing with a null host.
            Throwables.propagate(new Throwable(msg, e));
        }
        if (host == null) {
            logger.error("Failed to find the host for {} at time {}", hostRef.getModelKey().getKey(), currentTime);
            return;
        }
        // Maps each VIB name to its stored reference; if two stored VIBs share a name, the later
        // one wins. Whatever remains in this map at the end is treated as no longer installed.
        Map<String, Reference> storedVibsMap = new HashMap<>();
        try {
            Set<Reference> vibs = host.getVibs();
            for (Reference vib : vibs) {
                String vibName = (String) session.retrieve(vib.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                storedVibsMap.put(vibName, vib);
            }
        } catch (Exception e) {
            String msg = String.format("Failed to populate vibsMap for %s at time %s: %s", hostRef.getModelKey().getKey(), currentTime, e.getMessage());
            logger.error(msg);
            Throwables.propagate(new Throwable(msg, e));
        }


        // entity is disconnected, so mark all the vibs to be installed on disconnected server
        if (!entityCommandRecord.isEntityConnected()) {
            // The host's VIB set is not rewritten here. VIBs already on record are kept and
            // flagged, not deleted, because nothing new was collected.
            updateInstalledOnServerConnectedState(hostRef, entitySource, storedVibsMap, false);
            return;
        }
        // collection for entity is successful
        // store Vib canonicals and update refs
        // delete the ones not collected now
        Set<Reference> vibsRef = processCommandData(vcRef, hostRef, storedVibsMap, entityCommandRecord.getOutputs());
        // A null result means the command output was unusable, so neither the host nor any VIB is
        // changed.
        if (vibsRef == null) {
            return;
        }
        // After processCommandData has run, storedVibsMap holds only the VIBs missing from this
        // collection. The host must be stored with its new references before those leftovers are
        // deleted.
        host.setVibs(vibsRef);
        try {
            ConfigStoreUtils.store(host.getModelKey(), configStore, host, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
        } catch (Exception e) {
            String msg = String.format("Failed to store Host for %s at time %s: %s", hostRef.getModelKey().getKey(), currentTime, e.getMessage());
            logger.error(msg);
            Throwables.propagate(new Throwable(msg, e));
        }
        // For example, if the stored VIBs are {a, b, c} and the collected ones are {b, c, d}, then
        // a is deleted here, from both its canonical and denorm properties.
        for (Reference vibRef : storedVibsMap.values()) {
            try {
                ConfigStoreUtils.delete(customerId, configStore, vibRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name(), currentTime, true);
                ConfigStoreUtils.delete(customerId, configStore, vibRef.getModelKey(), BaseCoreEntity.PropertyName._denorm.name(), currentTime, true);
            } catch (Exception e) {
                String msg = String.format("Failed to delete VIB for %s at time %s: %s", vibRef.getModelKey().getKey(),  currentTime, e.getMessage());
                logger.error(msg, e);
                Throwables.propagate(new Throwable(msg, e));

            }
        }
    }

    /**
     * Loads each stored VIB at the message time, sets its connected-server flag to the given
     * state, and stores it again.
     */
    private void updateInstalledOnServerConnectedState(Reference hostRef, EntitySource entitySource, Map<String, Reference> storedVibsMap,
                                                       Boolean state) {
        logger.info("Entity {} not in connected state at time {}", hostRef.getModelKey().getKey(), currentTime);
        for (Reference vibRef : storedVibsMap.values()) {
            try {
                VIBData vib = (VIBData) entitySource.get(vibRef.getModelKey()).get();
                vib.setInstalledOnServerConnected(state);
                ConfigStoreUtils.store(customerId, configStore, vib, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
            } catch (Exception e) {
                String msg = String.format("Failed to store VIB for %s at time %s: %s", vibRef.getModelKey().getKey(), currentTime, e.getMessage());
                logger.error(msg, e);
                Throwables.propagate(new Throwable(msg, e));

            }
        }
    }

    private Set<Reference> processCommandData(Reference vcRef, Reference hostRef, Map<String, Reference> storedVibsMap, List<CommandOutput> data) {

        // Exactly one command output is expected; zero or several are rejected as a whole.
        if (data.size() != 1) {
            logger.error("Invalid command size for VIB {}", data.size());
            return null;
        }
        VIBMapper mapper = new VIBMapper(vcRef, hostRef);
        CommandOutput commandOutput = data.iterator().next();

        // The error flag is a nullable Boolean, so null is treated as no error.
        if (commandOutput.isCommandError() != null && commandOutput.isCommandError()) {
            logger.error("Got error/exception while getting data for VIB");
            return null;
        }

        // A null result from the mapper means the output could not be parsed, while an empty set
        // means no VIBs were reported.
        Set<VIBData> vibs = mapper.doMap(commandOutput.getOutput());
        if (vibs == null) {
            logger.error("Got data error in VIB command");
            return null;
        }
        Set<Reference> vibsRef = new HashSet<>();
        for (VIBData vib : vibs) {
            String vibName = vib.getName();
            try {
                ConfigStoreUtils.store(customerId, configStore, vib, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
            } catch (Exception e) {
                String msg = String.format("Failed to store VIB %s, for Host %s: %s", vibName, hostRef.getObjectGuid(), e.getMessage());
                logger.error(msg, e);
                Throwables.propagate(new Throwable(msg, e));
            }
            vibsRef.add(Reference.createCanonicalRef(vib));
            // Removing each collected name here is what leaves only the stale VIBs in the caller's
            // map for deletion.
            storedVibsMap.remove(vibName);
        }

        return vibsRef;
    }

}

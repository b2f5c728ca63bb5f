/*
 * Replays a whole distributed virtual switch as a creation, driven by a message that carries only
 * the switch's model key. execute parses the single payload as a KeyMessage and opens a session at
 * the message timestamp. It then loads the canonical switch data and, for VDS-backed switches,
 * fetches the stored vendor DVSwitch and runs DVSProcessor.processCreate on it. Messages the
 * processor produces are collected in a list that execute returns.
 */
package com.pelvanix.programs.layer2.vmware.dvs;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.vmware.AbstractDeviceSwitchComputationProgram;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This program handles the backup flow of Distributed Virtual Switch (DVS) processing.
 */
public class DVSProcessorBackupProgram  extends AbstractDeviceSwitchComputationProgram {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("DVS Processing Backup Message Type {}", inputSDM.getType());
        // Exactly one payload is accepted; zero or several yields an absent result rather than an
        // exception.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        ByteString payload = inputSDM.getPayloads(0);
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();

            KeyMessage keyMessage = KeyMessage.parseFrom(payload);
            ModelKey modelKey = ModelKey.create(keyMessage.getKey());
            int customerId = modelKey.getCustomerId();

            // The session is fixed at the input message's timestamp, so both the canonical entity
            // and the vendor object are read as of that time.
            ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);

            // Get the DVS object from the store
            DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (dvs != null) {
                // A non-VDS backing or a missing vendor object means no processing, and an empty
                // message list is returned.
                if (DvsBackingType.VDS.equals((dvs.getDvsBackingType())) ) {
                    DVSwitch dvSwitch = getOldDVS(dvs, session);
                    if (dvSwitch != null) {
                        new DVSProcessor(executor, dvs, dvSwitch, customerId, session, sdms).processCreate();
                    }
                }
            }
            logger.info("END Processing DVS {}. Time taken {} ms", modelKey, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } catch(Exception ex) {
            // Any exception, checked or not, is rethrown unchecked, so no partial message list is
            // returned.
            throw Throwables.propagate(ex);
        }

        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Retrieves the vendor object DVSwitch from the ConfigStore
     */
    private DVSwitch getOldDVS(DistributedVirtualSwitchData dataObj, ISession session) throws Exception {
        // Returns null when the switch has no model key, when no vendor wrapper is stored as of
        // the session's init time, or when the wrapper's VMware object is not a
        // DVSwitchManagedEntity.
        if (dataObj.getModelKey() != null) {
            Optional<VendorWrapperObject> op = ConfigStoreUtils.retrieveVendorObject(session.getConfigStore(), dataObj.getModelKey(),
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

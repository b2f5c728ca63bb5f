/*
 * Creates the device switch for one Cisco L3 switch device named by the key in the incoming
 * message. execute checks for a single payload, parses it into a model key, and loads the device
 * from a session opened at the current time. When the device is found, it passes the session, a
 * model graph over that session, the executor and the device to CiscoDeviceSwitchCreator, whose
 * create call does the work. The program always returns no output messages.
 */
package com.pelvanix.programs.layer2.cisco;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import javax.annotation.Nonnull;

public class CiscoDeviceSwitchComputationProgram extends BaseSDMProcessor {

   public CiscoDeviceSwitchComputationProgram() {}

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("CiscoDeviceSwitchComputationProgram Message Type {}", inputSDM.getType());

        // A message with zero payloads or with several payloads is rejected with an error log, not
        // processed.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        // Read model-key from input.
        ByteString   payload = inputSDM.getPayloads(0);
        KeyMessage keyMessage = null;
        // A malformed payload is logged and ends the call quietly, while any other exception
        // leaves through the method's throws clause.
        try {
            keyMessage = KeyMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Exception occured", ex);
            return Optional.absent();
        }
        ModelKey deviceMK = ModelKey.create(keyMessage.getKey());

        logger.info("Processing CiscoDeviceSwitchComputationProgram for device {}", deviceMK.getKey());
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance()
                .getCurrentTimeMillis(), changeEventQueue);

        // The graph is built on the same session the creator receives, so its traversals read the
        // same state as the device lookup.
        ModelGraph modelGraph = new ModelGraph(session,StoreProgramLibrary.schema);

        // Get the L3 switch device.
        CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) session.get(deviceMK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        // If no device is returned, nothing is created, but the finish line is still logged.
        if (null != device) {

            // Create the device switch for this Cisco L3 switch.
            CiscoDeviceSwitchCreator   creator =    new    CiscoDeviceSwitchCreator(session, modelGraph, executor, device);
            creator.create();
        }

        logger.info("Finished Processing CiscoDeviceSwitchComputationProgram for device {}", deviceMK.getKey());

        return Optional.absent();
    }
 }

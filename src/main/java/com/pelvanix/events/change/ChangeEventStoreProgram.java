/*
 * Pipeline step that turns a message carrying one serialized change event into stored events.
 * doStart loads the processor registry from the default spec and builds the helper. execute parses
 * the payload, runs the processors and stores the resulting events for the customer taken from the
 * event's model key. It returns the processors' extra messages plus those generated from the input
 * message.
 */
package com.pelvanix.events.change;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.eip.EIPSDMHelper;

import java.util.List;

import javax.annotation.Nonnull;

public class ChangeEventStoreProgram extends BaseSDMProcessor {

    private ChangeEventProcessors processors;
    private EIPSDMHelper eipSdmHelper;

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        if(!retVal){
            return false;
        }
        // Runs only after the base start succeeds; a bad spec file throws here rather than
        // returning false.
        processors = ChangeEventProcessorUtils.initProcessors(logger,ChangeEventProcessorUtils.DEFAULT_CHANGE_PROCESSOR_SPEC);
        eipSdmHelper = new EIPSDMHelper(configStore);
        return true;
    }

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull final SelfDescribingMessageDO inputSDM) {
        logger.info("Computation Message Type {}", inputSDM.getType());
        List<SelfDescribingMessageDO> ret = Lists.newArrayList();
        // Exactly one payload is handled; zero or several are logged and answered with an absent
        // result.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
        } else {
            ByteString payload = inputSDM.getPayloads(0);
            try {
                ChangeEvent event = ChangeEvent.parseFrom(payload);
                // Processors append any extra messages to ret before the events are stored.
                Iterable<BaseEvent> events = ChangeEventProcessorUtils.process(processors, event, configStore, dataModel, logger, ret);
                int customerId = ModelKey.create(event.getModelKey()).getCustomerId();
                ChangeEventProcessorUtils.storeChanges(configStore, customerId, logger, events);
                ret.addAll(eipSdmHelper.generateEipSDMs(Lists.newArrayList(inputSDM)));
                return Optional.of(ImmutableList.copyOf(ret));
            } catch (Exception e) {
                String msg = String.format("Error in processing change events : [%s] ", e.getMessage());
                logger.error(msg, e);
                // Any failure, including parse errors, is rethrown unchecked after logging, so
                // nothing from this message is returned.
                throw Throwables.propagate(e);

            }
        }
        return Optional.absent();
    }
}

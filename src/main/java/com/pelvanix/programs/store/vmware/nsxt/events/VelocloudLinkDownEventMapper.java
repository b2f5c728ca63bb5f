/*
 * Parses a VeloCloud link-down protobuf payload and copies onto the event an edge reference, the
 * link state and a link reference, each reference built from a model key and a name.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.velocloud.VeloCloudLinkDownEvent;
import com.pelvanix.model.protobufs.VelocloudLinkDownEventPayload;

public class VelocloudLinkDownEventMapper extends BaseEventMapper<VeloCloudLinkDownEvent> {

    @Override
    public void map(VeloCloudLinkDownEvent baseProblem, ByteString payload) {
        try {
            // A parse failure throws before any setter runs, so the event is left unchanged and
            // only its model key is logged.
            final VelocloudLinkDownEventPayload eventPayload = VelocloudLinkDownEventPayload.newBuilder().mergeFrom(payload).build();
            baseProblem.setEdge(new Reference(eventPayload.getEdgeMk(), eventPayload.getEdgeName()));
            baseProblem.setLinkState(eventPayload.getLinkState());
            baseProblem.setLink(new Reference(eventPayload.getLinkMk(), eventPayload.getLinkName()));
        } catch (InvalidProtocolBufferException e) {
            logger.error("Exception occurred while parsing payload for event {}", baseProblem.getModelKey());
        }
    }

}

/*
 * Reads a VeloCloud generic protobuf payload and sets the event's edge as a reference built from
 * the edge's model key and name.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.velocloud.VeloCloudEdgeLocationNotSetEvent;
import com.pelvanix.model.protobufs.VelocloudEventGenericPayload;

public class VeloCloudEdgeLocationNotSetEventMapper extends BaseEventMapper<VeloCloudEdgeLocationNotSetEvent> {

    @SuppressWarnings("Duplicates")
	@Override
    public void map(VeloCloudEdgeLocationNotSetEvent baseProblem, ByteString payload) {
        try
        {
            // mergeFrom on a fresh builder parses the bytes. An unparsable payload throws before
            // setEdge, so the edge stays unset and only an error with the event's model key is
            // logged.
            final VelocloudEventGenericPayload eventPayload = VelocloudEventGenericPayload.newBuilder().mergeFrom(payload).build();
            baseProblem.setEdge(new Reference(eventPayload.getEdgeMk(), eventPayload.getEdgeName()));
        }
        catch (InvalidProtocolBufferException e)
        {
            logger.error("Exception occurred while parsing payload for event VeloCloudEdgeLocationNotSetEvent : {}",  baseProblem.getModelKey());
        }
    }
}

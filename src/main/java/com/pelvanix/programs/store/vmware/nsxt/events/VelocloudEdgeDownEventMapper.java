/*
 * Reads a VeloCloud generic protobuf payload and copies onto an edge-down event the edge state and
 * an edge reference, made from the edge model key and name.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.velocloud.VeloCloudEdgeDownEvent;
import com.pelvanix.model.protobufs.VelocloudEventGenericPayload;

public class VelocloudEdgeDownEventMapper extends BaseEventMapper<VeloCloudEdgeDownEvent> {


    @Override
    public void map(VeloCloudEdgeDownEvent baseProblem, ByteString payload) {
        try
        {
            // If parsing fails, neither field is set and the exception is logged, not rethrown.
            final VelocloudEventGenericPayload eventPayload = VelocloudEventGenericPayload.newBuilder().mergeFrom(payload).build();
            baseProblem.setEdgeState(eventPayload.getEdgeState());
            baseProblem.setEdge(new Reference(eventPayload.getEdgeMk(), eventPayload.getEdgeName()));

        } catch (InvalidProtocolBufferException e)
        {
            logger.error("Exception occurred while parsing payload for event VeloCloudEdgeDownEvent mk: {}", baseProblem.getModelKey());
        }
    }

}

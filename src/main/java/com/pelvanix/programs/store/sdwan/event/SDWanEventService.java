/*
 * Builds open/close custom event messages for VeloCloud edge state, link state and edge location
 * changes. Each method checks the types of its model keys, packs a vendor payload into a
 * CustomEventInfo, and picks CLOSE for an up state or a set location and OPEN otherwise. It then
 * wraps the serialized event in a SelfDescribingMessageDO whose hash key names the event kind. The
 * class holds no state, so one instance can serve any number of calls.
 */
package com.pelvanix.programs.store.sdwan.event;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.VelocloudEventGenericPayload;
import com.pelvanix.model.protobufs.VelocloudLinkDownEventPayload;
import com.pelvanix.programs.store.velocloud.VeloCloudUtils;

public final class SDWanEventService {

    public SDWanEventService() {
    }

    /**
     * Builds the edge state event: the edge is the anchor key, the enterprise is the manager key
     * and the only related key, and the payload carries edge key, name and raw state string.
     */
    public final SelfDescribingMessageDO getEdgeStateEventSDM(ModelKey edgeMk, String edgeName, ModelKey enterpriseMk, String edgeState,
            long ts) {
        // Both checks throw IllegalArgumentException with the offending key formatted into the
        // message, before any builder work is done.
        Preconditions.checkArgument(edgeMk.getObjectType() == ObjectType.VELOCLOUD_EDGE_VALUE,
                "edgeMk must be of type VELOCLOUD_EDGE: [%s]", edgeMk);
        Preconditions.checkArgument(enterpriseMk.getObjectType() == ObjectType.VELOCLOUD_ENTERPRISE_VALUE,
                "enterpriseMk must be of type VELOCLOUD_ENTERPRISE: [%s]", enterpriseMk);
        VelocloudEventGenericPayload payload = VelocloudEventGenericPayload.newBuilder().setEdgeMk(edgeMk.getKey())
                .setEdgeName(edgeName).setEdgeState(edgeState).build();
        CustomEventInfo.Builder b = CustomEventInfo.newBuilder().setEventObjectType(90001)
                .setAnchorKey(edgeMk.getKey()).setTimestamp(ts).setManagerKey(enterpriseMk.getKey())
                .setPayload(payload.toByteString()).addAllRelatedKeys(Lists.newArrayList(enterpriseMk.getKey()));
        // When VeloCloudUtils.isEdgeUp accepts edgeState the event is closed, otherwise opened, so
        // an up report ends what a non-up report began.
        if (VeloCloudUtils.isEdgeUp(edgeState)) {
            b.setEventOperation(CustomEventInfo.OperationType.CLOSE);
        } else {
            b.setEventOperation(CustomEventInfo.OperationType.OPEN);
        }
        // The customer id comes from the edge key, and the timestamp ts is set both here and on
        // the inner event so the two stay equal.
        return SelfDescribingMessageDO.newBuilder().setType("com.pelvanix.model.event.CustomEventOpenClose").setSourceId(getClass().getName())
                .setTimestamp(ts).setCustomerId(edgeMk.getCustomerId()).setHashKey(ObjectType.VeloCloudEdgeDownEvent.name())
                .addPayloads(b.build().toByteString()).build();
    }

    /**
     * Builds the link state event, anchored on the link; unlike the edge event, its related keys
     * hold both the enterprise and the edge.
     */
    public final SelfDescribingMessageDO getLinkStateEventSDM(ModelKey linkMk, String linkName, ModelKey enterpriseMk, String linkState,
            ModelKey edgeMk, String edgeName, long ts) {
        Preconditions.checkArgument(linkMk.getObjectType() == ObjectType.VELOCLOUD_LINK_VALUE,
                "linkMk must be of type VELOCLOUD_LINK: [%s]", linkMk);
        Preconditions.checkArgument(enterpriseMk.getObjectType() == ObjectType.VELOCLOUD_ENTERPRISE_VALUE,
                "enterpriseMk must be of type VELOCLOUD_ENTERPRISE: [%s]", enterpriseMk);
        // The payload names the link and the edge it belongs to, so the edge key and name are
        // taken from the separate edgeMk and edgeName arguments.
        VelocloudLinkDownEventPayload payload = VelocloudLinkDownEventPayload.newBuilder().setEdgeMk(edgeMk.getKey())
                .setEdgeName(edgeName).setLinkState(linkState).setLinkMk(linkMk.getKey()).setLinkName(linkName).build();
        CustomEventInfo.Builder b = CustomEventInfo.newBuilder().setEventObjectType(90002)
                .setAnchorKey(linkMk.getKey()).setTimestamp(ts).setManagerKey(enterpriseMk.getKey())
                .setPayload(payload.toByteString()).addAllRelatedKeys(Lists.newArrayList(enterpriseMk.getKey(), edgeMk.getKey()));
        // A link state accepted by VeloCloudUtils.isLinkUp closes the event; any other state opens
        // it.
        if (VeloCloudUtils.isLinkUp(linkState)) {
            b.setEventOperation(CustomEventInfo.OperationType.CLOSE);
        } else {
            b.setEventOperation(CustomEventInfo.OperationType.OPEN);
        }
        return SelfDescribingMessageDO.newBuilder().setType("com.pelvanix.model.event.CustomEventOpenClose").setSourceId(getClass().getName())
                .setTimestamp(ts).setCustomerId(linkMk.getCustomerId()).setHashKey(ObjectType.VeloCloudLinkDownEvent.name())
                .addPayloads(b.build().toByteString()).build();
    }

    /**
     * Builds the edge location event; its payload has only the edge key and name, and the
     * open/close choice comes from the isLocationSet flag rather than a state string.
     */
    public final SelfDescribingMessageDO getEdgeLocationEventSDM(ModelKey edgeMk, String edgeName, ModelKey enterpriseMk,
            boolean isLocationSet, long ts) {
        Preconditions.checkArgument(edgeMk.getObjectType() == ObjectType.VELOCLOUD_EDGE_VALUE,
                "edgeMk must be of type VELOCLOUD_EDGE: [%s]", edgeMk);
        Preconditions.checkArgument(enterpriseMk.getObjectType() == ObjectType.VELOCLOUD_ENTERPRISE_VALUE,
                "enterpriseMk must be of type VELOCLOUD_ENTERPRISE: [%s]", enterpriseMk);
        VelocloudEventGenericPayload payload = VelocloudEventGenericPayload.newBuilder().setEdgeMk(edgeMk.getKey())
                .setEdgeName(edgeName).build();
        CustomEventInfo.Builder b = CustomEventInfo.newBuilder()
                .setEventObjectType(90006).setAnchorKey(edgeMk.getKey())
                .setTimestamp(ts).setManagerKey(enterpriseMk.getKey()).setPayload(payload.toByteString())
                .addAllRelatedKeys(Lists.newArrayList(enterpriseMk.getKey()));
        // A set location (true) closes the event and an unset one (false) opens it.
        if (isLocationSet) {
            b.setEventOperation(CustomEventInfo.OperationType.CLOSE);
        } else {
            b.setEventOperation(CustomEventInfo.OperationType.OPEN);
        }
        // The hash key names the location-not-set event type, separating these messages from the
        // edge-down and link-down ones.
        return SelfDescribingMessageDO.newBuilder().setType("com.pelvanix.model.event.CustomEventOpenClose").setSourceId(getClass().getName())
                .setTimestamp(ts).setCustomerId(edgeMk.getCustomerId())
                .setHashKey(ObjectType.VeloCloudEdgeLocationNotSetEvent.name()).addPayloads(b.build().toByteString()).build();
    }
}

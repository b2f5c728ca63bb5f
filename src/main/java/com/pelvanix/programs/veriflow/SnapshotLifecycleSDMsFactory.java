/*
 * Builds the self-describing messages that move a snapshot through its pipeline: a snapshot-create
 * message carrying per-device timestamps, and pipeline-trigger messages whose SDM type is chosen
 * from the trigger type. Each message carries the customer id from the snapshot key, a serialized
 * protobuf payload, the current clock time and a hash key. The hash key is the snapshot key,
 * except for non-update triggers that name a device, which use the device key. Model keys are
 * turned into their protobuf form through toMKProto.
 */
package com.pelvanix.programs.veriflow;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.snapshot.DeviceTime;
import com.pelvanix.snapshot.ObjectPipelineError;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.SnapshotCreateMessage;
import com.pelvanix.snapshot.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SnapshotLifecycleSDMsFactory {

    static final String TI_TRIGGER_SDM_TYPE = "com.pelvanix.network.snapshot.ti.trigger";
    static final String TL_TRIGGER_SDM_TYPE = "com.pelvanix.network.snapshot.tl.trigger";
    static final String SNAPSHOT_CREATE_SDM_TYPE = "com.pelvanix.network.snapshot.create";
    static final String DM_TRIGGER_SDM_TYPE = "com.pelvanix.network.snapshot.dm.trigger";
    static final String NB_TRIGGER_SDM_TYPE ="com.pelvanix.network.snapshot.nb.trigger";
    static final String SNAPSHOT_UPDATE_SDM_TYPE="com.pelvanix.network.snapshot.update";
    static final String RI_TRIGGER_SDM_TYPE ="com.pelvanix.network.snapshot.ri.trigger";

    /**
     * Trigger types with their own trigger SDM type, plus the done and failed types, which all map
     * to the one update type; createTriggerSDM rejects any trigger type not in this map. The map
     * is filled once in the static block below.
     */
    final static Map<TriggerType, String> triggerTypeToSdmTypeMap = new HashMap<>();
    static {
        triggerTypeToSdmTypeMap.put(TriggerType.TI, TI_TRIGGER_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.DM, DM_TRIGGER_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.NB, NB_TRIGGER_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.TL, TL_TRIGGER_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.RI, RI_TRIGGER_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.TI_DONE, SNAPSHOT_UPDATE_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.TI_FAILED, SNAPSHOT_UPDATE_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.DM_DONE, SNAPSHOT_UPDATE_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.DM_FAILED, SNAPSHOT_UPDATE_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.NB_DONE, SNAPSHOT_UPDATE_SDM_TYPE);
        triggerTypeToSdmTypeMap.put(TriggerType.NB_FAILED, SNAPSHOT_UPDATE_SDM_TYPE);
    }

    static SelfDescribingMessageDO snapshotCreateSDM(ModelKey snapshotMK,
                                                            Map<ModelKey,Long> deviceTimestamps,
                                                            long snapTs) {
        List<DeviceTime> deviceTimeList = new ArrayList<>();
        // One DeviceTime per map entry, with the device time and marker time both set to the same
        // value; list order follows the map's iteration order.
        deviceTimestamps.forEach((mk,value)->{deviceTimeList.add(DeviceTime.newBuilder()
                .setDeviceMK(toMKProto(mk))
                .setDeviceTs(value)
                .setMarkerTs(value)
                .build());});

        SnapshotCreateMessage payload = SnapshotCreateMessage.newBuilder()
                .addAllDevices(deviceTimeList)
                .setSnapTs(snapTs)
                .setSnapMK(toMKProto(snapshotMK))
                .build();

        // The source id is fixed, and the hash key is the model key's toString, whereas trigger
        // messages use getKey.
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(snapshotMK.getCustomerId())
                .setSourceId("SnapshotManager")
                .setType(SNAPSHOT_CREATE_SDM_TYPE)
                .setHashKey(snapshotMK.toString())
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .addPayloads(payload.toByteString())
                .build();
    }

    /**
     * This creator and the two below it pass neither a device key nor errors, so their hash key is
     * always the snapshot key.
     */
    static SelfDescribingMessageDO createTITriggerSDM(ModelKey snapMk, long snapTs, Class<?> source) {
        return createTriggerSDM(snapMk, snapTs, TriggerType.TI, null, null, source);
    }

    static  SelfDescribingMessageDO createTLTriggerSDM(ModelKey snapMk, long snapTs, Class<?> source) {
        return createTriggerSDM(snapMk, snapTs, TriggerType.TL, null, null, source);
    }

    static SelfDescribingMessageDO createRITriggerSDM(ModelKey snapMk, long snapTs, Class<?> source) {
        return createTriggerSDM(snapMk, snapTs, TriggerType.RI, null, null, source);
    }

    /**
     * This creator and the next pass a device key, which becomes the message's hash key.
     */
    static SelfDescribingMessageDO createDMTriggerSDM(ModelKey snapMk, ModelKey deviceMk, long snapTs, Class<?> source) {
        return createTriggerSDM(snapMk, snapTs, TriggerType.DM, deviceMk, null, source);

    }

    static SelfDescribingMessageDO createNBTrigger(ModelKey snapMk, ModelKey deviceMk, long snapTs, Class<?> source) {
        return createTriggerSDM(snapMk, snapTs, TriggerType.NB, deviceMk, null, source);

    }

    static SelfDescribingMessageDO createTriggerSDM(ModelKey snapMk, long snapTs, TriggerType triggerType,
                                                   ModelKey deviceMk, List<ObjectPipelineError> errors,
                                                            Class<?> source) {
        // The type is looked up first, so an unsupported trigger type fails before any payload is
        // built.
        String sdmType = triggerTypeToSdmTypeMap.get(triggerType);
        if (sdmType == null)
            throw new RuntimeException("Unsupported trigger type - " + triggerType);
        // Example: DM with a device gives the device key; DM_DONE with a device maps to the update
        // type and gives the snapshot key; TI with no device gives the snapshot key.
        String hashKey = (!sdmType.equals(SNAPSHOT_UPDATE_SDM_TYPE) && deviceMk != null) ? deviceMk.getKey() : snapMk.getKey();

        PipelineTrigger.Builder trigger = PipelineTrigger.newBuilder()
                .setSnapMK(toMKProto(snapMk))
                .setTriggerType(triggerType)
                .setSnapTs(snapTs);

        // The device key and errors are optional and set only when non-null.
        if (deviceMk != null)
            trigger.setDeviceMK(toMKProto(deviceMk));
        if (errors != null)
            trigger.addAllErrors(errors);

        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(snapMk.getCustomerId())
                .setSourceId(source.getSimpleName())
                .setType(sdmType)
                .setHashKey(hashKey)
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .addPayloads(trigger.build().toByteString())
                .build();
    }


    /**
     * Copies only customer id, object type and object id into the protobuf key.
     */
    public static ModelKeyProto toMKProto(ModelKey mk) {
        return ModelKeyProto.newBuilder()
                .setCustomerId(mk.getCustomerId())
                .setObjectType(ObjectType.valueOf(mk.getObjectType()))
                .setObjectId(mk.getObjectId())
                .build();
    }

}

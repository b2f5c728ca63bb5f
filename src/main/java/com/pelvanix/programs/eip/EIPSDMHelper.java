/*
 * Turns a batch of change messages into re-typed, re-keyed messages for EIP processing, and also
 * builds stand-alone NIC create and NIC-removal messages. generateEipSDMs first sends non-cloud
 * NIC events through getNicCreateUpdateEvents. For IP and create events that path reads the NIC
 * from a config-store session opened at the message's timestamp and takes the hash key from its
 * layer2 network. It then appends the results of several ProgramUtils.getFilteredSDMs filters.
 * Messages built here copy the source message and change only its type and hash key. When no
 * layer2 network is known, the hash key falls back to "EndpointIpEntityNicRelation".
 */
package com.pelvanix.programs.eip;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EIPSDMHelper {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Only used to open point-in-time read sessions for the NIC lookups in the IP-update and
     * create paths.
     */
    private final ConfigStore configStore;

    public EIPSDMHelper(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * Returns an empty list for null or empty input. Output groups appear in call order: first the
     * non-cloud NIC messages, then each filter's results in turn.
     */
    public List<SelfDescribingMessageDO> generateEipSDMs(List<SelfDescribingMessageDO> sdms) throws Exception {
        if (NullOrEmpty.isTrue(sdms)) {
            return Collections.emptyList();
        }
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList();
        // 1) we will get NIC update events for non cloud nics and convert to respective nic_{layer2_update,ip_update}
        // 2) on create event, we will fetch the layer2/any key in get call for EIP
        retSDMs.addAll(getNicCreateUpdateEvents(sdms));
        // L3
        retSDMs.addAll(ProgramUtils.getFilteredSDMs(sdms, sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                EventUtils.isCloudNicIPUpdateEvent(EventUtils.getChangeEvent(sdm)),
                "com.pelvanix.model.change.NICIPChange", "EndpointIpEntityNicRelation"));
        // Unlike the cloud NIC IP and cloud NIC create filters, this filter and the next two pass
        // no fallback hash key.
        retSDMs.addAll(ProgramUtils.getFilteredSDMs(sdms, sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                EventUtils.isLayer2L3DomainUpdateEvent(EventUtils.getChangeEvent(sdm)),
                "com.pelvanix.model.change.Layer2Layer3Change", null));
        retSDMs.addAll(ProgramUtils.getFilteredSDMs(sdms, sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                EventUtils.isL2ExtendedL3DomainUpdateEvent(EventUtils.getChangeEvent(sdm)),
                "com.pelvanix.model.change.Layer2ExtLayer3Change", null));

        //L2
        retSDMs.addAll(ProgramUtils.getFilteredSDMs(sdms, sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                EventUtils.isLayer2NicUpdateEvent(EventUtils.getChangeEvent(sdm)),
                "com.pelvanix.model.change.Layer2NicChange", null));
        retSDMs.addAll(ProgramUtils.getFilteredSDMs(sdms, sdm -> "com.pelvanix.model.change".equals(sdm.getType()) &&
                EventUtils.isCloudNicCreateEvent(EventUtils.getChangeEvent(sdm)),
                "com.pelvanix.model.change.NICCreateChange", "EndpointIpEntityNicRelation"));
        return retSDMs;
    }

    //this takes and provides only Non-Cloud NIC updates sdms
    public List<SelfDescribingMessageDO> getNicCreateUpdateEvents(List<SelfDescribingMessageDO> sdms) throws Exception {
        List<SelfDescribingMessageDO> retSDMs = new ArrayList<>();
        // Messages whose type is not a model change are skipped. Because of the else-if chain,
        // each event yields at most one group. The checks run in this order: layer2 update, then
        // non-cloud IP update, then non-cloud create.
        for (SelfDescribingMessageDO sdm : sdms) {
            if (!"com.pelvanix.model.change".equals(sdm.getType())) {
                continue;
            }
            ChangeEvent changeEvent = EventUtils.getChangeEvent(sdm);
            if (EventUtils.isNicLayer2UpdateEvent(changeEvent)) {
                retSDMs.addAll(getNicL2UpdateSdm(changeEvent, sdm));
            } else if (EventUtils.isNonCloudNicIPUpdateEvent(changeEvent)) {
                retSDMs.addAll(getNicIPUpdateSdm(changeEvent, sdm));
            } else if (EventUtils.isNonCloudNicCreateEvent(changeEvent)) {
                retSDMs.addAll(getNicCreateSdm(changeEvent, sdm));
            }
        }
        return retSDMs;
    }

    private List<SelfDescribingMessageDO> getNicCreateSdm(ChangeEvent changeEvent, SelfDescribingMessageDO sdm)
            throws Exception {
        ModelKey nicMk = ModelKey.create(changeEvent.getModelKey());
        // The session reads config as of the message's timestamp, so the NIC state seen is the
        // state at the event's time, not the current state.
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, sdm.getTimestamp());
        // Only the canonical property group is requested, which is enough to reach the NIC's
        // layer2 network reference.
        NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(nicMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        // If the lookup finds no NIC, this event produces no output message.
        if (nic == null) {
            return Collections.emptyList();
        }
        // Keying by the layer2 network's key gives NICs on the same network the same hash key. A
        // NIC with no layer2 network gets the shared fallback key.
        String hashKey = nic.getLayer2Network() != null ? nic.getLayer2Network()
                .getModelKey().getKey() : "EndpointIpEntityNicRelation";
        return Lists.newArrayList(buildChangeSdm(sdm, "com.pelvanix.model.change.NICCreateChange", hashKey)); //TODO - taking only
        // l2network, need to check for any reference
    }

    /**
     * Follows the same steps as getNicCreateSdm, but the re-typed message is a NIC IP change.
     */
    private List<SelfDescribingMessageDO> getNicIPUpdateSdm(ChangeEvent changeEvent, SelfDescribingMessageDO sdm)
            throws Exception {
        String nicMkStr = changeEvent.getModelKey();
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, sdm.getTimestamp());
        NumberedNetworkInterface nic = (NumberedNetworkInterface) session.get(ModelKey.create(nicMkStr)
                , BaseCoreEntity.PropertyName._canonical.name()).get();
        if (nic == null) {
            return Collections.emptyList();
        }
        String hashKey = nic.getLayer2Network() != null ? nic.getLayer2Network()
                .getModelKey().getKey() : "EndpointIpEntityNicRelation";
        return Lists.newArrayList(buildChangeSdm(sdm, "com.pelvanix.model.change.NICIPChange", hashKey)); //TODO - taking only
        // l2network, need to check for any reference
    }

    /**
     * Needs no session lookup, because the new layer2 value is read directly from the event's
     * property changes. Null entries in the change list are filtered out.
     */
    private List<SelfDescribingMessageDO> getNicL2UpdateSdm(ChangeEvent changeEvent, SelfDescribingMessageDO sdm) {
        List<PropertyChange> changes = changeEvent.getChangeList().stream()
                .filter(c -> c != null && EventUtils.isLayer2PropertyChange(c, "layer2Network"))
                .collect(Collectors.toList());
        ModelKey nicMk = ModelKey.create(changeEvent.getModelKey());
        if (NullOrEmpty.isTrue(changes)) {
            logger.info("For entity {} no nic layer2 changes found", nicMk);
            return Collections.emptyList();
        }
        // When several layer2Network changes are present, only the first one sets the hash key.
        PropertyChange change = changes.get(0); //TODO - only checking first one /will need to check for rest
        // If the change carries no new value, the message gets the fallback key instead of a
        // network key.
        String hashKey = change.hasNewValue() ? change.getNewValue() : "EndpointIpEntityNicRelation";
        return Lists.newArrayList(buildChangeSdm(sdm, "com.pelvanix.model.change.NICLayer2Change", hashKey));
    }

    /**
     * mergeFrom on a fresh builder copies every field of the source, including payloads, timestamp
     * and source id. Only type and hash key are then overwritten.
     */
    private SelfDescribingMessageDO buildChangeSdm(SelfDescribingMessageDO sdm, String type, String hashKey) {
        return SelfDescribingMessageDO.newBuilder()
                .mergeFrom(sdm)
                .setType(type)
                .setHashKey(hashKey)
                .build();
    }

    /**
     * Builds a NIC create message with no incoming event behind it. A CREATE ChangeEvent for the
     * NIC, with event and new timestamps both set to ts, becomes the single payload. The message
     * uses the same NICCreateChange type as those from getNicCreateSdm, so both are handled alike
     * downstream.
     */
    public SelfDescribingMessageDO getIpEntitySDMForNic(ModelKey nicMk, @Nullable Reference l2NetworkRef,
            long ts, String sourceId) {
        ChangeEvent event = ChangeEvent.newBuilder()
                .setEventType(ChangeEventType.CREATE)
                .setEvtTimestamp(ts)
                .setNewTimestamp(ts)
                .setModelKey(nicMk.getKey())
                .setPropertyGroup(EndpointIpEntityService.CANONICAL)
                .build();
        // A null l2NetworkRef gives the fallback key, as in the other builders.
        String hashKey = l2NetworkRef != null ? l2NetworkRef.getModelKey().getKey() : "EndpointIpEntityNicRelation";
        return SelfDescribingMessageDO.newBuilder()
                .setSourceId(sourceId)
                .setCustomerId(nicMk.getCustomerId())
                .setTimestamp(ts)
                .setType("com.pelvanix.model.change.NICCreateChange")
                .setHashKey(hashKey)
                .addPayloads(ByteString.copyFrom(event.toByteArray()))
                .build();
    }

    /**
     * The payload is a string KeyValueDO that maps the NIC's key to the EIP's key. The customer id
     * comes from the NIC's model key.
     */
    public SelfDescribingMessageDO getNicRemoveInEipSdm(ModelKey nicMk, ModelKey eipMk, long ts,
            Reference l2NetworkRef, String sourceId) {
        KeyValueDO keyValueDO = KeyValueDO.newBuilder()
                .setKey(nicMk.getKey()).setValue(eipMk.getKey())
                .setValueType(KeyValueDO.ValueType.STRING)
                .build();

        // l2NetworkRef is checked for null here as well, so a NIC with no known layer2 network
        // gets the fallback key.
        String hashKey = l2NetworkRef != null ? l2NetworkRef.getModelKey().getKey() : "EndpointIpEntityNicRelation";
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(nicMk.getCustomerId())
                .setSourceId(sourceId)
                .setType("com.pelvanix.model.change.NICRemoveInEip")
                .setHashKey(hashKey)
                .setTimestamp(ts)
                .addPayloads(ByteString.copyFrom(keyValueDO.toByteArray()))
                .build();
    }
}

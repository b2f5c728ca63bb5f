/*
 * Builds SelfDescribingMessageDO messages, each stamped with a type string, this class's name as
 * source id, a hash key, a timestamp, a customer id and one or more payloads. The messages cover
 * NNIC-to-layer-2 mappings, VC manager associations, custom open/close events, VLAN assignment
 * triggers and generic references whose targets are not yet stored. Status changes flow from
 * getEventSdmsForChangeInStatus through getStatusEventSDM into createCustomEventSDM, and each
 * custom-event overload ends in one of the two full builders. All methods are static and share no
 * mutable state, so they can be called in any order. getHostSwitchReference is the one lookup that
 * builds no message: it resolves a host switch to a stored reference through the session and
 * config store.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.EntityManagerAssociation;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.NNICL2Mapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class NSXTSdmUtils {
    /**
     * Message type of the SDM built by createNNICL2MappingSDM.
     */
    public static final String CREATE_NNIC_REF_IN_LS = "com.pelvanix.model.change.MapNNICLayer2";
    /**
     * Message type of the SDM built by createVlanMapperSDM.
     */
    public static final String VLAN_ASSIGNMENT_TRIGGER = "com.pelvanix.model.vlanAssignmentTrigger";


    /**
     * The mapping pairs the layer-2 key with the NNIC key under mappingType. The hash key is the
     * logical switch id, so every mapping for one switch carries the same hash key.
     */
    public static SelfDescribingMessageDO createNNICL2MappingSDM(String logicalSwitchId, ModelKey l2mk,
                                                                 ModelKey rimk,
                                                                 NNICL2Mapping.NNICL2MappingType mappingType,
                                                                 int customerId, long time) {
        NNICL2Mapping riL2Mapping = NNICL2Mapping.newBuilder()
                                                 .setL2ModelKey(l2mk.getKey())
                                                 .setNnicModelKey(rimk.getKey())
                                                 .setMappingType(mappingType)
                                                 .build();

        // The payload is the Base64 text of the protobuf bytes stored as UTF-8, not the raw bytes
        // used by the other builders here, so a reader must Base64-decode it before parsing.
        String riL2MappingEncoded = Base64.getEncoder()
                                          .encodeToString(riL2Mapping.toByteArray());

        return SelfDescribingMessageDO.newBuilder()
                                      .setCustomerId(customerId)
                                      .setType(CREATE_NNIC_REF_IN_LS)
                                      .setSourceId(NSXTSdmUtils.class.getName())
                                      .setHashKey(logicalSwitchId)
                                      .setTimestamp(time)
                                      .addPayloads(ByteString.copyFromUtf8(riL2MappingEncoded))
                                      .build();
    }

    /**
     * The payload is the raw protobuf bytes of one EntityManagerAssociation, with the VC key as
     * the entity and the NSX-T key as its only associated manager; associationType chooses the
     * operation.
     */
    public static SelfDescribingMessageDO generateVCAssociationSDM(int customerId, ModelKey vcMK,
                                                                   ModelKey nsxtMK, long time,
                                                                   EntityManagerAssociation.EntityManagerAssociationOperation associationType) {
        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
        sdmBuilder.setType("com.pelvanix.model.change.EntityManagerAssociationUpdate");
        sdmBuilder.setSourceId(NSXTSdmUtils.class.getName());
        sdmBuilder.setTimestamp(time);
        sdmBuilder.setCustomerId(customerId);
        // A fixed hash key, so all association messages share it whatever the customer or VC.
        sdmBuilder.setHashKey("VCManager");

        EntityManagerAssociation.Builder associationBuilder = EntityManagerAssociation.newBuilder();
        associationBuilder.setType(associationType);
        associationBuilder.setEntityMK(vcMK.getKey());
        associationBuilder.addAssociatedManagerMKs(nsxtMK.getKey());

        sdmBuilder.addPayloads(associationBuilder.build().toByteString());
        return sdmBuilder.build();
    }

    /**
     * Delegates with no payload and no bookmark, and so ends in the full builder with no namespace
     * and dbEvent true.
     */
    public static SelfDescribingMessageDO createCustomEventSDM(ObjectType eventObjectType, ModelKey anchorEntityMK,
                                                               List<ModelKey> relatedEntitiesMKs, ModelKey managerMk,
                                                               CustomEventInfo.OperationType eventOperation,
                                                               long timestamp) {
        return createCustomEventSDMWithPayload(eventObjectType, anchorEntityMK, relatedEntitiesMKs, managerMk,
                eventOperation, timestamp, null, null);
    }

    /**
     * Same as the overload above, but passes bookmarkKey on.
     */
    public static SelfDescribingMessageDO createCustomEventSDM(ObjectType eventObjectType, ModelKey anchorEntityMK,
                                                               List<ModelKey> relatedEntitiesMKs, ModelKey managerMk,
                                                               CustomEventInfo.OperationType eventOperation,
                                                               long timestamp, String bookmarkKey) {
        return createCustomEventSDMWithPayload(eventObjectType, anchorEntityMK, relatedEntitiesMKs, managerMk,
                eventOperation, timestamp, null, bookmarkKey);
    }

    /**
     * Variant whose payload is already a ByteString; it sets no namespace and never calls
     * setDbEvent, unlike the JSON-payload builder. payloadObj must be non-null, because generated
     * protobuf setters throw NullPointerException on null.
     */
    public static SelfDescribingMessageDO createCustomEventSDMWithByteStringPayload(ObjectType eventObjectType,
                                                                                    ModelKey anchorEntityMK,
                                                                                    List<ModelKey> relatedEntitiesMKs,
                                                                                    ModelKey managerMk,
                                                                                    CustomEventInfo.OperationType eventOperation,
                                                                                    long timestamp,
                                                                                    ByteString payloadObj,
                                                                                    String bookmarkKey) {
        // The event type, anchor key and operation are required; managerMk, relatedEntitiesMKs and
        // bookmarkKey may be null.
        Preconditions.checkNotNull(eventObjectType);
        Preconditions.checkNotNull(anchorEntityMK);
        Preconditions.checkNotNull(eventOperation);
        Preconditions.checkNotNull(timestamp);

        CustomEventInfo.Builder infoBuilder = CustomEventInfo.newBuilder();
        infoBuilder.setEventObjectType(eventObjectType.getNumber())
                .setEventOperation(eventOperation)
                .setAnchorKey(anchorEntityMK.getKey())
                .setTimestamp(timestamp);

        // The bookmark is copied only when NullOrEmpty.isFalse reports a value; otherwise the
        // field stays unset.
        if (NullOrEmpty.isFalse(bookmarkKey)) {
            infoBuilder.setBookmarkKey(bookmarkKey);
        }

        // A null managerMk leaves the manager key unset instead of failing.
        Optional.ofNullable(managerMk).map(ModelKey::getKey).ifPresent(infoBuilder::setManagerKey);

        if (NullOrEmpty.isFalse(relatedEntitiesMKs)) {
            // Related entities are stored as their string keys, in list order.
            List<String> keys = relatedEntitiesMKs.stream().map(ModelKey::getKey).collect(Collectors.toList());
            infoBuilder.addAllRelatedKeys(keys);
        }

        infoBuilder.setPayload(payloadObj);

        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
        sdmBuilder.setType("com.pelvanix.model.event.CustomEventOpenClose");
        sdmBuilder.setSourceId(NSXTSdmUtils.class.getName());
        sdmBuilder.setTimestamp(timestamp);
        // The customer id comes from the anchor key rather than from a parameter, so the anchor
        // decides the tenant.
        sdmBuilder.setCustomerId(anchorEntityMK.getCustomerId());
        // The hash key is the enum name of the event type, so all events of one type share a hash
        // key.
        sdmBuilder.setHashKey(eventObjectType.name());
        sdmBuilder.addPayloads(infoBuilder.build().toByteString());
        return sdmBuilder.build();
    }

    /**
     * Delegates to the full builder with no namespace and dbEvent true.
     */
    public static SelfDescribingMessageDO createCustomEventSDMWithPayload(ObjectType eventObjectType,
                                                                          ModelKey anchorEntityMK,
                                                                          List<ModelKey> relatedEntitiesMKs,
                                                                          ModelKey managerMk,
                                                                          CustomEventInfo.OperationType eventOperation,
                                                                          long timestamp,
                                                                          Object payloadObj, String bookmarkKey) {
        return createCustomEventSDMWithPayload(eventObjectType, anchorEntityMK, relatedEntitiesMKs, managerMk,
                                                eventOperation, timestamp, payloadObj, bookmarkKey, null, true);
    }

    /**
     * Full builder reached by every Object-payload overload; namespace and payloadObj may be null.
     */
    public static SelfDescribingMessageDO createCustomEventSDMWithPayload(ObjectType eventObjectType,
                                                                          ModelKey anchorEntityMK,
                                                                          List<ModelKey> relatedEntitiesMKs,
                                                                          ModelKey managerMk,
                                                                          CustomEventInfo.OperationType eventOperation,
                                                                          long timestamp,
                                                                          Object payloadObj, String bookmarkKey,
                                                                          String namespace, boolean dbEvent) {

        Preconditions.checkNotNull(eventObjectType);
        Preconditions.checkNotNull(anchorEntityMK);
        Preconditions.checkNotNull(eventOperation);
        Preconditions.checkNotNull(timestamp);

        CustomEventInfo.Builder infoBuilder = CustomEventInfo.newBuilder();
        infoBuilder.setEventObjectType(eventObjectType.getNumber())
                .setEventOperation(eventOperation)
                .setAnchorKey(anchorEntityMK.getKey())
                .setTimestamp(timestamp);

        if (NullOrEmpty.isFalse(bookmarkKey)) {
            infoBuilder.setBookmarkKey(bookmarkKey);
        }

        // Namespace is copied only when non-empty, the same rule as the bookmark.
        if(NullOrEmpty.isFalse(namespace)){
            infoBuilder.setNamespace(namespace);
        }

        // dbEvent is always written, so false is explicit on the message and not just the proto
        // default.
        infoBuilder.setDbEvent(dbEvent);

        Optional.ofNullable(managerMk).map(ModelKey::getKey).ifPresent(infoBuilder::setManagerKey);

        if (NullOrEmpty.isFalse(relatedEntitiesMKs)) {
            List<String> keys = relatedEntitiesMKs.stream().map(ModelKey::getKey).collect(Collectors.toList());
            infoBuilder.addAllRelatedKeys(keys);
        }

        // A non-null payload is serialized to JSON and stored as String.getBytes() output, which
        // uses the platform default charset; a null payload leaves the field unset.
        if (payloadObj != null) {
            String jsonObj = CommonUtils.serializeToJson(payloadObj);
            infoBuilder.setPayload(ByteString.copyFrom(jsonObj.getBytes()));
        }

        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
        sdmBuilder.setType("com.pelvanix.model.event.CustomEventOpenClose");
        sdmBuilder.setSourceId(NSXTSdmUtils.class.getName());
        sdmBuilder.setTimestamp(timestamp);
        sdmBuilder.setCustomerId(anchorEntityMK.getCustomerId());
        sdmBuilder.setHashKey(eventObjectType.name());
        sdmBuilder.addPayloads(infoBuilder.build().toByteString());
        return sdmBuilder.build();
    }

    /**
     * The payload is the router interface's model key string as UTF-8; ri must be non-null and the
     * caller picks the hash key.
     */
    public static SelfDescribingMessageDO createVlanMapperSDM(RouterInterface ri, String hashKey, int customerId,
                                                              long time) {
        Preconditions.checkNotNull(ri);
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId)
                .setType(VLAN_ASSIGNMENT_TRIGGER)
                .setSourceId(NSXTSdmUtils.class.getName())
                .setHashKey(hashKey)
                .setTimestamp(time)
                .addPayloads(ByteString.copyFromUtf8(ri.getModelKey()
                        .getKey()))
                .build();
    }

    /**
     * Adds a {@link SelfDescribingMessageDO} to set generic reference to {@code sdms} if and only if one or more
     * references are not present in the DB.
     *
     * @param customerId customer id
     * @param sessionUtils {@link SessionUtils}
     * @param srcMk {@link ModelKey} source mk to which the reference belongs
     * @param fieldName field name of source model class
     * @param references {@link Set} of {@link Reference} to check and generate {@link SelfDescribingMessageDO} for
     * @param hashKey hash key for the generated sdm
     * @param time timestamp for the generated sdm
     * @param sdms out-going list of {@link SelfDescribingMessageDO}
     * @return a set of {@link Reference} which exists in the DB and are thus not required in generated
     * {@link SelfDescribingMessageDO}
     * @throws Exception on failures
     */
    public static Set<Reference> generateGenericReferenceSDMIfNeeded(int customerId, SessionUtils sessionUtils,
                                                                     ModelKey srcMk, String fieldName,
                                                                     Set<Reference> references, String hashKey,
                                                                     long time,
                                                                     List<SelfDescribingMessageDO> sdms) throws Exception {
        // With null or empty references nothing is added to sdms and an empty set comes back.
        if (NullOrEmpty.isTrue(references)) {
            return Collections.emptySet();
        }

        // refsToSetLater collects the string keys of targets not yet stored; refsToSet collects
        // references whose targets exist and are returned to the caller.
        Set<String> refsToSetLater = Sets.newHashSet();
        Set<Reference> refsToSet = Sets.newHashSet();
        for (Reference ref : references) {
            // One existence check per reference, so the cost grows with the size of references.
            if (sessionUtils.checkEntityExistence(ref)) {
                refsToSet.add(ref);
            } else {
                refsToSetLater.add(ref.getModelKey()
                        .getKey());
            }
        }

        // At most one SDM is added per call, covering every missing target. For example, with
        // references A (stored), B and C (not stored), one SDM carries the keys of B and C, and
        // {A} is returned.
        if (NullOrEmpty.isFalse(refsToSetLater)) {
            // The associated-firewall-rules field uses the overload that takes an extra argument
            // of 2; every other field uses the shorter overload.
            if (fieldName.equals(NSXTFirewallRuleData.FieldsEnum.ASSOCIATEDFWRULES.getFieldName())) {
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(srcMk.getKey(),
                        refsToSetLater, fieldName, customerId,
                        hashKey, time, 2));
            } else {
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(srcMk.getKey(),
                        refsToSetLater, fieldName, customerId, hashKey,
                        time));
            }
        }
        return refsToSet;
    }

    /**
     * Maps a status string to open/close events. The event for the current status is opened, and
     * the events of the other non-UP statuses are closed; UP closes all three. A status with no
     * entry in statusToEventMap produces no message. For example, "degraded" with all three mapped
     * yields close DOWN, open DEGRADED, close UNKNOWN; if UNKNOWN is not mapped, only the first
     * two are returned.
     */
    public static List<SelfDescribingMessageDO> getEventSdmsForChangeInStatus(
            BaseDataEntity entity, List<ModelKey> relatedEntities, Map<Status, ObjectType> statusToEventMap,
            String stateStr, String fieldName, Logger logger, long currentTime) {

        List<SelfDescribingMessageDO> ret = Lists.newArrayList();
        // Upper-casing lets "down" or "Down" match the enum constant.
        stateStr = stateStr != null ? stateStr.toUpperCase() : null;
        Status state;
        try {
            // valueOf throws on a null or unrecognized name, and the catch turns both into UP,
            // which closes every status event.
            state = Status.valueOf(stateStr);
        } catch (Exception e) {
            state = Status.UP;
        }

        // The returned list is always ordered DOWN, DEGRADED, UNKNOWN, whichever of them are
        // mapped.
        switch (state) {
            case UP:
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DOWN, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DEGRADED, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.UNKNOWN, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                break;
            case DOWN:
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DOWN, CustomEventInfo.OperationType.OPEN, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DEGRADED, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.UNKNOWN, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                break;
            case DEGRADED:
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DOWN, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DEGRADED, CustomEventInfo.OperationType.OPEN, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.UNKNOWN, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                break;
            case UNKNOWN:
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DOWN, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.DEGRADED, CustomEventInfo.OperationType.CLOSE, fieldName, logger, currentTime));
                ret.addAll(getStatusEventSDM(entity, relatedEntities, statusToEventMap, Status.UNKNOWN, CustomEventInfo.OperationType.OPEN, fieldName, logger, currentTime));
                break;
        }
        return ret;
    }

    /**
     * Returns an empty list when status is not mapped; otherwise it returns one event with no
     * payload or bookmark, tied to the entity's manager. The entity must have a manager, because
     * its model key is read without a null check.
     */
    private static List<SelfDescribingMessageDO> getStatusEventSDM(
            BaseDataEntity entity, List<ModelKey> relatedEntities, Map<Status, ObjectType> statusToEventMap,
            Status status, CustomEventInfo.OperationType operationType, String fieldName, Logger logger,
            long currentTime) {
        if (!statusToEventMap.containsKey(status)) {
            return Lists.newArrayList();
        }

        ObjectType eventType = statusToEventMap.get(status);
        // Each raised event is logged at info level, closes included.
        logger.info("Raising {} event of type- {} for field- {} for entity - {}",
                operationType, eventType, fieldName, entity.getModelKey());

        return Lists.newArrayList(createCustomEventSDM(
                eventType, entity.getModelKey(), relatedEntities, entity.getManager().getModelKey(),
                operationType, currentTime));
    }

    /**
     * Resolves a host switch to a stored reference by one of two paths. When the type is VDS and
     * managedByServer is set, the path goes through the VC found by that IP or FQDN and the DVS
     * association for hostSwitchUid. In every other case it looks up an NVDS by a GUID built from
     * the uid and managerId. It returns null when no reference is found.
     */
    public static Reference getHostSwitchReference(String hostSwitchUid, String hostSwitchType,
            String managerId, String managedByServer, int customerId, ISession session,ConfigStore configStore,
            Logger logger) throws Exception {
		ModelKey vdsModelKey;
		Reference vdsRef = null;
		// The VDS path needs both a VDS type, compared without case, and a non-empty
		// managedByServer; anything else falls to the NVDS branch.
		if (NullOrEmpty.isFalse(hostSwitchType) && "VDS".equalsIgnoreCase(hostSwitchType)
		        && NullOrEmpty.isFalse(managedByServer)) {
		    // If the NVDS is owned by VCenter, pick the actual VDS
		    com.google.common.base.Optional<VCManager> vcManagerOptional = new VmwareUtils(session)
		            .getVCByIPorFQDN(customerId, managedByServer);
		    // Both a matching VC and a non-empty hostSwitchUid are needed; otherwise only a
		    // warning is logged and the result stays null.
		    if (vcManagerOptional.isPresent() && NullOrEmpty.isFalse(hostSwitchUid)) {
		        String vcManagerId = vcManagerOptional.get().getObjectGuid();
		        IEntityAssociationService associationService = new EntityAssociationService(session);
		        // The association is looked up by the host switch uid as a DVS, scoped to the VC's
		        // object GUID.
		        IdAssociationEntity idAssociationEntity = associationService.get(customerId, hostSwitchUid,
		                ObjectType.DVS, vcManagerId);

		        Set<Reference> associatedEntities = idAssociationEntity.getAssociatedEntities();
		        if (NullOrEmpty.isFalse(associatedEntities)) {
		            // Only the first associated entity is used; with several, which one comes
		            // first depends on the set's iteration order.
		            vdsRef = associatedEntities.iterator()
		                    .next();
		        } else {
		            // No associated entities means null is returned after this warning.
		            logger.warn("AssociatedEntities {} not found skip fetching VDS", managedByServer);
		        }
		    } else {
		        logger.warn("VC Manager entity {} not found skipping fetching VDS", managedByServer);
		    }
		} else {
		    // The NVDS GUID is built from the same uid and manager id that the stored NVDS was
		    // keyed by, so both must match for the lookup to find it.
		    String nvdsGuid = NSXTGuidCreator.createGuid(ObjectType.NVDS, hostSwitchUid, managerId);
		    Long objectId = configStore.getObjectId(customerId, nvdsGuid,true).get();
		    // A reference is built only when an object id comes back.
		    if (objectId != null) {
		        vdsModelKey = ModelKey.create(customerId, ObjectType.NVDS_VALUE, objectId);
		        // The reference points at the NVDS model key and names the canonical property of
		        // BaseCoreEntity.
		        vdsRef = Reference.createRef(vdsModelKey, nvdsGuid, BaseCoreEntity.PropertyName._canonical.name());
		    }
		}
		// May be null on any path that found nothing, so callers must check it.
		return vdsRef;
	}

    /**
     * States understood by getEventSdmsForChangeInStatus and used as keys of statusToEventMap; UP
     * is never looked up in that map, since only DOWN, DEGRADED and UNKNOWN have events.
     */
    public enum Status {
        UP, DOWN, DEGRADED, UNKNOWN
    }
}

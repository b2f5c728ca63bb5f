/*
 * Turns one entity-size protection message into the opening or closing of a protection event, and
 * emits no output messages. execute parses the first payload and maps the entity's inventory type
 * to entity and manager object types. It then resolves model keys for the manager, the data source
 * and the entity through a session created at the message timestamp, and only after that calls
 * ProtectionEventService. getDataSourceObjectType and getProtectionType turn the message's source
 * id and field into model types, and throw on anything unsupported.
 */
package com.pelvanix.events.protection;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.event.EntitySizeProtectionEvent;
import com.pelvanix.dp.event.ProtectionFieldType;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.events.ProtectionEventService;
import com.pelvanix.programs.utils.GuidCreator;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This program opens or closes the protection event for the entity whose
 * size limit is reported.
 **/

public class EntitySizeProtectionEventStoreProgram extends BaseSDMProcessor {

    /**
     * A message with the OPEN operation opens an event, and any other operation value closes one.
     * Example: an IPSET_IP_COUNT message marked OPEN opens an IpsetIpCount event on the entity,
     * passing the manager key as owner, the manager and data source keys as a set, and the limit
     * and observed sizes.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull
                                                                               SelfDescribingMessageDO inputSDM)
            throws Exception {
        // Only the first payload is read, and the message timestamp is used both for the session
        // and as the open or close time.
        EntitySizeProtectionEvent eventInfo = EntitySizeProtectionEvent.parseFrom(inputSDM.getPayloads(0));
        long ts = inputSDM.getTimestamp();
        int cid = inputSDM.getCustomerId();
        String managerId = CommonUtils.extractHostname(eventInfo.getManagerId()); //manager guid is the hostname
        String entityId = eventInfo.getEntityId();
        String invType = eventInfo.getInvType();
        logger.info("EntitySizeProtectionEventStoreProgram started for entityId={}, field={} and operation={}",
                entityId, eventInfo.getField(), eventInfo.getOperation());

        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, ts,
               changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);
        ProtectionEventService protectionEventSvc = new ProtectionEventService(configStore, cid);

        // The inventory type selects a pair of entity object type and manager type name; a type
        // with no entry throws before any key is resolved.
        Pair<ObjectType, String> invInfo = ModelConstants.inventoryMessageObjectType.get(invType);
        if (invInfo == null) {
            throw new RuntimeException("Invalid inventory type " + invType);
        }
        ObjectType entityOT = invInfo.getLeft();
        String managerType = invInfo.getRight();
        // The manager type name is mapped to an ObjectType, and the null check rejects a name that
        // maps to none.
        ObjectType managerOT = ObjectType.valueOf(ModelObjectMapper.mapObjectType(managerType));
        if (managerOT == null) {
            throw new RuntimeException("Invalid manager type " + managerType);
        }
        //Obtain manager model key by manager guid
        ModelKey managerMk = sessionUtils.getOrCreateModelKey(cid, managerId, managerOT);
        //Obtain data source model key
        ObjectType dsOT = getDataSourceObjectType(eventInfo.getDpId());
        ModelKey dsMk = sessionUtils.getOrCreateModelKey(cid, eventInfo.getDpId(), dsOT);
        // The guid is built from the entity id, both object types, the manager guid and the
        // inventory type; only the guid half of the returned pair is used.
        String entityGuid = GuidCreator.createGuidForInventory(entityOT, entityId, managerOT, null,
                managerId, invType).getLeft();
        ModelKey entityMk = sessionUtils.getOrCreateModelKey(cid, entityGuid, entityOT);
        ProtectionLimitType protectionType = getProtectionType(eventInfo.getField());
        if (eventInfo.getOperation() == EntitySizeProtectionEvent.Operation.OPEN) {
            boolean isOpened = protectionEventSvc.openEvent(protectionType, entityMk, managerMk, Sets.newHashSet(managerMk, dsMk),
                    eventInfo.getSizeLimit(), eventInfo.getSizeObserved(), ts);
            if (isOpened) {
                logger.info("Event opened for entity {} and type {}", entityMk, eventInfo.getField());
            }
        } else {
            // Closing needs only the limit type, entity key and time, and the boolean results here
            // only decide whether anything is logged.
            boolean isClosed = protectionEventSvc.closeEvent(protectionType, entityMk, ts);
            if (isClosed) {
                logger.info("Event closed for entity {} and type {}", entityMk, eventInfo.getField());
            }
        }
        // No follow-on messages are produced, whichever branch ran.
        return Optional.absent();
    }

    //TODO Move to a centralized place
    private ObjectType getDataSourceObjectType(String dpId) {
        // The data source id must resolve to a known object type, and the entity-type half of the
        // pair is ignored.
        Pair<ObjectType, String> dpTypeInfo = ModelUtils.getObjectTypeEntityTypePair(dpId);
        if (dpTypeInfo == null) {
            throw new RuntimeException("Unsupported DP ID " + dpId);
        }
        return dpTypeInfo.getLeft();
    }

    /**
     * Only the two ip-count fields map to a limit type; any other field throws, which aborts the
     * whole message.
     */
    private ProtectionLimitType getProtectionType(ProtectionFieldType protectionField) {
        switch (protectionField) {
            case IPSET_IP_COUNT:
                return ProtectionLimitType.IpsetIpCount;
            case SG_TRANSLATED_IP_COUNT:
                return ProtectionLimitType.SGTranslatedIpCount;
            default:
                throw new RuntimeException("Unsupported protection field - " + protectionField);
        }
    }

}

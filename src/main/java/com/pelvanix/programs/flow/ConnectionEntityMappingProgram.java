/*
 * Keeps one connection-entity map per manager up to date from add and remove messages, storing
 * each entity's source and destination subnets. Each execute call overwrites the customer id and
 * opens a fresh session at the message timestamp. The private helpers read those fields, so
 * initializeSession must run before them. The static builders produce the messages that execute
 * consumes: a protobuf payload Base64-encoded as text, carried as the only payload. execute always
 * returns the base class's result, whatever happens to the map.
 */
package com.pelvanix.programs.flow;

import com.amazonaws.util.Base64;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.dp.flow.ConnectionEntityInfoPayload;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.ConnectionEntityInfo;
import com.pelvanix.model.core.hybridconnect.ConnectionEntityMap;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program reads {@link ConnectionEntityInfoPayload} from SDM
 * type = com.pelvanix.model.flow.connection.entity.add
 * type = com.pelvanix.model.flow.connection.entity.remove
 */
public class ConnectionEntityMappingProgram extends BaseSDMProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionEntityMappingProgram.class.getName());
    /**
     * Per-message state shared with the helper methods; it is replaced at the start of every
     * execute call.
     */
    private int customerId;
    private ISession session;
    private SessionUtils sessionUtils;
    private DebugContext debugContext;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
        throws Exception {
        // This result is what every path returns, including rejected payloads and unknown types,
        // so this program adds no output messages of its own.
        Optional<ImmutableList<SelfDescribingMessageDO>> sdms = super.execute(inputSDM);
        customerId = inputSDM.getCustomerId();
        // The session is built before the payload-count check, so a rejected message still opens
        // one.
        initializeSession(inputSDM.getTimestamp());

        if (inputSDM.getPayloadsCount() != 1) {
            logger.error("Expected Payload count 1. Got {}", inputSDM.getPayloadsCount());
            return sdms;
        }
        // The payload bytes are Base64 text, matching the static builders, and must be decoded
        // before the protobuf parse.
        ConnectionEntityInfoPayload payload = ConnectionEntityInfoPayload.newBuilder()
            .mergeFrom(Base64.decode(inputSDM.getPayloads(0).toByteArray())).build();
        // Collecting into a Set drops duplicate CIDRs. The source and destination sets are used
        // only for add messages.
        Set<IpAddress> sourceIPAddresses = payload.getSourceIPsList().stream()
            .map(IpAddress::createFromCidr)
            .collect(Collectors.toSet());
        Set<IpAddress> destIPAddresses = payload.getDestIPsList().stream()
            .map(IpAddress::createFromCidr)
            .collect(Collectors.toSet());
        // Any other type is only logged; nothing is stored or deleted.
        if ("com.pelvanix.model.flow.connection.entity.add".equals(inputSDM.getType())) {
            addConnectionEntityInfo(ModelKey.create(payload.getManager()),
                sourceIPAddresses,
                destIPAddresses,
                ModelKey.create(payload.getConnectionEntity()));
        } else if ("com.pelvanix.model.flow.connection.entity.remove".equals(inputSDM.getType())) {
            removeConnectionEntityInfo(ModelKey.create(payload.getManager()),
                ModelKey.create(payload.getConnectionEntity()));
        } else {
            logger.error("Unexpected SDM TYPE");
        }
        return sdms;
    }

    private void addConnectionEntityInfo(ModelKey managerMk,
        Set<IpAddress> sourceSubnets,
        Set<IpAddress> destSubnets,
        ModelKey connectionEntityMk) throws Exception {

        // A null guid means the manager was not found; the map is left unchanged.
        String connectionEntityMapGuid = getGuid(managerMk);
        if (connectionEntityMapGuid == null) {
            return;
        }
        ConnectionEntityMap connectionEntityMap = (ConnectionEntityMap) sessionUtils.getOrCreateObject(customerId,
            connectionEntityMapGuid,
            ObjectType.CONNECTION_ENTITY_MAP, BaseCoreEntity.PropertyName._canonical.name());
        // A map without a model key is treated as newly created, and that is used only for
        // logging.
        if (connectionEntityMap.getModelKey() == null) {
            logger.info("Creating ConnectionEntityMap for managerRef={}", managerMk);
        }
        connectionEntityMap.setManager(new Reference(managerMk));
        // Any existing entry for the same connection entity is removed before the new one is
        // added, so a repeated add replaces its subnets. For example, adding A with subnet X and
        // then again with Y leaves one entry for A, holding Y.
        connectionEntityMap.getConnectionEntityInfos().removeIf(
            entityInfo -> entityInfo.getConnectionEntity().getModelKey().equals(connectionEntityMk));
        ConnectionEntityInfo info = new ConnectionEntityInfo();
        info.setSourceSubnets(sourceSubnets);
        info.setDestSubnets(destSubnets);
        info.setConnectionEntity(new Reference(connectionEntityMk));

        connectionEntityMap.addConnectionEntityInfo(info);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), connectionEntityMap, debugContext);
        logger.info("Added connectionEntityMk={} to map for managerMk={}",
            connectionEntityMk, managerMk);
    }

    private void removeConnectionEntityInfo(ModelKey managerMk, ModelKey connectionEntityMk) throws Exception {
        String connectionEntityMapGuid = getGuid(managerMk);
        if (connectionEntityMapGuid == null) {
            return;
        }
        ConnectionEntityMap connectionEntityMap = (ConnectionEntityMap) sessionUtils.get(customerId,
            connectionEntityMapGuid,
            ObjectType.CONNECTION_ENTITY_MAP, BaseCoreEntity.PropertyName._canonical.name()).get();

        // A missing map is logged and skipped, so removing from an unknown manager changes
        // nothing.
        if (connectionEntityMap == null) {
            logger.error("ConnectionEntityMap is null for manager={}", managerMk);
            return;
        }
        connectionEntityMap.getConnectionEntityInfos().removeIf(
            info -> info.getConnectionEntity().getModelKey().equals(connectionEntityMk));

        // Removing the last entry deletes the whole map instead of storing an empty one.
        if (connectionEntityMap.getConnectionEntityInfos().isEmpty()) {
            session.delete(connectionEntityMap, BaseCoreEntity.PropertyName._canonical.name(), debugContext);
            logger.info("Deleted connectionEntityMap={}", connectionEntityMap.getModelKey());
        } else {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), connectionEntityMap, debugContext);
            logger.info("Removed connectionEntityMk={} from map for managerMk={}",
                connectionEntityMk, managerMk);
        }
    }

    private String getGuid(ModelKey managerMk) throws Exception {
        // The map's guid is derived from the manager's object guid, which gives each manager
        // exactly one map.
        BaseManager namespace = (BaseManager)session.get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (namespace == null) {
            logger.error("namespaceEntity is null");
            return null;
        }
        return GuidUtils.getConnectionEntityMapGuid(namespace.getObjectGuid());
    }

    private void initializeSession(long timeStamp) {
        // The session is tied to this message's timestamp and writes through the base class's
        // store, data model and change-event queue.
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, timeStamp, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        debugContext = DebugContext.create(this.getClass().getName());
    }

    public static SelfDescribingMessageDO getConnectionEntityAddSDM(int customerId, long timestamp,
        String managerHashKey, String sourceId,
        ModelKey managerMK, ModelKey connectionEntityMk,
        Set<IpAddress> sourceSubnets,
        Set<IpAddress> destSubnets) {

        // The subnets go out as CIDR strings, and execute turns them back into IpAddress values
        // with createFromCidr.
        ConnectionEntityInfoPayload.Builder payload = ConnectionEntityInfoPayload.newBuilder()
            .setManager(managerMK.getKey())
            .setConnectionEntity(connectionEntityMk.getKey())
            .addAllSourceIPs(sourceSubnets.stream().map(IpAddress::getCidr).collect(Collectors.toSet()))
            .addAllDestIPs(destSubnets.stream().map(IpAddress::getCidr).collect(Collectors.toSet()));
        // The protobuf bytes are Base64-encoded into a string, and that string's bytes become the
        // single payload that execute decodes.
        return SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.flow.connection.entity.add")
            .setTimestamp(timestamp)
            .setCustomerId(customerId)
            .setHashKey(managerHashKey)
            .setSourceId(sourceId)
            .addPayloads(ByteString.copyFrom(
                Base64.encodeAsString(payload.build()
                    .toByteArray()).getBytes()))
            .build();
    }

    /**
     * Only the manager and connection-entity keys are sent, because the remove path does not read
     * subnets.
     */
    public static SelfDescribingMessageDO getConnectionEntityRemoveSDM(int customerId, long timestamp, String managerHashKey,
        String sourceId, ModelKey managerMK, ModelKey connectionEntityMk) {

        ConnectionEntityInfoPayload.Builder payload = ConnectionEntityInfoPayload.newBuilder()
            .setManager(managerMK.getKey())
            .setConnectionEntity(connectionEntityMk.getKey());
        return SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.flow.connection.entity.remove")
            .setTimestamp(timestamp)
            .setCustomerId(customerId)
            .setHashKey(managerHashKey)
            .setSourceId(sourceId)
            .addPayloads(ByteString.copyFrom(
                Base64.encodeAsString(payload.build()
                    .toByteArray()).getBytes()))
            .build();
    }
}

/*
 * Decodes the first payload of an SDM into a DNS data source entity and builds an Infoblox DNS
 * manager whose manager id, name and object GUID are all the hostname part of the entity's manager
 * id. It stores the manager through a session opened at the SDM's timestamp, then returns whatever
 * the base processor's execute returns for the same SDM.
 */
package com.pelvanix.programs.dns;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.dns.DnsDatasourceEntity;
import com.pelvanix.model.dns.InfobloxDnsManager;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfobloxDnsManagerConfigStoreProgram extends BaseSDMProcessor {
    private static final Logger logger = LoggerFactory.getLogger(InfobloxDnsManagerConfigStoreProgram.class.getName());

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        List<ByteString> payloads = inputSDM.getPayloadsList();
        int customerId = inputSDM.getCustomerId();

        // An empty payload list returns absent here, so the base execute is not called.
        if (payloads.size() == 0) {
            logger.error("A DNS Manager config store SDM was received without any manager information. Ignoring.");
            return Optional.absent();
        }

        try {
            // Only the first payload is read; any further payloads are ignored.
            ByteString dnsManagerPayload = payloads.get(0);
            byte[] payloadBytes = Base64.decodeBase64(dnsManagerPayload.toByteArray());
            DnsDatasourceEntity.Builder entityBuilder = DnsDatasourceEntity.newBuilder();
            entityBuilder.mergeFrom(payloadBytes);
            DnsDatasourceEntity entity = entityBuilder.build();

            String managerId = CommonUtils.extractHostname(entity.getManagerId());
            InfobloxDnsManager manager = new InfobloxDnsManager();
            manager.setManagerId(managerId);
            manager.setName(managerId);
            manager.setObjectGuid(managerId);
            manager.setVersion(entity.getVersion());
            manager.setManagerId(managerId);

            long sessionInitTime = inputSDM.getTimestamp();
            // The session takes the SDM timestamp together with this processor's config store,
            // data model and change event queue.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore, this.dataModel, sessionInitTime, this.changeEventQueue);
            // The manager is stored for the SDM's customer under the _canonical property name.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                    manager, DebugContext.create(this.getClass().getName()));

            logger.info("Stored DNS data source manager for id : {} with model key {}", managerId, manager.getModelKey());
        } catch (Exception e) {
            logger.error("Encountered error when storing Dns Data source Manager", e);
            // Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
            // RuntimeException, so the base execute is skipped.
            throw Throwables.propagate(e);
        }
        return super.execute(inputSDM);
    }
}

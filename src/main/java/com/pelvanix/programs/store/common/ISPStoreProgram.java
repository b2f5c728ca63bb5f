/*
 * Stores an internet service provider described by a single-payload message, creating it only if
 * no canonical object exists yet for its guid. execute checks the payload count, opens a session
 * with the message timestamp and hands the parsed payload to storeISP. It never emits follow-up
 * messages.
 */
package com.pelvanix.programs.store.common;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.InternetServiceProvider;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ISPSdmPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import javax.annotation.Nonnull;

public class ISPStoreProgram extends BaseSDMProcessor {

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        int cid = inputSDM.getCustomerId();
        final long ts = inputSDM.getTimestamp();
        logger.info("ISP store program for customerId: {} at time {}", cid, ts);
        // Only exactly one payload is accepted; zero or several are logged and ignored.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}, payload={}, source={}, hash={}", inputSDM.getPayloadsCount(), inputSDM.getPayloadsList(), inputSDM.getSourceId(), inputSDM.getHashKey());
            return Optional.absent();
        }
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, ts, changeEventQueue);
        storeISP(cid, session, ISPSdmPayload.parseFrom(inputSDM.getPayloads(0)));
        return Optional.absent();
    }

    void storeISP(int cid, ISession session, ISPSdmPayload payload) {
        SessionUtils sessionUtils = new SessionUtils(session);
        try {
            // The guid depends only on the payload's guid name, so messages with the same name
            // address the same ISP.
            String ispGuid = GuidUtils.getISPGuid(payload.getGuidName());
            IEntity storedEntity = (IEntity) sessionUtils.get(cid, ispGuid, ObjectType.INTERNET_SERVICE_PROVIDER, BaseCoreEntity.PropertyName._canonical.name()).get();
            // An ISP that is already stored is left as is, so a later message with a new display
            // name does not rename it.
            if (storedEntity != null) {
                logger.info("ISP with name: {} already stored, skipping processing", storedEntity.getName());
                return;
            }
            // Reached only when the lookup found nothing, so this creates the object that is named
            // and stored next.
            InternetServiceProvider isp = (InternetServiceProvider) sessionUtils.getOrCreateObject(cid, ispGuid, ObjectType.INTERNET_SERVICE_PROVIDER, BaseCoreEntity.PropertyName._canonical.name());
            isp.setName(payload.getDisplayName());
            session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), isp, DebugContext.create(this.getClass().getName()));
        } catch (Exception e) {
            logger.error("Error storing ISP {} for customerId {}", payload.getGuidName(), cid, e);
            // Any failure, including one from the lookup, is logged and rethrown unchecked to the
            // caller of execute.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Recomputes endpoint IP domain placement for one layer2 entity named by a KeyMessage payload. It
 * resolves the entity's effective L3 domain, extended first and then plain, both at the SDM's
 * timestamp and one time unit earlier. It then hands both keys to processLayer2L3DomainChange and
 * emits the SDMs returned.
 */
package com.pelvanix.programs.eip;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IExtendedL3DomainAware;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;

import javax.annotation.Nonnull;

public class Layer2EndpointIPEntityUpdateProgram extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("EIP prgoram for Layer2  type={} for customerId={} at time={}", inputSDM.getType(),
                inputSDM.getCustomerId(), inputSDM.getTimestamp());

        // Exactly one payload is required; zero or several are logged and dropped with no output.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        List<SelfDescribingMessageDO> sdms = Lists.newArrayList();
        ByteString payload = inputSDM.getPayloads(0);
        KeyMessage keyMessage = KeyMessage.parseFrom(payload);
        ModelKey modelKey = ModelKey.create(keyMessage.getKey());
        long currentTime = inputSDM.getTimestamp();
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                currentTime, changeEventQueue);
        ModelKey currentL3Mk = getCurrentL3Mk(session, modelKey);
        // Reading at one unit before the session start gives the domain as it stood just before
        // this change.
        IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(configStore, session.getSessionInitTime() - 1);
        ModelKey oldL3DomainMK = getCurrentL3Mk(sessionAtOldTime, modelKey);
        EndpointIpEntityService endpointIpEntityService = new EndpointIpEntityService(inputSDM.getCustomerId(), session, domainUniqueIdService);
        // The SDMs returned here are added to sdms and emitted by this program.
        sdms.addAll(endpointIpEntityService.processLayer2L3DomainChange(modelKey, oldL3DomainMK, currentL3Mk));
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Returns null when the entity does not exist at that time, and the null is passed through as
     * old or current domain.
     */
    private ModelKey getCurrentL3Mk(IReadSession session, ModelKey mk) throws Exception {
        IExtendedL3DomainAware domainAware = (IExtendedL3DomainAware) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (domainAware == null) return null;
        if (domainAware.getExtendedL3Domain() != null)
            return domainAware.getExtendedL3Domain().getModelKey();
        return domainAware.getLayer3Domain() != null ? domainAware.getLayer3Domain().getModelKey() : null;
    }
}

/*
 * Handles link-application messages: each input carries one serialized link-app key, and its type
 * selects creation or deletion through VeloCloudLinkApplicationHelper. doStart has to succeed
 * before any message is handled, because it builds the SD-WAN helper cache that every helper
 * receives. Each message gets its own session at the message's timestamp and a fresh helper bound
 * to that session. Any intent messages the helper returns are passed on as this program's output.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.flow.SDWANLinkAppData;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.SDWanFlowHelperCache;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class VeloCloudLinkApplicationStoreProgram extends BaseSDMProcessor {
    /**
     * Set in doStart only after the base start succeeds; it stays null otherwise.
     */
    private SDWanFlowHelperCache sdWanHelper;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        sdWanHelper = SDWanFlowHelperCache.getInstance(configStore, ReporterCache.getInstance(configStore),
                Layer3DomainHelper.getInstance(configStore));
        return true;
    }

    @Override
    protected void postShutdown() {
        super.postShutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        final int cid = inputSDM.getCustomerId();

        logger.info("VelocloudLink application store message Type {} for customerId {} at time {}",
                inputSDM.getType(), cid, inputSDM.getTimestamp());

        // Exactly one payload is accepted. Zero or several payloads are logged and produce an
        // absent result rather than an empty list.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}, payload={}, source={}, hash={}",
                    inputSDM.getPayloadsCount(), inputSDM.getPayloadsList(), inputSDM.getSourceId(), inputSDM.getHashKey());
            return Optional.absent();
        }

        final List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        final ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
        // The key is parsed outside the try block, so a malformed payload escapes as an exception
        // instead of being logged here.
        final SDWANLinkAppData.Key key =  SDWANLinkAppData.Key.parseFrom(inputSDM.getPayloads(0));
        final String sdmType = inputSDM.getType();

        try {
            final VeloCloudLinkApplicationHelper service = new VeloCloudLinkApplicationHelper(cid, session, sdWanHelper);
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            // The config type creates or updates the record and the inactive type deletes it. Any
            // other type is logged and yields no output.
            switch(sdmType) {
                case "com.pelvanix.model.vmware.vds.velocloudlinkapplication.config":
                    sdms = service.createLinkAppEntity(key);
                    break;
                case "com.pelvanix.model.vmware.vds.velocloudlinkapplicationinactive.config":
                    sdms = service.deleteLinkAppEntity(key);
                    break;
                default:
                    logger.error("SDM Type not supported={} for customer={}", sdmType, cid);
                    break;
            }

            if (NullOrEmpty.isFalse(sdms)) {
                retSdms.addAll(sdms);
            }
        } catch (Exception e) {
            logger.error("Error in handling velocloudLink application for key={}, type={}, cid={}", key, sdmType, cid, e);
        }
        return Optional.of(ImmutableList.copyOf(retSdms));
    }
}

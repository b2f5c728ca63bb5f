/*
 * Handles each incoming self-describing message as a request to compute the entities impacted by
 * one intent. execute checks for exactly one payload, parses it as a key message, opens a session
 * at the message timestamp and hands the intent key to a new computation service. doStart builds
 * the search helper and the executor that every execution shares, and shutdown stops that
 * executor. No output messages are produced.
 */
package com.pelvanix.programs.analytics.usecase;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import javax.annotation.Nonnull;

public class IntentImpactedEntitiesComputationProgram extends BaseSDMProcessor{

    private ListeningExecutorService useCaseExecutorService;
    private SearchUtils searchUtils;


    @Override
    protected boolean doStart() {
        // Setup stops here if the base processor failed to start, which leaves the search helper
        // and the executor unset.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        searchUtils = new SearchUtils(dataModel,schema, configStore, metricStore, esClient, false);
        // One fixed-size pool, shared by the services of all executions.
        useCaseExecutorService = PelvanixExecutors.instance().getFixedSizeExecutor("usecase-analytics-exec");
        return true;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        logger.info("Shutting down IntentImpactedEntitiesComputationProgram: {}", sdmProcessorInstanceId);
        // Lets tasks already submitted finish, but accepts no new ones.
        useCaseExecutorService.shutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("In IntentImpactedEntitiesComputationProgram Message Type {}", inputSDM.getType());
        // Anything other than exactly one payload is logged and dropped.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        KeyMessage keyMessage;
        try {
            keyMessage = KeyMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Exception occurred while parsing payload. Returning", ex);
            return Optional.absent();
        }
        // Messages without a key are dropped as well.
        if (null == keyMessage || !keyMessage.hasKey()) {
            logger.error("Either payload is null of modelkey not present in payload. Returning");
            return Optional.absent();
        }
        // The session is built for the message's own timestamp, not the current time.
        long time = inputSDM.getTimestamp();
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, time, changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);
        ModelKey intentMk = ModelKey.create(keyMessage.getKey());
        // A new service is made per message, sharing the program-wide search helper and executor.
        IntentImpactedEntitiesComputationService intentImpactedEntitiesComputationService = new IntentImpactedEntitiesComputationService(intentMk.getCustomerId(),
                session, searchUtils, useCaseExecutorService, logger, sessionUtils);
        intentImpactedEntitiesComputationService.computeImpactedEntitiesForIntent(intentMk);
        // Every path returns absent; errors from the computation itself propagate out of execute.
        return Optional.absent();
    }

}

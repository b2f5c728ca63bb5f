/*
 * Handles logical router computation messages that attach router interfaces to a router or detach
 * them. execute checks that the message has exactly one payload and maps its type string to an
 * enum constant. For the add and delete types it parses the payload, opens a storage session at
 * the message timestamp, and hands the work to a nested handler. The handler loads the router and
 * each listed interface and calls RouterMapperUtil to add or remove the link. No output messages
 * are produced; the effect is the session writes alone.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.LogicalRouterUpdateProto;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class LogicalRouterComputationProgram extends BaseSDMProcessor {

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("LogicalRouter Computation Message Type {}", inputSDM.getType());

        // Exactly one payload is accepted; zero or several end processing with a logged error and
        // an empty result.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadMessagesCount());
            return Optional.absent();
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        ISession session = null;

        // The type string is resolved through the enum's reverse lookup.
        LogicalRouterMessageType lrMessageType = LogicalRouterMessageType.toLogicalRouterMessageType(inputSDM.getType());

        try {
            switch (lrMessageType) {
            case ADD_ROUTER_INTERFACE:
            case DELETE_ROUTER_INTERFACE:
                LogicalRouterUpdateProto logicalRouterUpdateProto = LogicalRouterUpdateProto
                        .parseFrom(inputSDM.getPayloads(0));

                // The session reads the store as of the message timestamp under the SESSION_TIME
                // policy, and it is opened only for the two router-interface message types.
                session = SessionFactory.getInstance().getSession(configStore, dataModel, inputSDM.getTimestamp(),
                        ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);

                LogicalRouterUpdateHandler logicalRouterUpdateHandler = new LogicalRouterUpdateHandler(
                        inputSDM.getCustomerId(), logger, session);

                logicalRouterUpdateHandler.update(logicalRouterUpdateProto, lrMessageType);
            default:
                break;
            }

            // Timing is logged only when the update finishes; a failure skips this line.
            logger.info("Time taken for LogicalRouter - RI update program, msgType {} is {} ms", inputSDM.getType(),
                    stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

        } catch (Exception ex) {
            logger.error("Exception occurred: ", ex);
            // Failures are logged and rethrown, with checked exceptions wrapped in a
            // RuntimeException by Throwables.propagate, so the caller sees the error instead of an
            // empty result.
            throw Throwables.propagate(ex);
        }

        // Both return paths give an empty result; the program works only through the session
        // writes.
        return Optional.absent();
    }

    /**
     * Applies one add or delete update, using a RouterMapperUtil built with the same customer id
     * and session to make the link changes.
     */
    private static class LogicalRouterUpdateHandler {
        final Logger logger;
        final ISession session;
        RouterMapperUtil util;

        LogicalRouterUpdateHandler(int customerId, Logger logger, ISession session) {
            this.logger = logger;
            this.session = session;
            this.util = new RouterMapperUtil(customerId, session);
        }

        public void update(LogicalRouterUpdateProto updateProto,
                LogicalRouterMessageType msgType) throws Exception {
            ModelKey lrMK = ModelKey.create(updateProto.getLrModelKey());
            ModelKeys modelKeys = updateProto.getRiModelKeys();

            // The router is read in canonical form; when it comes back null, no interface is
            // touched.
            LogicalRouter logicalRouter = (LogicalRouter) session
                    .get(lrMK, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (logicalRouter != null) {
                for (int i = 0; i < modelKeys.getObjectIdCount(); i++) {
                    // Each interface key pairs index i of the object type list with index i of the
                    // object id list, under the customer id carried by the ModelKeys message.
                    ModelKey riModelKey = ModelKey.create(modelKeys.getCustomerId(), modelKeys.getObjectType(i)
                            .getNumber(), modelKeys.getObjectId(i));
                    RouterInterface routerInterface = (RouterInterface) session
                            .get(riModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

                    // Interfaces that read back null are skipped; the others are added to or
                    // removed from the router, identified by its object GUID, depending on
                    // msgType.
                    if (routerInterface != null) {
                        if (msgType == LogicalRouterMessageType.ADD_ROUTER_INTERFACE) {
                            util.addToRouter(lrMK.getCustomerId(), routerInterface, logicalRouter.getObjectGuid());
                        }

                        if (msgType == LogicalRouterMessageType.DELETE_ROUTER_INTERFACE) {
                            util.removeFromRouter(lrMK.getCustomerId(), routerInterface, logicalRouter.getObjectGuid());
                        }
                    }
                }
            }
        }
    }
}

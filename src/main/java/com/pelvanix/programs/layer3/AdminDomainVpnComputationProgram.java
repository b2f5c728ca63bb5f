/*
 * Handles one incoming message by recomputing the customer's admin-domain VPN data from the
 * customer's layer 3 network graph. A message must carry exactly one payload. A session is opened
 * at the message timestamp, the L3 network runtime graph is loaded, and a copy of it goes to
 * UberVPNAdminDomainService together with the Layer3DomainHelper. That helper is set in doStart,
 * so start must run before execute, and postShutdown releases it. Every path through execute
 * returns an absent Optional, so the program emits no output messages.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import javax.annotation.Nonnull;

public class AdminDomainVpnComputationProgram extends BaseSDMProcessor {

    private Layer3DomainHelper l3DomainHelper;
    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        // Keep the helper in a field so every later execute call reuses the same instance;
        // postShutdown calls Layer3DomainHelper.destroy to pair with this getInstance call.
        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        return true;
    }

    @Override
    protected void postShutdown() {
        Layer3DomainHelper.destroy();
        super.postShutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        logger.info("AdminDomainVpnComputationProgram Message Type {} and ts {}", inputSDM.getType(),
                inputSDM.getTimestamp());
        // Exactly one payload is accepted; zero or more than one is logged and dropped, and the
        // payload contents themselves are not read here.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel,
                inputSDM.getTimestamp(), changeEventQueue);
        final int cid = inputSDM.getCustomerId();
        // A null graph means the customer has no L3 network runtime yet, so there is nothing to
        // compute.
        Graph graph = getL3Graph(session, cid);
        if (graph == null) {
            return Optional.absent();
        }

        // The VPN computation receives the graph returned by deepClone, not the graph object held
        // by the loaded runtime entity.
        Graph l3Graph = graph.deepClone();

        UberVPNAdminDomainService vpnService = new UberVPNAdminDomainService(cid, session, l3Graph, l3DomainHelper,
                new L3VPNService(session, dataModel), executor);
        vpnService.compute();

        return Optional.absent();
    }

    /**
     * Only the first L3 network runtime key returned by the session is used. Returns null when the
     * customer has no such key or the stored runtime is missing.
     */
    private Graph getL3Graph(ISession session, int cid) throws Exception {
        Iterable<ModelKey> allMks = session.getAllModelKeys(cid, ObjectType.L3_NETWORK,
                BaseCoreEntity.PropertyName._runtime.name()).get();

        if (NullOrEmpty.isTrue(allMks)) {
            return null;
        }
        Layer3NetworkRuntime networkRuntime = (Layer3NetworkRuntime)
                session.get(allMks.iterator().next(), BaseCoreEntity.PropertyName._runtime.name()).get();
        return networkRuntime == null ? null : networkRuntime.getGraph();
    }
}

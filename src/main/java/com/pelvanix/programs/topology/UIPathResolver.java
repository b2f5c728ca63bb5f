/*
 * Base class for UI path resolvers that holds a read session and a shared cache of placeholder
 * distributed-router path nodes. getOrCreateDummyDDR reads the router and host names, then, while
 * holding the lock on the shared map, either returns the node already cached for that host/router
 * pair or builds a new DeviceDistributedRouter with a synthetic key, wraps it in a flagged
 * PathNode and stores it. With no map it throws PathComputationException instead.
 * getPathAcrossSites throws unless a subclass overrides it.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.storage.session.IReadSession;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UIPathResolver implements IUIPathResolver {

    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    final Logger logger = LoggerFactory.getLogger(this.getClass());

    final IReadSession session;

    // cache of dummy DDR nodes keyed by host and router, checked and populated to avoid duplicate dummy DDRs
    private final ConcurrentMap<String, PathNode> dummyDDRMap;

    /**
     * The map may be null; construction still succeeds, but every later getOrCreateDummyDDR call
     * then throws.
     */
    UIPathResolver(IReadSession session, ConcurrentMap<String, PathNode> dummyDDRMap) {
        this.session = session;
        this.dummyDDRMap = dummyDDRMap;
    }

    /**
     * Returns the same dummy DDR node for a given host/router pair, creating and
     * caching it on the first request. Fails if no cache map is available.
     */
    PathNode getOrCreateDummyDDR(Reference router, Reference hostRef) throws Exception {

        // Both names are read before the map check because the node name and the error message
        // both need them; each get() blocks on the storage read.
        String routerName = (String) session.retrieve(router.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();

        String hostName = (String) session.retrieve(hostRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();

        if (dummyDDRMap != null) {
            PathNode pnRet = null;
            // The key is the host key, then "-", then the router key, so one host/router pair
            // always finds the same node; swapping the two would miss cached entries.
            String tempKey = hostRef.getModelKey().toString() + "-" + router.getModelKey().toString();
            // The lock makes the containsKey check, the size-based id and the put one atomic step;
            // ConcurrentMap alone would let two threads both miss and create different nodes for
            // one pair.
            synchronized (dummyDDRMap) {
                if (dummyDDRMap.containsKey(tempKey)) {
                    logger.info("Using dummy DDR node from map, key was: {}", tempKey);
                    pnRet = dummyDDRMap.get(tempKey);
                } else {
                    // Ids count down from Long.MAX_VALUE by map size: the first entry (size 0)
                    // gets MAX_VALUE-1 and the second gets MAX_VALUE-2, which stays distinct while
                    // the map only grows.
                    ModelKey dummyDDRMK = new ModelKey(hostRef.getModelKey().getCustomerId(),
                            ObjectType.DEVICE_DISTRIBUTED_ROUTER.getNumber(),
                            Long.MAX_VALUE - (1 + dummyDDRMap.size()));
                    String ddrKey = dummyDDRMK.getKey();
                    DeviceDistributedRouter dummy = new DeviceDistributedRouter();
                    dummy.setDistributedRouter(router);
                    dummy.setHost(hostRef);
                    dummy.setName(dummyDDRNameGenerator(routerName, hostName));
                    dummy.setModelKey(dummyDDRMK);
                    PropertyBag pBag = new PropertyBag();
                    // Code that detects dummy nodes must look up this exact property key and the
                    // string value "true".
                    pBag.setProperty("dumyDDR", "true");
                    // The same property bag is attached to both the Node and the PathNode, so a
                    // flag set on one is visible through the other.
                    pnRet = new PathNode(new Node(ddrKey, pBag).setData(dummy), pBag);
                    dummyDDRMap.put(tempKey, pnRet);
                    logger.info("Added dummy DDR node to map, key was: {} and name was {}", tempKey, dummy.getName());
                }
            }
            return pnRet;
        } else {
            String message = ErrorCodes
                    .getPathErrorMsg(String.format("Host %s is out of sync with NSX Controller for DLR %s", hostName, routerName));
            logger.error(message);
            // Reached only when no cache map was supplied; the message names the host and router
            // read above.
            throw new PathComputationException(6010, message);
        }
    }

    /**
     * Joins the router and host names with a dash, e.g. "dlr1" and "esx1" give "dlr1-esx1";
     * subclasses may override it.
     */
    protected String dummyDDRNameGenerator(String routerName, String hostName) {
        return String.format("%s-%s", routerName, hostName);
    }

    /**
     * Default for resolvers that have no cross-site path logic.
     */
    public Path getPathAcrossSites(NumberedNetworkInterface srcNic, NumberedNetworkInterface destNic) throws Exception {
        throw new UnsupportedOperationException("Resolver doesnt support path across sites.");
    }
}

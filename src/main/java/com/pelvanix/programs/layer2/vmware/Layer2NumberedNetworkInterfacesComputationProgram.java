/*
 * Maintains the numbered network interfaces of layer-2 networks, based on single-payload messages
 * that do one of three things: replace a network's router interfaces, request deletion of an
 * interface, or refresh all of a network's NICs. Router-interface updates and refreshes are
 * applied at once. Deletions are buffered in an in-memory queue and applied in batches grouped by
 * layer-2 network. A batch runs when the queue reaches its size limit inside execute, or whenever
 * checkpoint is called. Each path loads the Layer2Network through a session, edits its reference
 * and address sets, and stores it back under the network's customer id.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.INumberedNetworkInterface;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NetworkEntityDiscoverySource;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.NniDeletionDetailsProto;
import com.pelvanix.programs.RouterInterfaceUpdateProto;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class Layer2NumberedNetworkInterfacesComputationProgram extends BaseSDMProcessor {

    /**
     * Pending deletions carried between execute calls until _processQueue drains them; the deque
     * itself is unbounded, so only the size check in execute limits how large a batch grows.
     */
    private BlockingQueue<L2VnicDeleteArgs> queue = new LinkedBlockingDeque<>();
    /**
     * Flush threshold, tested with == right after each add, so the add that makes the size exactly
     * 1000 triggers the batch.
     */
    private final int maxQueueSize = 1000;

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("L2 Interfaces Computation Message Type {}", inputSDM.getType());

        // Only a message with exactly one payload is handled; zero or several payloads are logged
        // and skipped without an exception.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        ISession session = null;
        // Any type not matched by a named case falls to the default branch, which treats the
        // payload as a key for a full NIC refresh.
        Layer2MessageType layer2MessageType = Layer2MessageType.toLayer2MessageType(inputSDM.getType());
        try {
            switch (layer2MessageType) {
                case UPDATE_ROUTER_INTERFACE:
                    RouterInterfaceUpdateProto routerInterfaceUpdateProto = RouterInterfaceUpdateProto
                            .parseFrom(inputSDM.getPayloads(0));
                    // The session is pinned to the message timestamp with the SESSION_TIME policy,
                    // so the read and store happen as of the time the message describes.
                    session = SessionFactory.getInstance()
                            .getSession(configStore, dataModel, inputSDM.getTimestamp(), ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);
                    RouterInterfaceUpdateHandler routerInterfaceUpdateHandler = new RouterInterfaceUpdateHandler(
                            logger, this.getClass().getSimpleName(), session);
                    routerInterfaceUpdateHandler.update(routerInterfaceUpdateProto);
                    break;
                case DELETE_ROUTER_INTERFACE:
                case DELETE_VMKNIC:
                case DELETE_VNIC:
                case DELETE_AWS_INTERFACE:
                    NniDeletionDetailsProto nniDeletionDetails = NniDeletionDetailsProto.parseFrom(inputSDM.getPayloads(0));
                    // Proto addresses are converted to model addresses; the set drops duplicates
                    // before they reach the batch.
                    Set<IpAddress> addresses = new HashSet<>();
                    List<com.pelvanix.model.protobufs.IpAddress> ipAddressProtos = nniDeletionDetails.getNetworkAddressesList();
                    for (com.pelvanix.model.protobufs.IpAddress ipAddressProto: ipAddressProtos) {
                        addresses.add(IpAddressUtils.createIpAddressFromProto(ipAddressProto));
                    }
                    ModelKey l2mk = ModelKey.create(nniDeletionDetails.getL2NetworkModelKey());
                    ModelKey nniMk = ModelKey.create(nniDeletionDetails.getNniModelKey());
                    // Nothing is written here; the deletion waits in the queue, so its effect
                    // appears only after a flush.
                    queue.add(new L2VnicDeleteArgs(l2mk, nniMk, addresses, inputSDM.getTimestamp()));
                    // For example, entries 1 to 999 only accumulate and the 1000th triggers the
                    // flush; smaller backlogs wait for checkpoint.
                    if (queue.size() == maxQueueSize) {
                        _processQueue();
                    }
                    break;
                default:
                    KeyMessage keyMessage = KeyMessage.parseFrom(inputSDM.getPayloads(0));
                    // Unlike the other paths, a refresh reads at the current clock time through a
                    // version-max session rather than at the message timestamp.
                    session = SessionFactory.getInstance()
                            .getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);

                    L2NicRefreshHandler l2NicRefreshHandler = new L2NicRefreshHandler(logger, session, executor);
                    l2NicRefreshHandler.refreshNics(keyMessage);
                    break;
            }

            logger.info("Time taken for L2 nic update program, msgType {} is {} ms", inputSDM.getType(), stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            // The failure is rethrown unchecked so the caller sees that the message was not
            // applied.
            throw Throwables.propagate(ex);
        }
        return Optional.absent();
    }

    /**
     * Drains every queued deletion, merges them per layer-2 network and applies each merged group
     * with its own session and handler; returns absent whether or not there was work.
     */
    private Optional<ImmutableList<SelfDescribingMessageDO>> _processQueue() {
        if (NullOrEmpty.isTrue(queue)) {
            return Optional.absent();
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<L2VnicDeleteArgs> vnicDeleteArgsList = new ArrayList<>();
        queue.drainTo(vnicDeleteArgsList);

        logger.info("bulkL2UpdateVnicDeleteArg1s queue has {} entries", queue.size());
        Set<ModelKey> updatedL2s = new HashSet<>();
        try {
            Map<ModelKey, BulkL2UpdateVnicDeleteArgs> l2UpdateArgs = new HashMap<>();
            for (L2VnicDeleteArgs args : vnicDeleteArgsList) {
                // Grouping example: (L2a,n1,t=5), (L2a,n2,t=9), (L2b,n3,t=7) yield L2a with
                // {n1,n2} and maxTs 9, and L2b with {n3} and maxTs 7; address sets are unioned the
                // same way.
                l2UpdateArgs.putIfAbsent(args.l2ModelKey, new BulkL2UpdateVnicDeleteArgs());
                l2UpdateArgs.get(args.l2ModelKey).add(args.nicModelKey, args.ts, args.ipAddresses);
            }
            for (ModelKey l2Mk : l2UpdateArgs.keySet()) {
                BulkL2UpdateVnicDeleteArgs args = l2UpdateArgs.get(l2Mk);
                // Each group is read and stored as of its latest entry's timestamp, so the session
                // sees the state after every delete in that group.
                ISession session = SessionFactory.getInstance()
                        .getSession(configStore, dataModel, args.maxTs, ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);
                L2VnicDeleteHandler l2VnicDeleteHandler = new L2VnicDeleteHandler(
                        logger, this.getClass().getSimpleName(), session);
                l2VnicDeleteHandler.update(l2Mk, args.nicModelKeys, args.ipAddresses);
                // Records a stored group so the failure path can tell which entries still need
                // applying.
                updatedL2s.add(l2Mk);
            }
            logger.info("Time taken for batched L2 nic update program is {} ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            // On failure, entries whose network was already stored are dropped and the rest go
            // back on the queue for the next flush. With the example above, if L2a was stored
            // before L2b failed, only n3 is re-queued. HashMap order decides which groups ran
            // first.
            vnicDeleteArgsList.removeIf(args -> updatedL2s.contains(args.l2ModelKey));
            queue.addAll(vnicDeleteArgsList);
            throw Throwables.propagate(ex);
        }
        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() {
        return _processQueue();
    }

    /**
     * Rebuilds one layer-2 network's NIC membership and derived addresses from scratch, then
     * stores the network once at the end.
     */
    private static class L2NicRefreshHandler {
        private final ISession session;
        private final Logger logger;
        private final ExecutorService executorService;

        L2NicRefreshHandler(Logger logger, ISession session, ExecutorService executorService) {
            this.logger = logger;
            this.session = session;
            this.executorService = executorService;
        }

        private void refreshNics(KeyMessage keyMessage) throws Exception {
            ModelKey modelKey = ModelKey.create(keyMessage.getKey());
            int currentCustomerId = modelKey.getCustomerId();

            // The lookup blocks on the future; a null result means the network is absent, and the
            // refresh ends without storing anything.
            Layer2Network l2n = session.<Layer2Network>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (l2n == null) {
                logger.error("L2 with key {} is not present", modelKey);
                return;
            }

            // Copies are taken before clearOldEntries and the update function change the network,
            // so the pre-refresh membership stays available for comparison.
            Set<Reference> oldVnics = new HashSet<>(l2n.getVnics());
            Set<Reference> oldVmknics = new HashSet<>(l2n.getVmknics());

            clearOldEntries(l2n);

            logger.info("START: L2n {} nic update funtion", l2n.getModelKey());

            Layer2NicsUpdateFunction layer2NicsUpdateFunction = new Layer2NicsUpdateFunction(session, currentCustomerId,
                    executorService);
            // Custom layer-2 networks skip NIC recomputation and gateway router updates, but they
            // still go through the old-NIC clearing and the store below.
            if (l2n.getModelKey().getObjectType() != ObjectType.CUSTOM_L2_NETWORK_VALUE) {
                layer2NicsUpdateFunction.updateNicsInL2(l2n);
                layer2NicsUpdateFunction.updateGatewayRouterInterfaces(l2n);
            }
            /* Clear this l2 from old nics that are no longer part of it */
            Set<Reference> newVnics = l2n.getVnics();
            layer2NicsUpdateFunction.clearL2FromOldNicsAssociatedWithL2(l2n.getModelKey(), newVnics, oldVnics);

            // Same comparison for vmknics, using the membership as it stands after the update
            // function ran.
            Set<Reference> newVmknics = l2n.getVmknics();
            layer2NicsUpdateFunction.clearL2FromOldNicsAssociatedWithL2(l2n.getModelKey(), newVmknics, oldVmknics);

            logger.info("Storing l2 {}", l2n.getModelKey());
            session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), l2n, DebugContext.create(getClass().getCanonicalName()));
        }

        /**
         * Resets the derived data before a refresh recomputes it. A USER_DEFINED discovery source
         * leaves everything untouched. For other networks that are not NSX-T, the numbered
         * interfaces are cut back to the gateway router interfaces, while NSX-T networks keep
         * theirs. For every network that is not user defined, the gateways and both address sets
         * are emptied.
         */
        private void clearOldEntries(Layer2Network l2n) {
            Set<NetworkEntityDiscoverySource> discoverySource = l2n.getL2NetworkDiscoverySource();
            if (discoverySource.contains(NetworkEntityDiscoverySource.USER_DEFINED)) {
                // Any old entries needs to be preserved and so not doing anything for user defined ones
                logger.info("Will not clear any older entries since this is a user defined layer2");
                return;
            }

            if (l2n.getModelKey().getObjectType() != ObjectType.NSXT_L2_NETWORK_VALUE) {
                /* Keep only the gateway router interfaces */
                Set<Reference> allRouterInterfaces = l2n.getGatewayRouterNetworkInterfaces();
                // Copied into a new set so the interface set is not backed by the gateway set.
                l2n.setNumberedNetworkInterfaces(new HashSet<>(allRouterInterfaces));
            }

            l2n.setGateways(new HashSet<>());
            l2n.setNetworkAddresses(new HashSet<>());
            l2n.setDiscoveredNetworkAddresses(new HashSet<>());
        }
    }

    /**
     * Removes a batch of numbered interfaces from one layer-2 network, and removes those network
     * addresses that no remaining interface still covers.
     */
    private static class L2VnicDeleteHandler {
        final Logger logger;
        final DebugContext debugContext;
        final ISession session;

        L2VnicDeleteHandler(Logger logger, String debugContext, ISession session) {
            this.session = session;
            this.logger = logger;
            this.debugContext = DebugContext.create(debugContext);
        }

        /**
         * A missing network is ignored without a log entry, and nothing is stored.
         */
        private void update(ModelKey l2Mk, Set<ModelKey> nniMks, Set<IpAddress> networkAddresses) throws Exception {

            logger.info("Deleting numbered network interfaces {} with {} addresses from l2 {}", nniMks, networkAddresses.size(), l2Mk);
            Layer2Network l2Network = session.<Layer2Network>get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (l2Network != null) {
                boolean modified = false;
                for (ModelKey mk : nniMks) {
                    // The |= keeps every removal running and leaves modified true if any one
                    // interface was actually present.
                    modified |= l2Network.removeNumberedNetworkInterface(new Reference(mk));
                }
                if (modified) {
                    // Computed after the removals, so only the interfaces that remain contribute
                    // addresses.
                    Set<IpAddress> l2NetAddresses = getNetworkAddresses(l2Network);
                    // For example, if the deleted interfaces carried networks A and B and a
                    // remaining interface still yields A, only B is marked for deletion.
                    Sets.SetView<IpAddress> toDeleteNetAddresses = Sets.difference(networkAddresses, l2NetAddresses);
                    // User-defined addresses are protected only in the main address set; the
                    // discovered set below loses every address in toDeleteNetAddresses.
                    Sets.SetView<IpAddress> nonUserDefinedNetAddresses = Sets.difference(toDeleteNetAddresses, l2Network.getUserDefinedNetworkAddresses());
                    nonUserDefinedNetAddresses.forEach(l2Network::removeNetworkAddress);
                    // A copy is edited and then set back, instead of removing from the set the
                    // getter returns.
                    Set<IpAddress> discoveredNetworkAddrs = new HashSet<>(l2Network.getDiscoveredNetworkAddresses());
                    discoveredNetworkAddrs.removeAll(toDeleteNetAddresses);
                    l2Network.setDiscoveredNetworkAddresses(discoveredNetworkAddrs);

                    int customerId = l2Network.getModelKey().getCustomerId();
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l2Network, debugContext);
                    logger.info("Removed numbered i/f {} and net addresses {} from l2network {}", nniMks, toDeleteNetAddresses, l2Network.getModelKey());
                } else {
                    // No interface in the batch belonged to the network, so its addresses are left
                    // alone and nothing is stored.
                    logger.warn("nni {} is not part of l2 {}", nniMks, l2Mk);
                }
            }
        }

        /**
         * Issues every interface read first and only then waits on the futures, so the reads can
         * overlap; interfaces that resolve to null are skipped.
         */
        private Set<IpAddress> getNetworkAddresses(Layer2Network l2Network) throws Exception {
            Set<IpAddress> nwAddresses = new HashSet<>();

            List<ListenableFuture<INumberedNetworkInterface>> futures = new ArrayList<>();
            for (Reference nic : l2Network.getNumberedNetworkInterfaces()) {
                futures.add(session.get(nic.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));
            }
            for (ListenableFuture<INumberedNetworkInterface> future : futures) {
                INumberedNetworkInterface routingInterface = future.get();
                if (routingInterface != null) {
                    nwAddresses.addAll(convertToNetworkAddresses(routingInterface.getIpAddresses()));
                }
            }

            return nwAddresses;
        }

        /**
         * An address that throws is logged and skipped, and null results are dropped, so one bad
         * address does not abort the deletion.
         */
        private Set<IpAddress> convertToNetworkAddresses(Set<IpAddress> ipAddresses) {
            Set<IpAddress> nwAddresses = new HashSet<>();
            for (IpAddress ip : ipAddresses) {
                try {
                    IpAddress networkAddress = IpAddressUtils.getNetworkAddress(ip);
                    if (networkAddress != null) {
                        nwAddresses.add(networkAddress);
                    }
                } catch (Exception e) {
                    logger.error("Could not get network address for: " + ip, e);
                }
            }
            return nwAddresses;
        }
    }

    /**
     * One queued deletion request: target network, interface, the interface's addresses, and the
     * message timestamp.
     */
    private static class L2VnicDeleteArgs {
        private final ModelKey l2ModelKey;
        private final ModelKey nicModelKey;
        private final Set<IpAddress> ipAddresses;
        private final long ts;

        L2VnicDeleteArgs(ModelKey l2Mk, ModelKey nicMk, Set<IpAddress> ipAddresses, long ts) {
            this.l2ModelKey = l2Mk;
            this.nicModelKey = nicMk;
            this.ipAddresses = ipAddresses;
            this.ts = ts;
        }
    }

    /**
     * Per-network accumulator for a batch; it unions the interfaces and addresses and keeps the
     * largest timestamp.
     */
    private static class BulkL2UpdateVnicDeleteArgs {
        private Set<ModelKey> nicModelKeys;
        private long maxTs;
        private Set<IpAddress> ipAddresses;

        BulkL2UpdateVnicDeleteArgs() {
            nicModelKeys = new HashSet<>();
            // Starts at zero, so the first positive timestamp added replaces it.
            maxTs = 0;
            ipAddresses = new HashSet<>();
        }

        private void add(ModelKey nicMk, long ts, Set<IpAddress> addresses) {
            if (maxTs < ts) {
                maxTs = ts;
            }
            nicModelKeys.add(nicMk);
            ipAddresses.addAll(addresses);
        }
    }
    /**
     * Replaces a layer-2 network's router-interface members with the set carried in the message,
     * and keeps every other interface.
     */
    private static class RouterInterfaceUpdateHandler {
        final DebugContext debugContext;
        final Logger logger;
        final ISession session;

        RouterInterfaceUpdateHandler(Logger logger, String debugContext, ISession session) {
            this.logger = logger;
            this.session = session;
            this.debugContext = DebugContext.create(debugContext);
        }

        public void update(RouterInterfaceUpdateProto routerInterfaceUpdateProto) throws Exception {
            ModelKey l2Mk = ModelKey.create(routerInterfaceUpdateProto.getL2NetworkModelKey());

            // NNIs Modelkeys
            Set<ModelKey> nniModelKeys = new HashSet<>();
            ModelKeys modelKeys = routerInterfaceUpdateProto.getNniModelKeys();
            // All keys share the message's one customer id, while the type and id are paired by
            // the same index i.
            for (int i = 0; i < modelKeys.getObjectIdCount(); i++) {
                nniModelKeys.add(
                        ModelKey.create(modelKeys.getCustomerId(), modelKeys.getObjectType(i).getNumber(), modelKeys.getObjectId(i)));
            }

            updateL2(l2Mk, nniModelKeys);
        }

        private void updateL2(ModelKey l2Mk, Set<ModelKey> nnis) throws Exception {
            Layer2Network l2Network = session.<Layer2Network>get(l2Mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == l2Network) {
                logger.info("Skip as did not get l2 corresponding to {} ", l2Mk.getKey());
                return;
            }

            /* Drop the existing router interfaces before adding the new ones */
            clearOldEntries(l2Network);

            // Added after the clearing, so router interfaces missing from the new set are gone,
            // and any others already present are not duplicated.
            for (ModelKey nni : nnis) {
                l2Network.addNumberedNetworkInterface(new Reference(nni));
            }
            // A failed store is logged and rethrown, like the other paths.
            try {
                session.store(l2Mk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), l2Network,
                        DebugContext.create(this.getClass().getCanonicalName()));
            } catch (Exception ex) {
                logger.error("Exception occurred while storing l2 " + l2Mk.getKey(), ex);
                throw ex;
            }
        }

        /**
         * Keeps every interface whose type is not ROUTER_INTERFACE; the result is copied into a
         * new HashSet because Collections2.filter returns a live view over the original set.
         */
        private void clearOldEntries (Layer2Network l2Network) {
            Set<Reference> allInterfaces = l2Network.getNumberedNetworkInterfaces();

            Collection<Reference> nonRouterInterfaces =
                    Collections2.filter(allInterfaces,
                            reference -> reference.getModelKey().getObjectType() != ObjectType.ROUTER_INTERFACE.getNumber());
            l2Network.setNumberedNetworkInterfaces(new HashSet<>(nonRouterInterfaces));
        }
    }
}

/*
 * Batches host/dvport-to-source-IP observations, one protobuf payload per message, until their
 * cumulative payload bytes reach a configured limit or a checkpoint arrives, then groups them by
 * customer and runs a helper for each customer. The helper loads the stored per-port record of
 * each IP's last-seen time from the key-value store, merges in the new bindings, and expires old
 * or unassignable IPs. It then resolves each port to a single vnic through its host-port link and
 * assigns or removes ipfix-sourced IP addresses on those vnics. Ports seeing many IPs count as
 * transit ports, and IPs seen on several ports count as unstable; both cause ipfix addresses to be
 * removed rather than added. Changed vnics and the pruned state are written back at the end of
 * each helper run.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.flow.base.HostDvportState;
import com.pelvanix.model.flow.base.HostDvportToIp;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.HostPortLinkData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * Lifecycle: doStart creates the queue, execute enqueues and may flush, and checkpoint flushes.
 * Every path returns absent, so all results are side effects in the session and the key-value
 * store.
 */
public class FlowHostDVPortProcessorProgram extends BaseSDMProcessor {

    /**
     * Created in doStart. Execute adds to it and processSdms drains it completely with drainTo, so
     * it holds only messages not yet processed.
     */
    private BlockingQueue<SelfDescribingMessageDO> queue; // queue for batching up sdms for processing

    /**
     * Running sum of the byte sizes of payload 0 of each queued message. It is compared against
     * QUEUE_PAYLOAD_SIZE_IN_BYTES and reset to zero after a flush.
     */
    private int queuePayloadSize; // payloadsize of the queue in bytes
    /**
     * Fallback limit when the class properties lack QUEUE_PAYLOAD_SIZE_IN_BYTES; 2 * 1024 * 1024 =
     * 2097152 bytes.
     */
    private static int DEFAULT_QUEUE_SIZE = 2 * 1024 * 1024; // 2 MB

    /**
     * Created once in doStart from the config store and passed to every helper, which uses it to
     * translate between short char ip-domain ids and domain model keys.
     */
    private Layer3DomainHelper l3DomainHelper;

    /**
     * Replaced for each customer in processSdms, so after a flush it holds the helper of the last
     * customer iterated; exposed through getHelper.
     */
    private FlowHostDVPortProgramHelper helper;

    @Override
    protected boolean doStart() {
        // Base-class startup must succeed first; if it fails, no queue is created and the
        // processor reports failure.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);

        // The deque is unbounded, so add in execute never blocks or fails for capacity.
        queue = new LinkedBlockingDeque<>();
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
        throws Exception {
        super.execute(inputSDM);

        // Only single-payload messages are queued, because toHostDvportToIps parses just payload
        // 0. Other messages are logged and dropped without touching the queue.
        if (inputSDM.getPayloadsCount() != 1) {
            logger.error("Payloads size unexpected {}; was expecting count to be 1", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        queue.add(inputSDM);
        // Example: with the default limit, four messages of 600000 bytes sum to 2400000 >=
        // 2097152, so the fourth triggers a flush.
        queuePayloadSize += inputSDM.getPayloads(0).size();

        // Read on every call, so a changed property applies to the next message.
        int maxQueueSize = this.sdmProcessorClassConfig.getClassProperties()
            .getInt("QUEUE_PAYLOAD_SIZE_IN_BYTES", DEFAULT_QUEUE_SIZE);

        if (queuePayloadSize >= maxQueueSize) {
            // The flush result is discarded; execute returns absent whether or not it flushed.
            _processQueue();
        }
        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
        // Flushes whatever is queued regardless of its size, so partial batches are processed at
        // checkpoint time.
        return _processQueue();
    }

    private Optional<ImmutableList<SelfDescribingMessageDO>> _processQueue()
        throws Exception {
        // An empty queue skips processing and leaves queuePayloadSize untouched.
        if (NullOrEmpty.isTrue(queue)) {
            return Optional.absent();
        }

        logger.info("sdm queue has {} entries, cumulative payload {} bytes", queue.size(), queuePayloadSize);
        processSdms(queue);
        // Reset only after processSdms has drained and processed the queue, so the next batch
        // counts from zero.
        queuePayloadSize = 0;
        return Optional.absent();
    }

    private void processSdms(BlockingQueue<SelfDescribingMessageDO> queue) throws Exception {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        // drainTo moves every queued message into the local list, emptying the shared queue before
        // any parsing happens.
        queue.drainTo(sdms);

        // Messages are grouped by customer id so each customer gets its own session and helper;
        // arrival order is kept within a group.
        Map<Integer, List<SelfDescribingMessageDO>> cidSdmMap = new HashMap<>();

        for (SelfDescribingMessageDO sdm : sdms) {
            cidSdmMap.putIfAbsent(sdm.getCustomerId(), new ArrayList<>());
            cidSdmMap.get(sdm.getCustomerId()).add(sdm);
        }

        // HashMap key order decides which customer is processed first.
        for (int cid : cidSdmMap.keySet()) {
            List<SelfDescribingMessageDO> customerSdms = cidSdmMap.get(cid);
            List<HostDvportToIp> hostDvportToIps = toHostDvportToIps(customerSdms);

            // use biggest time from a message as the session time
            long currentTimeMs = 0;
            for (SelfDescribingMessageDO sdm : customerSdms) {
                if (sdm.getTimestamp() > currentTimeMs) {
                    currentTimeMs = sdm.getTimestamp();
                }
            } // end for

            // Session time is the newest message timestamp; for example, timestamps 1000, 3000 and
            // 2000 give 3000. Because the search starts from 0, only non-positive timestamps leave
            // it at 0.
            ISession session = SessionFactory.getInstance()
                .getInitTimeSession(configStore, dataModel, currentTimeMs, changeEventQueue);

            // A fresh helper per customer binds the cid and session. Across batches it carries
            // nothing except what it writes to the key-value store.
            helper =
                new FlowHostDVPortProgramHelper(cid, partitionId, session, logger, domainUniqueIdService, executor,
                    l3DomainHelper);

            // Customers run one after another; an exception here stops the remaining customers of
            // this batch.
            helper.execute(hostDvportToIps);
        } // end for
    }

    /**
     * Parses payload 0 of each message as a HostDvportToIp protobuf, in list order. A malformed
     * payload throws the parse exception out of processSdms.
     */
    private List<HostDvportToIp> toHostDvportToIps(List<SelfDescribingMessageDO> sdms) throws Exception {
        List<HostDvportToIp> hostDvportToIps = new ArrayList<>();

        for (SelfDescribingMessageDO sdm : sdms) {
            ByteString payload = sdm.getPayloads(0);
            HostDvportToIp hostDvportToIp = HostDvportToIp.parseFrom(payload.toByteArray());
            hostDvportToIps.add(hostDvportToIp);
        }

        return hostDvportToIps;
    }

    /**
     * Package-private accessor for tests; it returns null until the first flush that contained at
     * least one message.
     */
    FlowHostDVPortProgramHelper getHelper() {
        return helper;
    }

    /**
     * Holds one customer's session and runs one batch through execute. Its private methods share a
     * bindings map shaped as host-dvport -> (source ip int -> last-seen seconds).
     */
    static class FlowHostDVPortProgramHelper {

        /**
         * Age limit in seconds, checked in expire against the batch time; an IP not seen for more
         * than this is dropped.
         */
        private final static int EXPIRY_SECONDS = 60 * 60; // 1 hour

        /**
         * A port whose bindings still hold at least this many distinct source IPs after merging
         * and expiry counts as a transit port.
         */
        private static final int MIN_IPS_FOR_TRANSIT_PORT = 4;

        /**
         * Passed to every session.store call made by storeVnics.
         */
        private final static DebugContext debugCtx = DebugContext.create(FlowHostDVPortProgramHelper.class.getName());

        private final int cid;
        private final ISession session;
        private final SessionUtils sessionUtils;
        private final Layer3DomainUtils layer3DomainUtils;
        private final Layer3DomainHelper l3DomainHelper;
        private final Logger logger;
        private final ListeningExecutorService executor;
        /**
         * Combined with cid to build the key-value key, so each partition keeps separate state.
         */
        private final int partitionId;

        @VisibleForTesting
        FlowHostDVPortProgramHelper(int customerId,
            int partitionId,
            ISession session,
            Logger logger,
            DomainUniqueIdService domainUniqueIdService,
            ListeningExecutorService executor,
            Layer3DomainHelper l3DomainHelper) {
            this.cid = customerId;
            this.partitionId = partitionId;
            this.logger = logger;
            this.executor = executor;
            this.l3DomainHelper = l3DomainHelper;

            this.session = session;
            // sessionUtils wraps the same session to look up entities by guid and object type.
            this.sessionUtils = new SessionUtils(session);

            // Used by getHostDvportVnics to find the ip domain of a nic.
            this.layer3DomainUtils = new Layer3DomainUtils(cid, session, domainUniqueIdService);
        }


        /**
         * Order matters: state is loaded, merged and expired, then narrowed to ports with a single
         * vnic and snapshotted for storing. Transit and unstable handling then remove ipfix IPs
         * before the remaining ports assign theirs. Returns absent on every path.
         */
        public Optional<ImmutableList<SelfDescribingMessageDO>> execute(List<HostDvportToIp> hostDvportToIps)
            throws Exception {
            TimeTracker timer = new TimeTracker();
            timer.start("extractBatchTs");
            // The batch time in seconds is the largest batchTimeMs among the messages; it stamps
            // merged IPs and drives expiry.
            int batchTs = extractBatchTs(hostDvportToIps);
            timer.stop("extractBatchTs");

            timer.start("load");
            // Rebuilds the bindings map from the key-value store; an empty or missing value gives
            // an empty map.
            Map<HostDvport, Map<Integer, Integer>> bindings = getStateFromKVStore();
            timer.stop("load");
            logger.info("Fetched state from db with {} dvports for cid {}", bindings.size(), cid);

            timer.start("mergeAndExpire");
            mergeAndExpire(hostDvportToIps, bindings, batchTs);
            timer.stop("mergeAndExpire");

            // Shared cache of vnics read from the session. All detach and assign steps mutate
            // these same cached objects, which storeVnics later writes.
            ConcurrentMap<ModelKey, Optional<Vnic>> vnicMap = new ConcurrentHashMap<>();

            timer.start("getHostDvportVnics");
            Map<HostDvport, ModelKey> hportToVnicMap = new ConcurrentHashMap<>();
            List<ListenableFuture<?>> hostDvportVnicsTasks = new ArrayList<>();
            // One lookup task per known port. The tasks run on the shared executor and write into
            // a concurrent map.
            for (HostDvport hostDvport : bindings.keySet()) {
                hostDvportVnicsTasks.add(executor.submit(() -> {
                    try {
                        getHostDvportVnics(cid, hostDvport, hportToVnicMap);
                    } catch (Exception exc) {
                        logger.error("Error in fetching hostDvport to Vnics map", exc);
                        // Rethrowing marks the future as failed. successfulAsList below
                        // substitutes null for failed futures, so one failed lookup only leaves
                        // that port out of the map.
                        throw Throwables.propagate(exc);
                    }
                }));
            }

            // Blocks until every lookup task has finished, successfully or not.
            Futures.successfulAsList(hostDvportVnicsTasks).get();
            timer.stop("getHostDvportVnics");
            logger.info("config host-dvport count={}", hportToVnicMap.keySet().size());

            // Ports without exactly one resolvable vnic are dropped from the state here, so they
            // are neither stored back nor processed. A port survives only if the key built in
            // getHostDvportVnics equals its bindings key, including the ip domain.
            bindings.keySet().retainAll(hportToVnicMap.keySet());

            timer.start("convertToState");
            // The snapshot is taken before transit ports are removed, so transit ports stay in the
            // stored state and are counted again next batch.
            HostDvportState dbState = convertToState(bindings);
            timer.stop("convertToState");

            timer.start("identifyTransitPorts");
            // Transit detection runs after expiry, so only IPs seen within EXPIRY_SECONDS count
            // toward the threshold.
            final Set<HostDvport> transitPorts = identifyTransitPorts(bindings);
            timer.stop("identifyTransitPorts");
            logger.info("transit ports {}", transitPorts);

            // set of vnics whose config needs to be updated for this batch.
            Set<ModelKey> changedVnics = Sets.newConcurrentHashSet();

            timer.start("transit");
            for (HostDvport transitPort : transitPorts) {
                // Each transit port's vnic loses all its ipfix-sourced addresses. After the
                // retainAll above, every transit port has an entry in hportToVnicMap.
                detachIpfixIps(hportToVnicMap.get(transitPort), vnicMap, changedVnics);
            }
            timer.stop("transit");

            // Removed so transit ports neither count toward unstable IPs nor get an address
            // assigned.
            bindings.keySet().removeAll(transitPorts);

            timer.start("getUnstableIps");
            final Set<IpWithDomain> unstableIps = getUnstableIps(bindings);
            timer.stop("getUnstableIps");
            timer.start("unstable");
            for (IpWithDomain unstableIp : unstableIps) {
                // For each IP seen on more than one port in the same domain, every nic currently
                // numbered with that IP loses its ipfix addresses.
                EndpointIPEntity ipEntity = getIpEntity(cid, unstableIp.ipDomain, IpAddressUtils.intToIp(unstableIp.ip));
                if (ipEntity != null) {
                    for (Reference nicRef : ipEntity.getNumberedNetworkInterfaces()) {
                        logger.info("detaching ip {} from vnic {}", unstableIp, nicRef);
                        detachIpfixIps(nicRef.getModelKey(), vnicMap, changedVnics);
                    }
                }
            }
            timer.stop("unstable");

            // Caches, per layer-2 network, the single IPv4 prefix length shared by all its v4
            // network addresses. The value is absent when the lengths differ, none exist, the
            // network is missing or the read fails; for example, /24 and /24 give 24, while /24
            // and /26 give absent. Bounded at 1000 entries for this run.
            LoadingCache<ModelKey, Optional<Integer>> l2PrefixCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .build(new CacheLoader<ModelKey, Optional<Integer>>() {
                    @Override
                    public Optional<Integer> load(ModelKey l2Mk) {
                        try {
                            Layer2Network layer2Network = session.<Layer2Network>get(l2Mk, BaseCoreEntity.PropertyName._canonical.name())
                                .get();
                            if (layer2Network != null) {
                                // only set this if all v4 prefixes are of same size.
                                Integer prefix = null;
                                for (IpAddress ipAddress : layer2Network.getNetworkAddresses()) {
                                    if (!(ipAddress instanceof IpV4Address)) {
                                        continue;
                                    }

                                    int ipPref = ipAddress.getPrefixLength();
                                    if (prefix == null) {
                                        prefix = ipPref;
                                    } else if (prefix != ipPref) {
                                        return Optional.absent();
                                    }
                                }
                                return Optional.fromNullable(prefix);
                            }
                        } catch (Exception e) {
                            // Lookup failures are logged and cached as absent instead of failing
                            // the binding.
                            logger.error("exception fetching l2 prefix", e);
                        }

                        return Optional.absent();
                    }
                });

            List<ListenableFuture<?>> tasks = new ArrayList<>();
            timer.start("bindings");
            // Bindings are processed in parallel. Each task mutates vnics taken from the shared
            // vnicMap and adds keys to the concurrent changedVnics set.
            for (HostDvport hostDvport : bindings.keySet()) {
                ListenableFuture t = executor.submit(() -> {
                    try {
                        // Only the integer ip of each unstable entry is passed, so an IP that is
                        // unstable in any domain is skipped for every port. The set is rebuilt
                        // inside each task.
                        processBinding(cid, bindings, hostDvport, hostDvport.ipDomain, hportToVnicMap.get
                            (hostDvport), unstableIps.stream().map(ipWithDomain -> ipWithDomain.ip).collect
                            (Collectors.toSet
                                ()), l2PrefixCache, vnicMap, changedVnics);
                    } catch (Exception e) {
                        // Failures are logged per port and do not stop the batch.
                        logger.error("exception processing host port", e);
                    }
                });
                tasks.add(t);
            }
            // Waits for all binding tasks before storing anything, so storeVnics sees every
            // mutation made by the tasks.
            Futures.successfulAsList(tasks).get();
            timer.stop("bindings");

            timer.start("store_vnics");
            // Vnics are stored before the state, and only vnics whose key reached changedVnics are
            // written.
            storeVnics(changedVnics, vnicMap);
            timer.stop("store_vnics");

            timer.start("store_state");
            // Writes the snapshot taken before transit removal, replacing the customer's previous
            // state.
            storeStateToKVStore(dbState);
            timer.stop("store_state");

            logger.info("Timings: {}", StringUtils.removeNewLines(timer.toString()));

            return Optional.absent();
        }

        /**
         * Starts from 0, so an empty list or non-positive batch times give 0. The conversion to
         * seconds is done by CommonUtils.msToSec.
         */
        private int extractBatchTs(List<HostDvportToIp> hostDvportToIps) {
            long ts = 0;
            for (HostDvportToIp hostDvportToIp : hostDvportToIps) {
                if (hostDvportToIp.getBatchTimeMs() > ts) {
                    ts = hostDvportToIp.getBatchTimeMs();
                }
            }
            return CommonUtils.msToSec(ts);
        }

        private void storeVnics(Set<ModelKey> changedVnics, ConcurrentMap<ModelKey, Optional<Vnic>> vnicMap)
            throws Exception {
            // A key whose vnicMap entry is absent is skipped rather than stored.
            for (ModelKey mk : changedVnics) {
                Vnic vnic = vnicMap.get(mk).orNull();
                if (vnic != null) {
                    session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), vnic, debugCtx);
                }
            } // end for
        }

        /**
         * Assigns the port's single current IP to its vnic as the vnic's only address, with source
         * ipfix. Nothing is assigned if the port has several IPs, the IP is unstable, the vnic is
         * missing, or the vnic already carries that IPv4 address.
         */
        private void processBinding(int cid,
            Map<HostDvport, Map<Integer, Integer>> bindings,
            HostDvport hostDvport,
            ModelKey ipDomain,
            ModelKey hostDvPortVnicMk,
            Set<Integer> unstableIps,
            LoadingCache<ModelKey, Optional<Integer>> l2PrefixCache,
            ConcurrentMap<ModelKey, Optional<Vnic>> vnicMap,
            Set<ModelKey> changedVnics)
            throws Exception {
            final Set<Integer> ips = Sets.newHashSet(bindings.get(hostDvport)
                .keySet());
            // Several IPs surviving expiry make the port's address ambiguous, so its vnic loses
            // its ipfix addresses instead.
            if (ips.size() != 1) {
                logger.info("hostport {} has multiple latest ips {}", hostDvport, ips);
                detachIpfixIps(hostDvPortVnicMk, vnicMap, changedVnics);
                return;
            }
            final int ip = CommonUtils.firstAndOnlyOf(ips);

            if (unstableIps.contains(ip)) {
                logger.info("hostport {} has an unstable ip {}", hostDvport, ip);
                return;
            }

            final Optional<Vnic> vnicOp = getVnic(hostDvPortVnicMk, vnicMap);
            if (!vnicOp.isPresent()) {
                // vnic not existing in configs.
                logger.info("no vnic object for hostport {}", hostDvport);
                return;
            }
            Vnic candVnic = vnicOp.get();

            // If the vnic already carries this address, there is nothing to change.
            for (final IpV4Address existing : candVnic.getIPv4Addresses()) {
                final int existIp = IpAddressUtils.ipToInt(existing.getIpAddress());
                if (existIp == ip) {
                    return;
                }
            }

            // Defaults to a /32 host prefix. The layer-2 network's uniform prefix replaces it when
            // known, for example 24 for a network whose v4 addresses are all /24.
            int prefix = 32;
            if (candVnic.getLayer2Network() != null) {
                Optional<Integer> candPrefix = l2PrefixCache.get(candVnic.getLayer2Network()
                    .getModelKey());
                if (candPrefix.isPresent()) {
                    prefix = candPrefix.get();
                }
            }
            IpAddress candIp = IpAddress.create(IpAddressUtils.intToIp(ip), prefix, IPAddressType.ENDPOINT);
            candIp.setSource(IpAddress.IpAddressSource.ipfix);

            // Looks up which nics already carry this IP in the domain; with no owner, the else
            // branch assigns directly.
            EndpointIPEntity ipEntity = getIpEntity(cid, ipDomain, candIp.getIpAddress());
            if (ipEntity != null && !ipEntity.getNumberedNetworkInterfaces()
                .isEmpty()) {
                // An IP numbered on several nics is left alone.
                if (ipEntity.getNumberedNetworkInterfaces().size() != 1) {
                    return;
                }

                Reference prevNicRef = CommonUtils.firstAndOnlyOf(ipEntity.getNumberedNetworkInterfaces());

                final Optional<Vnic> prevVnicOp = getVnic(prevNicRef.getModelKey(), vnicMap);
                if (!prevVnicOp.isPresent()) {
                    return;
                }
                Vnic prevNic = prevVnicOp.get();

                // if this ip has been assigned to the wrong vnic in the past, remove the wrong
                // prev entries.
                // we only remove the ipfix source ips if they match a subnet in this Nic; if the
                // subnet doesn't match, we skip.
                //
                boolean shouldUpdateVnic = false;
                // The comparison uses network addresses, so the prefix chosen above affects which
                // previous addresses match. When the previous nic is the candidate itself, this
                // decides whether the candidate's own ipfix addresses are replaced.
                if (NullOrEmpty.isTrue(prevNic.getIPv4Addresses())) {
                    shouldUpdateVnic = true;
                } else {
                    for (final IpV4Address pip : prevNic.getIPv4Addresses()) {
                        if (pip.getNetworkAddress()
                            .equals(candIp.getNetworkAddress())) {
                            // the previous vnic has a prefix that includes this cand ip.
                            shouldUpdateVnic |= Objects.equals(pip.getSource(), IpAddress.IpAddressSource.ipfix);
                        }
                    }
                }

                if (shouldUpdateVnic) {
                    if (!prevNic.getModelKey()
                        .equals(candVnic.getModelKey())) {
                        // The old owner loses its ipfix addresses only when it is a different vnic
                        // from the candidate.
                        detachIpfixIps(prevNic.getModelKey(), vnicMap, changedVnics);
                    }

                    // The candidate's own ipfix addresses are cleared first; setIpAddresses then
                    // replaces the whole address set with candIp.
                    candVnic = detachIpfixIps(candVnic.getModelKey(), vnicMap, changedVnics);
                    if (candVnic != null) {
                        candVnic.setIpAddresses(ImmutableSet.of(candIp));
                        changedVnics.add(hostDvPortVnicMk);
                    }
                }
            } else {
                // no nic is known to own this ip yet, assign it directly.
                candVnic.setIpAddresses(ImmutableSet.of(candIp));
                changedVnics.add(hostDvPortVnicMk);
            }
        }

        /**
         * Removes every ipfix-sourced address from the cached vnic in place, and marks the vnic
         * changed only if something was removed. Returns the cached vnic, or null if the key is
         * not a vnic key or the vnic is not found.
         */
        private Vnic detachIpfixIps(ModelKey vnicMk,
            ConcurrentMap<ModelKey, Optional<Vnic>> vnicMap,
            Set<ModelKey> changedVnics) {
            logger.info("detaching ip from vnic {}", vnicMk);
            final Optional<Vnic> vnicOp = getVnic(vnicMk, vnicMap);
            if (!vnicOp.isPresent()) {
                return null;
            }

            Vnic vnic = vnicOp.get();

            for (final IpAddress ipAddress : vnic.getIpAddresses()) {
                if (ipAddress.getSource() == IpAddress.IpAddressSource.ipfix) {
                    vnic.removeIpAddress(ipAddress);
                    changedVnics.add(vnicMk);
                }
            }

            return vnic;
        }


        /**
         * Encodes each port as its host IP string, dvport string and the short char id of its
         * domain, plus one occurrence per source IP with its last-seen seconds.
         * getStateFromKVStore performs the reverse mapping.
         */
        private HostDvportState convertToState(Map<HostDvport, Map<Integer, Integer>> stateMap) {
            HostDvportState.Builder b = HostDvportState.newBuilder();
            for (final HostDvport key : stateMap.keySet()) {
                char ipDomain = l3DomainHelper
                    .getShortIpDomain(cid, session.getSessionInitTime(), key.ipDomain);
                HostDvportState.Binding.Builder binding = b.addBindingsBuilder()
                    .setHost(IpAddressUtils.intToIp(key.hostIp))
                    .setDvport(String.valueOf(key.dvport))
                    .setIpDomain(ipDomain);

                final Map<Integer, Integer> hostDvPortBindings = stateMap.get(key);
                for (final int srcIp : hostDvPortBindings.keySet()) {
                    binding.addOccuranceBuilder()
                        .setSrcIp(IpAddressUtils.intToIp(srcIp))
                        .setLastSeenAtSec(hostDvPortBindings.get(srcIp));
                }
            }
            return b.build();
        }

        /**
         * Memoizes lookups in vnicMap, including absent results, so later callers in the same run
         * reuse the cached Vnic object and see earlier mutations.
         */
        private Optional<Vnic> getVnic(ModelKey modelKey, ConcurrentMap<ModelKey, Optional<Vnic>> vnicMap) {
            // 18 is the vnic object type
            if (modelKey.getObjectType() != ObjectType.VNIC_VALUE) {
                // Keys of other object types return absent without a session read.
                logger.warn("requested vnic for wrong object type {}", modelKey);
                return Optional.absent();
            }

            if (vnicMap.containsKey(modelKey)) {
                return vnicMap.get(modelKey);
            }

            try {
                Vnic vnic = session.<Vnic>get(modelKey, BaseCoreEntity.PropertyName._canonical.name())
                    .get();
                Optional<Vnic> value;
                if (vnic == null) {
                    logger.warn("requested vnic {} is null", modelKey);
                    value = Optional.absent();
                } else {
                    value = Optional.of(vnic);
                }
                vnicMap.put(modelKey, value);
                return value;
            } catch (Exception e) {
                logger.error("error while fetching nic", e);
                // Read failures propagate unchecked and fail the calling task.
                throw Throwables.propagate(e);
            }
        }

        /**
         * The entity guid is derived from the IP as a /32 endpoint address plus the domain's
         * object id. A failed read is rethrown unchecked.
         */
        private EndpointIPEntity getIpEntity(final int cid, final ModelKey ipDomain, final String ip) {
            final String guid = GuidUtils.getIPEntityGuid(IpAddress.create(ip, 32, IPAddressType.ENDPOINT), ipDomain
                .getObjectId());

            try {
                return sessionUtils.<EndpointIPEntity>get(cid, guid, ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName
                    ._canonical.name()).get();
            } catch (Exception e) {
                logger.error("error while fetching ip entity", e);
                throw Throwables.propagate(e);
            }
        }

        private Set<IpWithDomain> getUnstableIps(Map<HostDvport, Map<Integer, Integer>> stateMap) {
            final Map<IpWithDomain, Set<HostDvport>> ip2PortsMap = Maps.newHashMap();
            for (HostDvport port : stateMap.keySet()) {
                for (final int srcIp : stateMap.get(port)
                    .keySet()) {
                    ip2PortsMap.computeIfAbsent(new IpWithDomain(port.ipDomain, srcIp), k -> Sets.newHashSet())
                        .add(port);
                }
            }
            Set<IpWithDomain> unstableIps = Sets.newHashSet();
            for (final IpWithDomain ip : ip2PortsMap.keySet()) {
                if (ip2PortsMap.get(ip)
                    .size() > 1) {
                    unstableIps.add(ip);
                }
            }
            return unstableIps;
        }

        /**
         * Example: a port with 4 distinct source IPs is a transit port; one with 3 is not.
         */
        private Set<HostDvport> identifyTransitPorts(Map<HostDvport, Map<Integer, Integer>> stateMap) {
            Set<HostDvport> transitPorts = Sets.newHashSet();
            for (HostDvport key : stateMap.keySet()) {
                if (stateMap.get(key)
                    .size() >= MIN_IPS_FOR_TRANSIT_PORT) {
                    transitPorts.add(key);
                }
            }
            return transitPorts;
        }

        /**
         * Reads the host-port link by host IP string and dvport, and only a link with exactly one
         * vnic yields an entry. The map key is rebuilt from the link's management IP, port key and
         * the nic's ip domain, not copied from the argument.
         */
        private void getHostDvportVnics(final int cid, final HostDvport hostDvport,
            Map<HostDvport, ModelKey> hportToVnicMap) throws Exception {
            final HostPortLinkData l = (HostPortLinkData) sessionUtils
                .get(cid, HostPortLinkData
                        .getHostPorkLinkGuid(IpAddressUtils.intToIp(hostDvport.hostIp), String.valueOf(hostDvport
                            .dvport)), ObjectType.HOST_PORT_LINK,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            if (l != null && l.getVnics().size() == 1) {
                ModelKey vnic = CommonUtils.firstAndOnlyOf(l.getVnics());
                if (vnic != null) {
                    final ModelKey ipDomain = layer3DomainUtils.getIpDomainForNic(vnic);
                    final HostDvport key = new HostDvport(IpAddressUtils.ipToInt(l.getHostManagementIP()), Integer
                        .parseInt(l.getPortKey()), ipDomain);
                    hportToVnicMap.put(key, vnic);
                }
            }
        }

        private void mergeAndExpire(List<HostDvportToIp> hostDvportToIps,
            Map<HostDvport, Map<Integer, Integer>> bindings,
            int batchTs) {
            for (HostDvportToIp hostDvportToIp : hostDvportToIps) {
                logger.info("Applying delta with {} entries from collector {} for cid {}",
                    hostDvportToIp.getBindingsCount(),
                    hostDvportToIp.getCollectorId(),
                    cid);
                // Each message is merged with the same batchTs, so every IP seen anywhere in this
                // batch gets the same stamp.
                merge(bindings, hostDvportToIp, batchTs);
                logger.info("No of dvports after merge {}", bindings.size());
            } // end for

            // expiry happens after all the accumulated messages in the batch are applied
            expire(bindings, batchTs);
        }

        /**
         * Stamps each binding's source IP with batchTs under its host-dvport-domain key, but keeps
         * an existing stamp that is later. For example, a stored 5000 with batchTs 4000 stays
         * 5000, while a stored 3000 becomes 4000.
         */
        private void merge(Map<HostDvport, Map<Integer, Integer>> stateMap, HostDvportToIp delta, int batchTs) {
            for (HostDvportToIp.Binding b : delta.getBindingsList()) {
                if (!b.hasIpDomain()) {
                    // bindings without an ip domain are skipped.
                    continue;
                }
                // The char domain id is resolved to a model key at the session time; the binding's
                // host is already an int here.
                final ModelKey ipDomainMk = l3DomainHelper
                    .getL3ForUniqueIdentity(cid, session.getSessionInitTime(), (char)b.getIpDomain());

                HostDvport key = new HostDvport(b.getHost(), b.getDvport(), ipDomainMk);

                final int srcIp = b.getSrcIp();
                final Map<Integer, Integer> ipOccurrenceMap = stateMap.computeIfAbsent(key, x -> new HashMap<>());

                final Integer existing = ipOccurrenceMap.get(srcIp);
                if (existing == null || existing < batchTs) {
                    ipOccurrenceMap.put(srcIp, batchTs);
                }
            } // end for
        }

        /**
         * Drops source IPs last seen more than EXPIRY_SECONDS before batchTs, and IPs that are
         * unassignable, then drops ports left empty. For example, batchTs 10000 removes a stamp of
         * 6399 (3601 old) but keeps 6400 (3600 old).
         */
        private void expire(Map<HostDvport, Map<Integer, Integer>> stateMap, final long batchTs) {
            Iterator<HostDvport> outer = stateMap.keySet()
                .iterator();

            while (outer.hasNext()) {
                HostDvport hostDvport = outer.next();
                stateMap.get(hostDvport)
                    .keySet()
                    .removeIf(srcIp ->
                        batchTs - stateMap.get(hostDvport)
                            .get(srcIp) > EXPIRY_SECONDS
                            || unassignable(srcIp));

                if (stateMap.get(hostDvport)
                    .isEmpty()) {
                    // Removing through the key-set iterator is what permits deleting entries
                    // during the iteration.
                    outer.remove();
                }
            } // end for
        }

        /**
         * Returns true for link-local, wildcard, multicast, loopback, class E, isClassAReserved
         * and limited broadcast addresses, and for any IP that fails to convert. Such IPs are
         * expired regardless of age.
         */
        private boolean unassignable(int srcIp) {
            try {
                final String ip = IpAddressUtils.intToIp(srcIp);
                final InetAddress address = InetAddress.getByName(ip);

                return address.isLinkLocalAddress()
                    || address.isAnyLocalAddress()
                    || address.isMulticastAddress()
                    || address.isLoopbackAddress()
                    || IpAddressUtils.isClassE(ip)
                    || IpAddressUtils.isClassAReserved(ip)
                    || "255.255.255.255".equals(ip);
            } catch (Exception e) {
                logger.error("exception parsing ip " + srcIp, e);
                return true;
            }
        }

        @VisibleForTesting
        Map<HostDvport, Map<Integer, Integer>> getStateFromKVStore() {
            Map<HostDvport, Map<Integer, Integer>> stateMap = new HashMap<>();
            final String key = makeKvStoreKey();
            try {
                String str = (String) session.getConfigStore()
                    .getKeyValStore()
                    .get(cid, key)
                    .get();
                if (NullOrEmpty.isTrue(str)) {
                    return stateMap;
                }
                final HostDvportState hostDvportState = HostDvportState.parseFrom(Base64.decodeBase64(str));
                for (HostDvportState.Binding b : hostDvportState.getBindingsList()) {
                    if (!b.hasIpDomain()) {
                        // bindings without an ip domain are skipped.
                        continue;
                    }

                    final ModelKey ipDomain = l3DomainHelper
                        .getL3ForUniqueIdentity(cid, session.getSessionInitTime(), (char)b.getIpDomain());
                    HostDvport k = new HostDvport(IpAddressUtils.ipToInt(b.getHost()),
                        Integer.parseInt(b.getDvport()),
                        ipDomain);
                    final Map<Integer, Integer> ipOccurrenceMap = stateMap.computeIfAbsent(k, x -> new HashMap<>());
                    for (HostDvportState.IpOccurance o : b.getOccuranceList()) {
                        ipOccurrenceMap.put(IpAddressUtils.ipToInt(o.getSrcIp()), o.getLastSeenAtSec());
                    }
                }
                return stateMap;
            } catch (Exception e) {
                logger.error("error while reading the kv state for key {} and cid {}", key, cid, e);
                throw Throwables.propagate(e);
            }
        }

        private void storeStateToKVStore(HostDvportState state) {
            // The whole state is encoded and written under one key, so ports dropped in this run
            // disappear from the stored state. Long.MAX_VALUE is passed as the last argument of
            // set.
            final String stateStr = Base64.encodeBase64String(state.toByteArray());
            final String key = makeKvStoreKey();
            try {
                (session.getConfigStore())
                    .getKeyValStore()
                    .set(cid, key, stateStr, Long.MAX_VALUE)
                    .get();
            } catch (Exception e) {
                logger.error("Exception while setting state for cid {}", cid, e);
                throw Throwables.propagate(e);
            }
        }

        private String makeKvStoreKey() {
            // Example: cid 7 and partition 2 give "7-2-IPFIX-hostdvport".
            return String.format("%d-%d-IPFIX-hostdvport", cid, partitionId);
        }
    }

    /**
     * Key for bindings. Equality and hash cover host IP, dvport and ip domain, so the same port in
     * two domains is two distinct keys.
     */
    static class HostDvport {
        private final int hostIp;
        private final int dvport;
        private final ModelKey ipDomain;

        HostDvport(int hostIp, int dvport, ModelKey ipDomain) {
            this.hostIp = hostIp;
            this.dvport = dvport;
            this.ipDomain = ipDomain;
        }

        @Override
        public String toString() {
            return "HostDvport{" +
                "hostIp=" + hostIp +
                ", dvport=" + dvport +
                ", ipDomain=" + ipDomain +
                '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            HostDvport that = (HostDvport) o;

            if (hostIp != that.hostIp) {
                return false;
            }
            if (dvport != that.dvport) {
                return false;
            }
            return ipDomain != null ? ipDomain.equals(that.ipDomain) : that.ipDomain == null;
        }

        @Override
        public int hashCode() {
            int result = hostIp;
            result = 31 * result + dvport;
            result = 31 * result + (ipDomain != null ? ipDomain.hashCode() : 0);
            return result;
        }
    }

    /**
     * Key used in getUnstableIps to group ports by source IP within one domain; equality covers
     * both fields.
     */
    private static final class IpWithDomain {
        private final ModelKey ipDomain;
        private final int ip;

        private IpWithDomain(ModelKey ipDomain, int ip) {
            this.ipDomain = ipDomain;
            this.ip = ip;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            IpWithDomain that = (IpWithDomain) o;

            if (ip != that.ip) {
                return false;
            }
            return ipDomain != null ? ipDomain.equals(that.ipDomain) : that.ipDomain == null;
        }

        @Override
        public int hashCode() {
            int result = ipDomain != null ? ipDomain.hashCode() : 0;
            result = 31 * result + ip;
            return result;
        }

        @Override
        public String toString() {
            return "IpWithDomain{" +
                "ipDomain=" + ipDomain +
                ", ip=" + ip +
                '}';
        }
    }
}

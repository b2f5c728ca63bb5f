/*
 * Periodically derives per-host distributed router entities from NSX runtime data.
 * scheduledExecute walks every customer's logical routers, running processRouter on an executor
 * with at most BATCH_SIZE in flight. For each distributed router, DeviceDistributedRouterCreator
 * finds the runtime info through the edge-assist association and stores one
 * DeviceDistributedRouter per host. It then merges those entities into the router device and marks
 * dropped ones NOT_CONNECTED. It also updates dynamic routes, tagging them with the edge device
 * when one exists. postExecute then splits route changes from the returned change messages into
 * separate RouteChange messages.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.DeviceDistributedRouter;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedRouterRuntimeComputationProgram extends BaseSDMProcessor {

    /**
     * Upper bound on router tasks in flight at once for a single customer; the semaphore below
     * enforces it.
     */
    private static final int BATCH_SIZE = 25;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        // The time is captured once, so every customer's session is built for the same instant in
        // this run.
        long time = Clock.instance().getCurrentTimeMillis();
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (Integer customerId : configStore.getCustomerStore()
                                             .listCustomers()
                                             .get()) {
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, time,
                                                                                    changeEventQueue);
            // The call to get() blocks until every LOGICAL_ROUTER model key with a canonical
            // property is listed for the customer.
            Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId,
                                                                    ObjectType.LOGICAL_ROUTER,
                                                                    BaseCoreEntity.PropertyName._canonical.name())
                                                  .get();
            // A single association service is shared by all router tasks of this customer.
            IEntityAssociationService entityAssociationService = new EntityAssociationService(session);
            List<ListenableFuture<SelfDescribingMessageDO>> futures = new ArrayList<>();
            // A fresh semaphore per customer means the limit applies within one customer;
            // customers themselves are handled one after another.
            Semaphore permits = new Semaphore(BATCH_SIZE);
            for (ModelKey routerMk : modelKeys) {
                // This blocks the scheduling thread once 25 tasks are pending, until one of them
                // completes and releases a permit.
                permits.acquire();
                ListenableFuture<SelfDescribingMessageDO> f = processRouter(routerMk, session, customerId,
                                                                            entityAssociationService);
                // Release runs on completion, whether the task succeeded or not, so a failing
                // router never leaks a permit.
                f.addListener(permits::release, MoreExecutors.directExecutor());
                futures.add(f);
            }
            // processRouter catches its own exceptions and yields null, so allAsList does not fail
            // for per-router errors; the nulls are filtered out here.
            sdms.addAll(Futures.allAsList(futures)
                               .get()
                               .stream()
                               .filter(Objects::nonNull)
                               .collect(Collectors.toList()));
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    private ListenableFuture<SelfDescribingMessageDO> processRouter(ModelKey routerMk, ISession session,
                                                                    int customerId,
                                                                    IEntityAssociationService entityAssociationService) {
        // A missing router (null from the session) makes isDistributedRouter throw; that lands in
        // the catch, is logged, and yields null like any other failure.
        return executor.submit(() -> {
            try {
                LogicalRouter router = session.<LogicalRouter>get(routerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Non-distributed routers produce no SDM and are not touched.
                if (!router.isDistributedRouter()) {
                    return null;
                }
                DeviceDistributedRouterCreator creator = new DeviceDistributedRouterCreator(session,
                                                                                            customerId, router,
                                                                                            entityAssociationService);
                return creator.create();
            } catch (Exception e) {
                logger.error("Error in processing logical router {}", routerMk, e);
                return null;
            }
        });
    }

    /**
     * Builds and stores the per-host router entities for one logical router; each instance is used
     * for a single create() call from one task.
     */
    public static class DeviceDistributedRouterCreator {

        public final Logger logger = LoggerFactory.getLogger(getClass());
        private final LogicalRouter router;
        private final int customerId;
        private IEntityAssociationService iIdEntityAssociateService;
        private final ISession session;

        public DeviceDistributedRouterCreator(ISession session, int customerId, LogicalRouter router,
                                                IEntityAssociationService iIdEntityAssociateService) {
            this.session = session;
            this.customerId = customerId;
            this.router = router;
            this.iIdEntityAssociateService = iIdEntityAssociateService;
        }

        /**
         * Returns the route change SDM, or null when any lookup fails or there is no route data.
         * All stores happen through the session as side effects.
         */
        public SelfDescribingMessageDO create() throws Exception {
            String nsxManagerId = VMwareModelUtils.getManagerIdFromObjectGuid(router.getObjectGuid());
            String edgeAssistId = router.getVendorId();
            if (edgeAssistId == null) {
                logger.warn("EdgeAssistId is missing for router {}, can not map to runtime info from controller",
                            router.getModelKey());
                return null;
            }
            logger.debug("EdgeAssistId  = {}", edgeAssistId);
            // The converted decimal form, not the raw vendor id, is the key used for the
            // association lookup and the later log lines.
            edgeAssistId = VMwareModelUtils.getDecimalEdgeAssistId(edgeAssistId);

            Set<Reference> references = iIdEntityAssociateService.getAssociatedReferences(customerId,
                                                                                            edgeAssistId,
                                                                                            ObjectType.LOGICAL_ROUTER,
                                                                                            nsxManagerId);
            if (NullOrEmpty.isTrue(references)) {
                logger.error("No associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.",
                             edgeAssistId, nsxManagerId, session.getSessionInitTime());
                return null;
            }
            // This point is reached only with a non-empty set, so a size other than one means two
            // or more matches; the run skips rather than picking one.
            if (references.size() != 1) {
                logger.error("Got more than one non deleted associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.",
                             edgeAssistId, nsxManagerId, session.getSessionInitTime());
                return null;
            }
            Reference reference = references.iterator().next();
            // Runtime info is read from the _runtime property of the associated router, not of the
            // router being processed.
            LogicalRouterRuntimeInfo info = (LogicalRouterRuntimeInfo)
                    session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();

            if (info == null) {
                logger.info("RuntimeInfo for router {} is not available from controller yet for edgeAssistId {}",
                             router.getModelKey(), edgeAssistId);
                return null;
            }

            Set<DeviceDistributedRouter> deviceDistributedRouters = new HashSet<>();
            // Each host yields one entity; hosts whose guid cannot be resolved are skipped, so the
            // final count can be lower than the host count.
            for (Reference host : info.getHosts()) {
                logger.debug("Creating DeviceDistributedRouter for router {} on host {}",
                             router.getObjectGuid(), host.getObjectGuid());
                Iterable<String> hostGuids = session.getConfigStore()
                                             .getObjectGUIDForId(host.getModelKey().getCustomerId(),
                                                                 host.getModelKey().getObjectId())
                                             .get();
                if (NullOrEmpty.isTrue(hostGuids)) {
                    logger.error("Guid not found for host mk {}", host.getModelKey());
                    continue;
                }
                // When several guids exist, the first is used. Each entity is stored at once, so
                // earlier hosts stay stored even if a later step throws.
                DeviceDistributedRouter ddr = new DeviceDistributedRouter(router, host,
                                                                          hostGuids.iterator().next());

                // Store the derived DDRs
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ddr,
                              DebugContext.create(getClass().getSimpleName()));
                deviceDistributedRouters.add(ddr);
            }
            logger.info("Total DDRs created for router {} = {}", router.getModelKey(),
                        deviceDistributedRouters.size());

            // References are built from the entities just stored; they form the new DDR set for
            // the router device.
            Set<Reference> ddrRefs = deviceDistributedRouters.stream()
                                                             .map(Reference::createCanonicalRef)
                                                             .collect(Collectors.toSet());
            java.util.Optional<Reference> edgeDeviceOptional = java.util.Optional.empty();
            if (router.getRouterDevice() != null) {
                RouterDevice routerDevice = session.<RouterDevice>get(router.getRouterDevice()
                                                              .getModelKey(),
                                                        BaseCoreEntity.PropertyName._canonical.name())
                                                   .get();
                // The edge device is the first associated device of type EDGE_DEVICE; it stays
                // empty when the router device is missing or has no associated devices.
                edgeDeviceOptional = routerDevice == null || NullOrEmpty.isTrue(routerDevice.getAssociatedDevices())
                        ? java.util.Optional.empty() :
                        routerDevice.getAssociatedDevices().stream()
                                .filter(r -> r.getModelKey().getObjectType() == ObjectType.EDGE_DEVICE_VALUE)
                                .findFirst();
                if (routerDevice != null) {
                    // Both sets are copied into new HashSets because Sets.union is a view. Old
                    // DDRs are kept in the union rather than dropped. For example, old {D1, D2}
                    // and new {D2, D3} store {D1, D2, D3}, and D1 is then marked NOT_CONNECTED.
                    Set<Reference> oldDDRs = new HashSet<>(routerDevice.getDeviceDistributedRouters());
                    Set<Reference> allDDRs = new HashSet<>(Sets.union(oldDDRs, ddrRefs));
                    routerDevice.setDeviceDistributedRouters(allDDRs);
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice,
                                  DebugContext.create(getClass().getSimpleName()));

                    // if DDR was deleted, mark it as NOT_CONNECTED
                    Sets.SetView<Reference> diff = Sets.difference(oldDDRs, ddrRefs);
                    // The difference is a view over two sets that are not changed during this
                    // loop; a DDR that can no longer be loaded is skipped.
                    for (Reference ddr : diff) {
                        DeviceDistributedRouter ddr1 = session.<DeviceDistributedRouter>get(ddr.getModelKey(),
                                                                  BaseCoreEntity.PropertyName._canonical.name())
                                                              .get();
                        if (ddr1 != null) {
                            ddr1.setControllerConnection(DeviceDistributedRouter.ControllerConnection.NOT_CONNECTED);
                            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ddr1,
                                          DebugContext.create(getClass().getSimpleName()));
                        }
                    }
                }
            }

            // A new RouteService is built per router and backed by the shared fixed-size executor
            // named route-service-exec.
            RouteService routeService = new RouteService(customerId, session,
                                                         MoreExecutors.listeningDecorator(
                                                                 PelvanixExecutors.instance().getFixedSizeExecutor("route-service-exec")));
            SelfDescribingMessageDO invChangeSDM = null;
            // With no route data, no routes are touched and null is returned, even though the DDRs
            // and the router are still stored below.
            if (!info.getRouteData().isEmpty()) {
                // The device must be set before updateRoutes so the stored routes carry the edge
                // device reference.
                setDeviceIfFound(info.getRouteData(), edgeDeviceOptional);
                invChangeSDM = routeService.updateRoutes(info.getRouteData(), router,
                                                         "dynamic", true);
            }

            // The router is stored last, after routes are updated, so its saved state reflects the
            // route update.
            logger.info("Associating runtime info [{}] to router [{}]", info.getModelKey(), router.getModelKey());
            // Store the router after the routes have been updated
            session.store(customerId,
                          BaseCoreEntity.PropertyName._canonical.name(), router,
                          DebugContext.create(getClass().getSimpleName()));
            return invChangeSDM;
        }

    /**
     * @param routes      set of routes that need a device set
     * @param edgeDeviceOptional Reference to the edge device to be set
     */
    private void setDeviceIfFound(Set<Route> routes, java.util.Optional<Reference> edgeDeviceOptional) {
            // A null or empty Optional leaves the routes without a device; a null route set is
            // treated as empty.
            if (edgeDeviceOptional == null || !edgeDeviceOptional.isPresent()) {
                return;
            }
            Reference deviceRef = edgeDeviceOptional.get();
            for (Route r : CollectionUtils.emptyIfNull(routes)) {
                r.setDevice(deviceRef);
            }
        }
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The input list is copied so the original SDMs are kept and new ones can be appended
        // without changing the caller's list.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
        for (SelfDescribingMessageDO sdm : sdms) {
            // Only generic change messages are split; for example, a change SDM with three
            // payloads, two of them ROUTE changes, adds two extra SDMs to the result.
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                for (ByteString payload : sdm.getPayloadsList()) {

                    try {
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        // Protobuf enum lookup by number yields null for an unknown type number,
                        // which the null check below handles.
                        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                        String sdmType = null;
                        if (objectType != null) {
                            switch (objectType) {
                                case ROUTE:
                                    sdmType = "com.pelvanix.model.change.RouteChange";
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Each new SDM copies the original's fields but carries only this one
                        // payload. The fixed hash key gives every route change the same key.
                        if (sdmType != null) {
                            retSDMs.add(
                                    SelfDescribingMessageDO.newBuilder()
                                            .mergeFrom(sdm)
                                            .clearPayloads()
                                            .addPayloads(payload)
                                            .setType(sdmType)
                                            .setHashKey("L3GraphTrigger")
                                            .build()
                            );

                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A malformed payload is logged with the whole SDM and skipped; the other
                        // payloads are still processed.
                        logger.error("Invalid change proto received in sdm: " + TextFormat.printToString(sdm), e);
                    }
                }
            }
        }
        // The result holds all input SDMs followed by the extracted RouteChange messages.
        return retSDMs;
    }
}

/*
 * Turns routing-table text gathered over CLI from NSX edges into Route objects and attaches them
 * to the matching logical router. map walks each command output detail and feeds each output to
 * one shared text processor. That processor's single rule parses each line and files the route as
 * direct (first field C) or dynamic in the processor context. processEdgeRoutes then resolves the
 * logical router by CLI type, tags the routes with the router device's edge device reference,
 * sends the dynamic routes through RouteService, adds any resulting message to the shared sdms
 * list and stores the router. A failure during router lookup or update is rethrown unchecked and
 * ends the whole map call.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cli.output.CLIType;
import com.pelvanix.model.cli.output.CommandOutputDetail;
import com.pelvanix.model.cli.output.Output;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.EdgeRouterCLIDataEntity;
import com.pelvanix.programs.routing.RouteService;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeRoutesMapper extends AbstractModelObjectMapper<EdgeRouterCLIDataEntity> {
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Caller-owned list; the mapper only appends, at most one message per processed output, and
     * only when updateRoutes returns non-null.
     */
    private final List<SelfDescribingMessageDO> sdms;
    /**
     * Context map keys under which the text processor groups parsed routes; processEdgeRoutes
     * reads both back after each output.
     */
    private static final String DYNAMIC_ROUTE_KEY = "DYNAMIC_ROUTE_KEY";
    private static final String DIRECT_ROUTE_KEY = "DIRECT_ROUTE_KEY";

    public EdgeRoutesMapper(EdgeRouterCLIDataEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        this.sdms = sdms;
    }

    @Override
    public void map() {

        logger.info("Received routes for edge {} from CLI.", coreObj.getVendorObject().getManagerId());
        List<CommandOutputDetail> commandOutputs = coreObj.getVendorObject().getOutputDetailList();
        // With no outputs nothing is parsed, looked up or stored.
        if (NullOrEmpty.isTrue(commandOutputs)) {
            logger.error("Command output is not present for edge of manager {} from CLI", coreObj.getVendorObject().getManagerId());
            return;
        }
        // Built once and passed to every detail, so the same context object is read after each
        // output.
        TextProcessor tp = getTextProcessor();
        for (CommandOutputDetail outputDetail : commandOutputs) {
            processEdgeRoutes(tp, outputDetail);
        }
    }


    private TextProcessor getTextProcessor() {
        return new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule()
                        .pattern(".*")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                // Lines with fewer than four fields are dropped before any address
                                // check.
                                if (FIELDS.length < 4) {
                                    return;
                                }
                                String network = null;
                                String nextHop = null;
                                for (String f : FIELDS) {
                                    if (IpAddressUtils.isIPv4CIDR(f)) {
                                        network = f;
                                    } else if (IpAddressUtils.isIPv4Address(f)) {
                                        if (f.equalsIgnoreCase("0.0.0.0")) {
                                            logger.error("Ignoring route with nextHop 0.0.0.0 LINE {}", LINE);
                                            return;
                                        }
                                        nextHop = f;
                                    }
                                }
                                if (network != null && nextHop != null) {
                                    Route route = new Route();
                                    route.setNetwork(network);
                                    route.setNextHop(nextHop);
                                    // Direct routes get the "dynamic" source protocol too; they
                                    // are told apart only by the context key they land under.
                                    route.setSourceProtocol("dynamic");
                                    logger.info("Created dynamic route -  Network : {} NextHop : {}", network, nextHop);

                                    if (FIELDS[0].equalsIgnoreCase("C")) {
                                        CONTEXT.addToMap(DIRECT_ROUTE_KEY, route);
                                    } else {
                                        CONTEXT.addToMap(DYNAMIC_ROUTE_KEY, route);
                                    }
                                } else {
                                    // A line with only a network or only a next hop is logged and
                                    // dropped.
                                    logger.warn("Invalid route entry {} ", LINE);
                                }
                            }
                        }))
                .build();
    }


    private void processEdgeRoutes(TextProcessor tp, CommandOutputDetail outputDetail) {
        // The CLI type comes from the vendor object and is the same for every detail, while the
        // edge id comes from each detail.
        CLIType cliType = coreObj.getVendorObject().getCliType();
        String edgeId = outputDetail.getEntityId();
        logger.info("processing routes of edge {} from clitype {}", edgeId, cliType);
        List<Output> outputs = outputDetail.getOutputList();
        for (Output output : outputs) {
            logger.info("Processing edge cli output : {} for edge : {}", output.getOutput(), edgeId);
            tp.process(new StringReader(output.getOutput()));
            Collection directRoutes = tp.context.getMap().get(DIRECT_ROUTE_KEY);
            Collection dynamicRoutes = tp.context.getMap().get(DYNAMIC_ROUTE_KEY);
            // Returning here also skips any later outputs of the same detail.
            if (directRoutes.isEmpty() && dynamicRoutes.isEmpty()) {
                logger.warn("No routes fetched from edge {} routing table {} returning", edgeId, output.getOutput());
                return;
            }
            // Direct-only output still proceeds, so updateRoutes is then called with an empty
            // dynamic collection.
            if (dynamicRoutes.isEmpty()) {
                logger.warn("No dynamic routes fetched from edge {} routing table {}", edgeId, output.getOutput());
            }
            logger.info("# of dynamic routes parsed for edge {} is {}", edgeId, dynamicRoutes.size());
            try {
                LogicalRouter router = getRouter(cliType, edgeId, session);
                if (router != null) {
                    // Devices are set before updateRoutes so the routes passed on already carry
                    // the edge device reference.
                    setDeviceForRoutesIfExists(directRoutes, dynamicRoutes, router);
                    logger.info("Found router {} associated with edge {}", router.getObjectGuid(), edgeId);
                    ListeningExecutorService executorService = PelvanixExecutors.instance().getFixedSizeExecutor("route-service-exec");
                    // Only the dynamic collection is handed over; direct routes receive the device
                    // reference and nothing else here.
                    SelfDescribingMessageDO sdm = new RouteService(customerId, session, executorService).updateRoutes(dynamicRoutes, router, "dynamic", true);
                    if (sdm != null) {
                        sdms.add(sdm);
                    }
                    // The router is stored under the canonical property after its routes are
                    // updated.
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, DebugContext.create(getClass().getSimpleName()));
                } else {
                    logger.warn("No router found associated with edge {} ", edgeId);
                    // No router means the remaining outputs of this detail are skipped too.
                    return;
                }
            } catch (Exception e) {
                logger.error(String.format("Error in processing edge cli route table: %s", e.getMessage()), e);
                // Throwables.propagate rethrows unchecked exceptions as-is and wraps checked ones
                // in a RuntimeException, which escapes map and stops later details.
                throw Throwables.propagate(e);
            }
        }
    }

    private void setDeviceForRoutesIfExists(Collection directRoutes, Collection dynamicRoutes, LogicalRouter router) {
        try {
            // Without a router device the routes are left with no device reference.
            if (router == null || router.getRouterDevice() == null) {
                return;
            }
            IEntity routerDeviceEntity = session.get(router.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
            if (routerDeviceEntity == null) {
                return;
            }
            Optional<Reference> edgeDeviceOptional = Optional.empty();
            if (routerDeviceEntity instanceof RouterDevice) {
                Set<Reference> associatedDevices = ((RouterDevice) routerDeviceEntity).getAssociatedDevices();
                // Takes the first associated reference whose object type is EDGE_DEVICE_VALUE;
                // with several, the set's iteration order decides.
                edgeDeviceOptional = NullOrEmpty.isTrue(associatedDevices) ? Optional.empty() :
                        associatedDevices.stream().filter(r -> r.getModelKey().getObjectType() == ObjectType.EDGE_DEVICE_VALUE).findFirst();
            }

            if (edgeDeviceOptional.isPresent()) {
                // The same edge device reference goes on both direct and dynamic routes.
                for (Object obj : directRoutes) {
                    ((Route) obj).setDevice(edgeDeviceOptional.get());
                }
                for (Object obj : dynamicRoutes) {
                    ((Route) obj).setDevice(edgeDeviceOptional.get());
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so route processing goes on with routes lacking a
            // device.
            logger.error("Cannot set device reference to routes", e);
        }
    }

    /**
     * CENTRAL_CLI looks the router up by a derived guid. EDGE_SSH scans the edge routers for an
     * interface IP equal to the manager id. Any other type throws an unchecked exception.
     */
    private LogicalRouter getRouter(CLIType cliType, String entityId, ISession session) throws Exception {
        switch (cliType) {
            case CENTRAL_CLI:
                return getLogicalRoutersForCentralCli(entityId);
            case EDGE_SSH:
                // EDGE_SSH loads every logical router of the customer, then narrows them by
                // address.
                Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._canonical.name()).get();
                Iterable<IEntity> allRouters = (Iterable<IEntity>) sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Iterables.filter gives a lazy view, so only routers flagged as edge routers
                // reach the address scan.
                LogicalRouter router = getLogicalRouterForSSH(Iterables.filter(allRouters, new Predicate<IEntity>() {
                    @Override
                    public boolean apply(@Nullable IEntity router) {
                        return ((LogicalRouter) router).isEdgeRouter();
                    }
                }));
                return router;
            default:
                // The RuntimeException is caught in processEdgeRoutes, logged and rethrown.
                throw new RuntimeException(String.format("Unsupported CLI Type %s", cliType));
        }
    }

    private LogicalRouter getLogicalRouterForSSH(Iterable<IEntity> allRouters) throws Exception {
        // In this path the manager id is compared against interface IPs, not the detail's entity
        // id.
        String entityId = this.coreObj.getVendorObject().getManagerId();
        for (IEntity router : allRouters) {
            LogicalRouter logicalRouter = (LogicalRouter) router;
            logger.debug("Checking for router {}", logicalRouter.getObjectGuid());
            for (Reference infRef : logicalRouter.getRouterInterfaces()) {
                // Each interface is fetched by key; one missing from the session is logged and
                // skipped.
                RouterInterface ri = (RouterInterface) session.get(infRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (ri == null) {
                    logger.error("RouterInterface {} is null", infRef.getModelKey());
                    continue;
                }
                for (IpAddress ip : ri.getIpAddresses()) {
                    logger.debug("Comparing ip [{}] in RI [{}] to entity [{}]", ip.getIpAddress(), ri.getModelKey(), entityId);
                    // Trimmed, case-insensitive comparison; the first matching router in iteration
                    // order is returned.
                    if (ip.getIpAddress().trim().equalsIgnoreCase(entityId.trim())) {
                        logger.info("Found matching IP in RI [{}] on Router [{}]", ri.getModelKey(), logicalRouter.getModelKey());
                        return logicalRouter;
                    }
                }
            }
        }
        logger.error("No Router found for edge with IP {}", entityId);
        // A null result makes processEdgeRoutes log and stop the current detail.
        return null;
    }

    private LogicalRouter getLogicalRoutersForCentralCli(String entityId) throws Exception {
        String nsxManagerId = coreObj.getVendorObject().getManagerId();
        // The guid is derived from the manager id, the edge entity id and the literal "default".
        String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(nsxManagerId, entityId, "default");
        logger.debug("Edge VRF guid {}", vrfGuid);
        LogicalRouter router = (LogicalRouter) sessionUtils.get(customerId, vrfGuid, ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (router != null) {
            logger.debug("Found matching Logical Router [{}]", router.getModelKey());
            return router;
        }
        logger.error("No Router found for edge with entityId {}", entityId);
        return null;
    }
}

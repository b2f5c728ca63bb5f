/*
 * Builds a vendor-specific cloud flow context for a cloud network and records it in a short-IP
 * association entity, and assembles a flow lookup table from the network's routes and peered
 * networks. Subclasses supply the context itself, the lookup entries for one route and the entries
 * from peered networks. createCloudFlowContext loads the network, derives the context's vendor
 * object type, guid, reference and one-char unique id, hands them to getFlowContext, then gets or
 * creates the association entity keyed by that id. constructFlowLookupTable walks VRF, route
 * tables, routes and route entries, then adds peered-network entries whose IP no route entry
 * already has. Missing or failing lookups along that walk are logged and skipped, so a partial
 * table is still returned.
 */
package com.pelvanix.programs.layer3.cloud;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cloud.CloudObjectMapper;
import com.pelvanix.model.cloud.CloudUtils;
import com.pelvanix.model.cloud.CloudVendorType;
import com.pelvanix.model.cloud.core.CloudFlowContext;
import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.cloud.core.CloudRoute;
import com.pelvanix.model.cloud.core.CloudRouteTable;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Common Service class to build cloud flow context
 */
public abstract class CloudFlowContextService {

    protected final Logger logger;

    protected final ISession session;
    protected final SessionUtils sessionUtils;
    protected final DebugContext debugContext;
    protected final CloudUtils cloudUtils;
    protected final CloudObjectMapper cloudObjectMapper;
    protected final DomainUniqueIdService domainUniqueIdService;

    /**
     * Property name passed to every session read and store in this class, so all objects are read
     * and written under the canonical property.
     */
    protected final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    /**
     * Customer id fixed at construction; getRouteTables reads the VRF under this id, while
     * createCloudFlowContext takes the id from the network's model key instead.
     */
    protected final int cid;
    protected final CloudVendorType vendorType;

    /**
     * Wraps the session in its own SessionUtils and names the DebugContext after the concrete
     * subclass, so each subclass's stores carry its own class name.
     */
    public CloudFlowContextService(final CloudVendorType vendorType, final int customerId,
            final ISession session, final DomainUniqueIdService domainUniqueIdService, final Logger logger) {
        this.vendorType = vendorType;
        this.cid = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.debugContext = DebugContext.create(getClass().getName());
        this.domainUniqueIdService = domainUniqueIdService;

        cloudObjectMapper = new CloudObjectMapper();
        cloudUtils = new CloudUtils();
        this.logger = logger;
    }

    /**
     * Create a cloud flow context for the given cloud network
     *
     * @param mkCloudNetwork
     * @return
     */
    public CloudFlowContext createCloudFlowContext(final ModelKey mkCloudNetwork)
            throws Exception {
        logger.info("Creating flow context for cloud network {}", mkCloudNetwork);

        // A null result means the network is not stored; the method then returns null, and callers
        // must handle that rather than expect a context.
        final CloudNetwork cloudNetwork = (CloudNetwork) this.session.get(mkCloudNetwork, CANONICAL).get();
        if (cloudNetwork == null) {
            logger.info("Cloud network {} does not exist, skipping flow context creation", mkCloudNetwork);
            return null;
        }

        // Everything created below uses the customer id from the model key, not the cid field.
        final int customerId = mkCloudNetwork.getCustomerId();

        ObjectType cloudFlowContextVendorOT = cloudObjectMapper.getCloudVendorOT(ObjectType.CLOUD_FLOW_CONTEXT,
                vendorType.name());
        // The guid depends only on the vendor name, the flow-context object type and the network's
        // vendor id, so the same network yields the same guid, reference and unique-id lookup on
        // every call.
        String cloudFlowContextGuid = cloudUtils.getCloudEntityGuid(vendorType.name(), ObjectType.CLOUD_FLOW_CONTEXT,
                cloudNetwork.getVendorId());
        Reference cloudFlowContextRef = this.sessionUtils.createRef(customerId,
                cloudFlowContextGuid, cloudFlowContextVendorOT);
        // This one-char id is passed to the subclass and also names the association entity below.
        char uniqueIdForContext = this.domainUniqueIdService
                .getOrCreateUniqueIdForDomain(customerId, cloudFlowContextGuid, cloudFlowContextVendorOT);

        final CloudFlowContext cloudFlowContext = getFlowContext(cloudFlowContextVendorOT, cloudNetwork,
                cloudFlowContextRef, uniqueIdForContext);

        // The association entity is found or created under a guid derived from the unique id, not
        // from the network's guid.
        String shortIpGuid = GuidUtils.getShortIpAssociationGuid(uniqueIdForContext);
        IdAssociationEntity idAssociationEntity = (IdAssociationEntity) this.sessionUtils
                .getOrCreateObject(customerId, shortIpGuid, ObjectType.ID_TO_ID_ASSOCIATION, CANONICAL);

        // The entity is stored only when addAssociatedEntity returns true; otherwise nothing is
        // written.
        if (idAssociationEntity.addAssociatedEntity(cloudFlowContextRef)) {
            this.session.store(customerId, CANONICAL, idAssociationEntity, this.debugContext);
        }

        logger.info("Stored cloud flow context {} for cloud network {}", cloudFlowContextRef.getModelKey(),
                mkCloudNetwork);

        // This method writes only the association entity; the returned context is whatever
        // getFlowContext built.
        return cloudFlowContext;
    }

    /**
     * Get {@link CloudFlowContext} for the given {@link CloudNetwork}
     *
     * @param cloudFlowContextVendorOT
     * @param cloudNetwork
     * @param cloudFlowContextRef
     * @param uniqueIdForContext
     * @return
     */
    protected abstract CloudFlowContext getFlowContext(final ObjectType cloudFlowContextVendorOT,
            final CloudNetwork cloudNetwork,
            final Reference cloudFlowContextRef,
            final char uniqueIdForContext) throws Exception;

    /**
     * Construct the {@link EipBasedFlowLookupTable} for the given Cloud Network
     *
     * @param cloudNetwork
     * @return
     */
    protected EipBasedFlowLookupTable constructFlowLookupTable(final CloudNetwork cloudNetwork) {
        // Route-derived entries always go in; peered-network entries are filtered against them
        // below.
        final Set<LookupEntry> lookupEntriesFromRoute = getLookupEntriesFromRouteTables(cloudNetwork);
        final Set<LookupEntry> flowLookupEntries = new HashSet<>(lookupEntriesFromRoute);

        // IPs of the route entries, used to drop peered entries for the same address.
        Set<IpAddress> ipAddressesFromRoute = lookupEntriesFromRoute.stream().
                map(LookupEntry::getIpAddress).
                collect(Collectors.toSet());

        Set<LookupEntry> lookupEntriesFromVnet = getLookupEntriesFromPeeredNetworks(cloudNetwork);
        for (final LookupEntry le : lookupEntriesFromVnet) {
            if (!ipAddressesFromRoute.contains(le.getIpAddress()))
                flowLookupEntries.add(le);
        }

        final EipBasedFlowLookupTable eipBasedFlowLookupTable = new EipBasedFlowLookupTable();
        eipBasedFlowLookupTable.setLookupEntries(flowLookupEntries);
        return eipBasedFlowLookupTable;
    }

    /**
     * Unions the entries of every route in every route table of the network; a route whose
     * subclass result is null or empty is logged and contributes nothing, and entries equal under
     * LookupEntry's equals collapse into one.
     */
    private Set<LookupEntry> getLookupEntriesFromRouteTables(final CloudNetwork cloudNetwork) {
        final Set<LookupEntry> flowLookupEntries = new HashSet<>();

        final Set<CloudRouteTable> routeTables = getRouteTables(cloudNetwork);
        for (final CloudRouteTable routeTable : routeTables) {
            final Set<CloudRoute> routes = getRoutes(routeTable);

            for (final CloudRoute route : routes) {
                final Set<LookupEntry> routeLookupEntries = getLookupEntriesFromRoute(cloudNetwork, route);
                // Only a non-null, non-empty set is added.
                if (NullOrEmpty.isFalse(routeLookupEntries)) {
                    flowLookupEntries.addAll(routeLookupEntries);
                } else {
                    logger.info("Could not process cloud route {}, cloud network {}", route.toString(),
                            cloudNetwork.getModelKey());
                }
            }
        }
        return flowLookupEntries;
    }

    /**
     * Get lookup entries from cloud route
     *
     * @param cloudNetwork
     * @param route
     * @return
     */
    protected abstract Set<LookupEntry> getLookupEntriesFromRoute(final CloudNetwork cloudNetwork,
            final CloudRoute route);

    /**
     * Get lookup entries from CloudNetwork's peered networks
     * @param cloudNetwork
     * @return
     */
    protected abstract Set<LookupEntry> getLookupEntriesFromPeeredNetworks(final CloudNetwork cloudNetwork);

    /**
     * Get the set of route tables for this cloud network
     *
     * @param cloudNetwork
     * @return
     */
    private Set<CloudRouteTable> getRouteTables(final CloudNetwork cloudNetwork) {
        // Never returns null: a missing VRF, a VRF with no route tables, or an exception all give
        // an empty or partly filled set.
        final Set<CloudRouteTable> routeTables = new HashSet<>();

        try {
            // The VRF guid is built from the vendor name, the CLOUD_VRF type and the network's
            // vendor id, and is then read as a LOGICAL_ROUTER under cid.
            String cloudLogicalRouterGuid = cloudUtils.getCloudEntityGuid(vendorType.name(), ObjectType.CLOUD_VRF,
                    cloudNetwork.getVendorId());

            final LogicalRouter vrf = (LogicalRouter) this.sessionUtils
                    .get(this.cid, cloudLogicalRouterGuid, ObjectType.LOGICAL_ROUTER, this.CANONICAL)
                    .get();

            if (vrf != null) {
                if (NullOrEmpty.isFalse(vrf.getRouteTables())) {
                    for (final Reference rtRef : vrf.getRouteTables()) {
                        final CloudRouteTable rt = (CloudRouteTable) this.session.get(rtRef.getModelKey(), this.CANONICAL)
                                .get();
                        // A route table that cannot be loaded is skipped; the rest are still
                        // collected.
                        if (rt == null) {
                            logger.info("Could not fetch routeTable {} for vrf {}", rtRef.getModelKey(),
                                    cloudNetwork.getVrf().getModelKey());
                            continue;
                        }
                        routeTables.add(rt);
                    }
                } else {
                    logger.info("Route tables not set for vrf {} of cloud network {}", vrf.getModelKey(),
                            cloudNetwork.getVendorId());
                }
            } else {
                logger.info("Could not fetch vrf for cloud network {}", cloudNetwork.getModelKey());
            }
        } catch (final Exception ex) {
            // The exception is logged, not rethrown, and any tables collected before it are
            // returned.
            CommonUtils.logException(logger, ex, String.format("Error while getting Route Tables for cloud network %s",
                    cloudNetwork.getModelKey()));
        }
        return routeTables;
    }

    /**
     * Get the set of {@link CloudRoute}s for the given {@link CloudRouteTable}
     *
     * @param routeTable
     * @return
     */
    private Set<CloudRoute> getRoutes(final CloudRouteTable routeTable) {
        // Same pattern as getRouteTables: missing routes are skipped, an empty reference list is
        // logged, and an exception yields the routes gathered so far.
        final Set<CloudRoute> routes = new HashSet<>();
        try {
            if (NullOrEmpty.isFalse(routeTable.getRoutes())) {
                for (final Reference routeRef : routeTable.getRoutes()) {
                    final CloudRoute route = (CloudRoute) this.session.get(routeRef.getModelKey(), this.CANONICAL).get();
                    if (route == null) {
                        logger.info("Could not fetch route {} for CloudRouteTable {}", routeRef.getModelKey(),
                                routeTable.getModelKey());
                        continue;
                    }
                    routes.add(route);
                }
            } else {
                logger.info("Routes not set for CloudRouteTable {}", routeTable.getModelKey());
            }
        } catch (final Exception ex) {
            // Logged, not rethrown, so a failing route table only reduces the lookup table.
            CommonUtils.logException(logger, ex, String.format("Error while fetching routes of CloudRouteTable %s",
                    routeTable.getModelKey()));
        }
        return routes;
    }

}

/*
 * Turns one VRF's forwarding-table text from an N5K vendor object into canonical routing entities.
 * map parses the text with processRoutes into StaticRoute values and gets or creates the router
 * device and a logical router for the manager and VRF. It then builds Route objects on the
 * executor, each with an object id from the config store. The routes, keyed by model key, go to
 * RouterMapperUtil.updateRoutes with the sdms list. The router, the router device and, when it
 * exists, the L3 switch device are then stored.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.N5KEntityData;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.StaticRoute;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

public class VrfFIBMapper extends CiscoN5KEntityMapper<N5KEntity> {

	/**
	 * Caller-supplied list, passed unchanged to util.updateRoutes.
	 */
	private final List<SelfDescribingMessageDO> sdms;
	/**
	 * Same executor given to the superclass; here it runs the per-route builds.
	 */
	private final ListeningExecutorService executor;

	public VrfFIBMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor);
		this.sdms = sdms;
		this.executor = executor;
	}

	/**
	 * Checked failures, including interruption while waiting for a permit or a failed route build,
	 * are wrapped in a RuntimeException naming the vendor type; runtime exceptions pass through
	 * unchanged.
	 */
	@Override
	public void map() {
		com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = (com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(),
				((N5KEntityData) coreObj.getDataObject()).getVendorId(), vendorObject.getEntityType());
		RouterMapperUtil util = new RouterMapperUtil(customerId, session);

		try {
			// read pertinent information from vendor object
			String content = vendorObject.getEntityData();
			String managerId = vendorObject.getManagerId();
			String routingInstanceName = vendorObject.getEntityId();
			// When isEmpty reports no content, nothing is created or stored for this entity.
			if (isEmpty(content, vendorObject.getEntityType(), vendorObject.getEntityId()))
				return;

			List<StaticRoute> routes = processRoutes(managerId, content);
			logger.info("Cisco Router {} Number of VRF Routes found {}  ", coreObj.getObjectGuid(), routes.size());
			// Zero routes is not an error: the router and device are still created, and
			// updateRoutes gets an empty map.
			if (routes.size() == 0) {
				logger.info("No routes found for device {}, vrf {}", managerId, routingInstanceName);
			}

			// Create a re-reference for the router device.
			String deviceGuid = CommonUtils.getObjectGuid(managerId, managerId);
			// The device guid uses managerId for both parts; this one reference is set on every
			// Route built below.
			Reference device = sessionUtils.createRef(customerId, deviceGuid, ObjectType.CISCO_N5K_DEVICE);

			// Right now, a router device directly maps to a N5K Device.
			RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId, managerId, managerId, managerId, ObjectType.PHYSICAL_ROUTER_DEVICE);
			routerDevice.addAssociatedDevice(device);

			LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, managerId, routingInstanceName);
			router.setRouterDevice(Reference.createCanonicalRef(routerDevice));
			router.setObjectSubTypesEnum(new ObjectType[] {ObjectType.PHYSICAL_ROUTER});
			// For manager "sw1" and VRF "blue" the name is "sw1-blue".
			router.setName(managerId + "-" + routingInstanceName);
			router.setVendorId(routingInstanceName);
			routerDevice.addLogicalRouter(Reference.createCanonicalRef(router));

			updateManagerRef(router, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
			updateManagerRef(routerDevice, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);

			final int BATCH_SIZE = 100;
			List<ListenableFuture<Route>> futures = new ArrayList<>();
			Map<ModelKey, Route> allRoutes = new HashMap<>();
			// The semaphore caps pending route builds at BATCH_SIZE: each iteration takes a permit
			// before submitting, so the loop blocks once 100 builds are outstanding.
			Semaphore semaphore = new Semaphore(BATCH_SIZE);
			for (StaticRoute route : routes) {
				semaphore.acquire(1);
				ListenableFuture<Route> f = executor.submit(() -> {
					Route vrfRoute = new Route();
					vrfRoute.setInterfaceName(route.getInterfaceName());
					vrfRoute.setNetwork(route.getNetwork());
					vrfRoute.setNextHop(route.getNextHop());
					vrfRoute.setSourceProtocol(route.getSourceProtocol());
					vrfRoute.setDevice(device);

					// The guid is derived from the router guid and the route fields, so interface,
					// network, next hop and protocol must be set first.
					String routeGuid = RouterGuidUtils.getRouteGuid(router.getObjectGuid(), vrfRoute);
					vrfRoute.setObjectGuid(routeGuid);

					// Blocks the worker thread on the config store; the left side of the returned
					// pair is the numeric id used in the model key.
					Long routeId = (Long) ((Pair) session.getConfigStore().getOrCreateObjectIdWithStatus(customerId, routeGuid).get()).getLeft();
					vrfRoute.setModelKey(ModelKey.create(customerId, ObjectType.ROUTE.getNumber(), routeId));
					return vrfRoute;
				});
				// The listener runs however the future ends (success, failure or cancel), so a
				// failed build still frees its permit; directExecutor runs it on the completing
				// thread.
				f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());
				futures.add(f);
			}

			// allAsList fails if any build failed; get then throws and the catch below wraps it.
			Futures.allAsList(futures).get();
			for (ListenableFuture<Route> f : futures) {
				Route route = f.get();
				// When two routes share a model key, the later one in submission order replaces
				// the earlier one in the map after the error is logged.
				if (allRoutes.containsKey(route.getModelKey())) {
					Route duplicateRoute = allRoutes.get(route.getModelKey());
					logger.error("FOUND DUPLICATE ROUTES WITH SAME NETWORK AND NEXTHOP,  ROUTER = {} ROUTE1 = [{}] , ROUTE2 = [{}]", router.getObjectGuid(), route,
							duplicateRoute);
				}
				allRoutes.put(route.getModelKey(), route);
			}

			util.updateRoutes(router, allRoutes, sdms, false);

			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, DebugContext.create(getClass().getSimpleName()));
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, DebugContext.create(getClass().getSimpleName()));
			// Blocking read of the stored L3 switch device, so it can point back at the router
			// device.
			CiscoL3SwitchDevice l3Device = (CiscoL3SwitchDevice) session.get(device.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (l3Device != null) {
				l3Device.setRouterDevice(Reference.createCanonicalRef(routerDevice));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l3Device, DebugContext.create(getClass().getSimpleName()));
			} else {
				logger.info("CiscoL3SwitchDevice does not exist for manager {}", managerId);
			}

		} catch (Exception e) {
			// RuntimeExceptions are rethrown as they are; only checked exceptions reach the
			// wrapping below.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]", vendorObject.getEntityType(), LogicalRouter.ENTITY_TYPE);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Parses the FIB output line by line. A line with a single field only carries a network CIDR
	 * that applies to the following two-field (next hop, interface) lines.
	 */
	private List<StaticRoute> processRoutes(final String managerId, final String content) throws Exception {
		List<StaticRoute> routes = new ArrayList<>();
		// Single-slot holder for the current network, mutable from inside the anonymous action; it
		// carries over from one line to the next.
		final List<String> currCidrHolder = new ArrayList<>();
		// Counts lines rejected as bad routes; single-field lines and lines with other field
		// counts are not counted.
		final AtomicInteger skipped = new AtomicInteger(0);
		// The ".*" pattern matches every line, so the action decides per line by field count.
		TextProcessor processor = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
			public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
				if (FIELDS.length == 1 || FIELDS.length == 2 || FIELDS.length == 3 || FIELDS.length == 4) {

					String networkCidr = null;
					String nextHop = null;
					String interfaceName = null;

					// A one-field line is a network header: a leading "*" is stripped, and a valid
					// IPv4 CIDR becomes the current network. A non-CIDR value only logs and leaves
					// the previous network in place. No route is produced either way.
					if (FIELDS.length == 1) {
						networkCidr = FIELDS[0];
						if (networkCidr.startsWith("*")) {
							networkCidr = FIELDS[0].substring(1);
						}
						if (IpAddressUtils.isIPv4CIDR(networkCidr)) {
							currCidrHolder.clear();
							currCidrHolder.add(networkCidr);
						} else {
							logger.debug("Skipping line {}", LINE);
						}
						return;
					} else if (FIELDS.length == 2) {
						// A two-field line before any network header has nothing to inherit and is
						// counted as skipped.
						if (currCidrHolder.isEmpty()) {
							logger.error("Skipping line {}", LINE);
							skipped.incrementAndGet();
							return;
						} else {
							networkCidr = currCidrHolder.get(0);
						}
						nextHop = FIELDS[0];
						interfaceName = FIELDS[1];
					} else if (FIELDS.length == 3) {
						// A three-field line (network, next hop, interface) replaces the current
						// network before any validation. If that value is not a CIDR, later
						// two-field lines inherit it and fail the CIDR check below.
						networkCidr = FIELDS[0];
						if (networkCidr.startsWith("*")) {
							networkCidr = FIELDS[0].substring(1);
						}
						currCidrHolder.clear();
						currCidrHolder.add(networkCidr);
						nextHop = FIELDS[1];
						interfaceName = FIELDS[2];
					} else if (FIELDS.length == 4) {
						// A four-field line must have "nxthop" (any case) as its second field; its
						// fields are network, marker, next hop and interface.
						if (!"nxthop".equalsIgnoreCase(FIELDS[1])) {
							logger.error("Skipping line {}", LINE);
							skipped.incrementAndGet();
							return;
						}
						networkCidr = FIELDS[0];
						if (networkCidr.startsWith("*")) {
							networkCidr = FIELDS[0].substring(1);
						}
						currCidrHolder.clear();
						currCidrHolder.add(networkCidr);
						nextHop = FIELDS[2];
						interfaceName = FIELDS[3];
					}
					StaticRoute route = new StaticRoute();
					if (nextHop.equalsIgnoreCase("Attached")) {
						// Treat 'Attached' as a Null next hop
						route.setNextHop(null);
					} else if (IpAddressUtils.isIPv4Address(nextHop)) {
						route.setNextHop(nextHop);
					} else {
						logger.debug("Invalid nextHop [{}]. Skipping line {}", nextHop, LINE);
						skipped.incrementAndGet();
						return;
					}

					// The network is checked here for the two-, three- and four-field cases;
					// one-field lines returned earlier.
					if (IpAddressUtils.isIPv4CIDR(networkCidr)) {
						route.setNetwork(networkCidr);
					} else {
						logger.debug("Network [{}] is not CIDR, SKIPPING LINE {}", networkCidr, LINE);
						skipped.incrementAndGet();
						return;
					}
					// Routes out of Null0 or sup-eth1 are dropped (case-insensitive).
					if (interfaceName.equalsIgnoreCase("Null0") || interfaceName.equalsIgnoreCase("sup-eth1")) {
						logger.debug("Invalid Interface name [{}]. SKIPPING LINE {}", interfaceName, LINE);
						skipped.incrementAndGet();
						return;
					}

					// The stored interface name is whatever VlanBridgingService maps this
					// interface to for the manager.
					String bridgedVlanInterfaceName = VlanBridgingService.getBridgedVlanInterfaceName(interfaceName, managerId);
					route.setInterfaceName(bridgedVlanInterfaceName);
					routes.add(route);
				} else {
					logger.debug("Skipping line {}", LINE);
				}
			}
		})).build();

		processor.process(new StringReader(content));
		logger.info("TOTAL skipped/routes {}/{}", skipped.get(), routes.size());

		return routes;
	}

}

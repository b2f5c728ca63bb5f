/*
 * Maps one VRF's routing table text from a Cisco L3 switch entity into canonical routing objects.
 * map() has the subclass parse the text into Route objects through processContent. It then gets or
 * creates the physical router device and the logical router for the manager and VRF, and links
 * them to each other and to the switch device. Each route gets a guid and model key, and the
 * routes go to RouterMapperUtil. Last, the router, the router device and the switch device's
 * back-reference are stored.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for Routing VRF Mapper.
 */
public abstract class AbstractRoutingVrfMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

	/**
	 * Helper built per instance from the customer id and session; it finds or creates the router
	 * device and logical router and applies the route updates.
	 */
	protected final RouterMapperUtil util;
	/**
	 * Passed through unchanged to updateRoutes on every map() call.
	 */
	private final List<SelfDescribingMessageDO> sdms;

	public AbstractRoutingVrfMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor);
		this.util = new RouterMapperUtil(customerId, session);
		this.sdms = sdms;
	}

	@Override
	public void map() {
		com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = coreObj.getVendorObject();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
				coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), vendorObject.getEntityType());

		try {
			String content = vendorObject.getEntityData();
			// This exception is thrown inside the try, so the catch block rethrows it unchanged
			// instead of wrapping it.
			if (null == content) {
				throw new RuntimeException("No VRF Data received");
			}
			List<Route> routes = new ArrayList<>();
			// The subclass appends parsed routes to the list; nothing is created or stored until
			// this parse has finished.
			processContent(content, routes);

			String managerId = vendorObject.getManagerId();
			String routingInstanceName = vendorObject.getEntityId();

			logger.debug("Cisco Router {} Number of VRF Routes found {}  ", coreObj.getObjectGuid() , routes.size());
			// With no routes the method returns before any device or router is created or stored.
			if (routes.size() == 0) {
			    logger.info ("No routes found for device {}, vrf {}", managerId, routingInstanceName);
			    return;
			}
			// get or create device
			String deviceGuid = CommonUtils.getObjectGuid(managerId, managerId);
			Reference device = sessionUtils.createRef(customerId, deviceGuid, ObjectType.CISCO_L3SWITCH_DEVICE);

			RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId, managerId, managerId, managerId,
					ObjectType.PHYSICAL_ROUTER_DEVICE);
			// add the associated device
			routerDevice.addAssociatedDevice(device);

			// There is one logical router per manager and VRF name; for manager "sw1" and VRF
			// "blue" it is named "sw1-blue".
			LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, managerId,
					routingInstanceName);
			router.setRouterDevice(Reference.createCanonicalRef(routerDevice));
			router.setObjectSubTypesEnum(new ObjectType[] { ObjectType.PHYSICAL_ROUTER });
			router.setName(managerId + "-" + routingInstanceName);
			// Links are set both ways: router to device just above, device to router here.
			routerDevice.addLogicalRouter(Reference.createCanonicalRef(router));
			updateManagerRef(router, coreObj, customerId);
			updateManagerRef(routerDevice, coreObj, customerId);
            Map<ModelKey, Route> allRoutes = new HashMap<>();
            // Each route gets the switch device, a guid derived from the logical router's guid and
            // the route, and a model key for that guid.
            for (Route route : routes) {
                route.setDevice(device);
                String routeGuid = RouterGuidUtils.getRouteGuid(router.getObjectGuid(), route);
                route.setObjectGuid(routeGuid);
                route.setModelKey(sessionUtils.getOrCreateModelKey(customerId, routeGuid, ObjectType.ROUTE));
                // Duplicate keys are only logged; the later route overwrites the earlier one in
                // the map, so one route per key reaches updateRoutes.
                if (allRoutes.containsKey(route.getModelKey())) {
                    Route route2 = allRoutes.get(route.getModelKey());
                    logger.error("FOUND DUPLICATE ROUTES WITH SAME NETWORK AND NEXTHOP,  ROUTER = {} ROUTE1 = [{}] , ROUTE2 = [{}]", router.getObjectGuid(), route, route2);
                }
                allRoutes.put(route.getModelKey(), route);
            }
            util.updateRoutes(router, allRoutes, sdms, false);
			// The router and router device are stored before the switch device is read and updated
			// to point at the router device.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, DebugContext.create(getClass().getSimpleName()));
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, DebugContext.create(getClass().getSimpleName()));
			CiscoL3SwitchDevice device1 = (CiscoL3SwitchDevice) session.get(device.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
					.get();

			// If the switch device has not been stored yet, the back-reference is skipped and only
			// logged; the router objects are already stored.
			if (null != device1) {
				device1.setRouterDevice(Reference.createCanonicalRef(routerDevice));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device1, DebugContext.create(getClass().getSimpleName()));
			} else {
				logger.info("CiscoL3SwitchDevice does not exist for manager {}", managerId);
			}

		} catch (Exception e) {
			// Runtime exceptions propagate as they are; only checked exceptions are wrapped with
			// the vendor type in the message.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
					vendorObject.getEntityType(), SwitchPort.ENTITY_TYPE);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}

	}

	/**
	 * Subclasses parse the raw VRF text and append one Route per entry to the supplied list; an
	 * empty list makes map() store nothing.
	 */
	protected abstract void processContent(String content, List<Route> routes);

}

/*
 * Maps the management routing instance of a switch onto a router device and a logical router. Only
 * an entity whose id is "management" (in any case) and whose content is not empty is mapped; all
 * others return at once. Both routers are fetched or created by manager id, linked to each other
 * and to a reference to the N5K device, given manager references and stored. The canonical
 * CiscoL3SwitchDevice is then loaded and pointed at the router device when it exists.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class RoutingVrfMapperText extends CiscoN5KEntityMapper<N5KEntity> {


	private final List<SelfDescribingMessageDO> sdms;

	public RoutingVrfMapperText(final N5KEntity coreObj, 
			final ISession session, 
			final int customerId,
			final ListeningExecutorService executor, 
			final List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor);
		this.sdms = sdms;
	}

	/**
	 * map the info into router device
	 */
	@Override
	public void map() {
		final com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = coreObj.getVendorObject();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(), coreObj.getEntityType(),
				coreObj.getDataObject().getVendorId(),
				vendorObject.getEntityType());

		// The helper is created outside the try block and is used only for the get-or-create
		// calls.
		final RouterMapperUtil util = new RouterMapperUtil(customerId, session);
		try {
			final String content =  vendorObject.getEntityData();
			final String managerId = vendorObject.getManagerId();
			final String routingInstanceName = vendorObject.getEntityId();
			// The entity id doubles as the routing instance name, and only the management instance
			// is mapped.
			if (!routingInstanceName.equalsIgnoreCase("management")) return;

			// Empty content returns before any object is created or stored.
			if(isEmpty(content,vendorObject.getEntityType(), vendorObject.getEntityId())) {
				return;
			}

			final String deviceGuid = CommonUtils.getObjectGuid(managerId, managerId);
			final Reference device  = sessionUtils.createRef(customerId, 
					deviceGuid, ObjectType.CISCO_N5K_DEVICE);
			
			// The manager id is passed for three identifying arguments, so one router device
			// exists per manager.
			RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId, 
					managerId, managerId, managerId, ObjectType.PHYSICAL_ROUTER_DEVICE);
			
			routerDevice.addAssociatedDevice(device);
			
			final LogicalRouter router = util.getOrCreateLogicalRouter(customerId,
					managerId, 
					managerId, 
					routingInstanceName
					);
			router.setRouterDevice(Reference.createCanonicalRef(routerDevice));
			router.setObjectSubTypesEnum(new  ObjectType[] {ObjectType.PHYSICAL_ROUTER});
			// For example, manager id "n5k-a" with instance "management" gives the name
			// "n5k-a-management".
			router.setName(managerId + "-" + routingInstanceName);
			router.setVendorId(routingInstanceName);
			routerDevice.addLogicalRouter(Reference.createCanonicalRef(router));
			
			updateManagerRef(router, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
			updateManagerRef(routerDevice,vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
			
			
			// Both routers are stored under _canonical, the logical router first and then the
			// router device that references it.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, 
					DebugContext.create(this.getClass().getSimpleName()));
			
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, 
					DebugContext.create(this.getClass().getSimpleName()));
			
			// The device is read back through its reference's model key; when it is missing, only
			// an info line is logged.
			CiscoL3SwitchDevice device1 = (CiscoL3SwitchDevice)session.get(device.getModelKey(), 
										BaseCoreEntity.PropertyName._canonical.name()).get();
			//set routerdevice ref to device
			if(device1 != null) { 
				device1.setRouterDevice(Reference.createCanonicalRef(routerDevice));
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
						device1, DebugContext.create(this.getClass().getSimpleName()));
			} else logger.info("CiscoL3SwitchDevice does not exist for manager {}",managerId);

		} catch (Exception e) {
			// The error message names the vendor entity type and the LogicalRouter entity type.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format(
					"Error in mapping vendor type [%s] canonical type [%s]",
					vendorObject.getEntityType(), LogicalRouter.ENTITY_TYPE);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}

	}


}

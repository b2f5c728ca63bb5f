/*
 * Maps one distributed-router vendor record onto stored model objects. The constructor copies the
 * vendor entity id onto the edge device. map() then fills the edge device, gets or creates the
 * router device and its one logical router, links both to the NSX manager, and builds router
 * interfaces from the vendor interface list. It hands features, routes and servers to
 * RouterMapperUtil, and the messages those steps produce go into the caller's shared sdms list.
 * The logical router is stored before the router device gets its interface references, and any
 * failure in map() is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.DistributedRouterEntity;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.v4_0.Appliance;
import com.pelvanix.model.vmware.nsx.v4_0.Appliances;
import com.pelvanix.model.vmware.nsx.v4_0.DistributedRouterEdge;
import com.pelvanix.model.vmware.nsx.v4_0.DistributedRouterEdgeEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.Interface;
import com.pelvanix.model.vmware.nsx.v4_0.Interfaces;
import com.pelvanix.model.vmware.nsx.v4_0.SecondaryAddresses;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper maps DistributedRouterEntity to EdgeDevice and LogicalRouter
 * 
 */
public class DistributedRouterEntityMapper extends AbstractModelObjectMapper<DistributedRouterEntity> {

	/**
	 * The logger name is a fixed prefix plus the runtime simple class name, so a subclass logs
	 * under its own name.
	 */
	public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.vmware.nsx.mapper." + getClass().getSimpleName());
	/**
	 * Model string written onto every edge device this mapper fills.
	 */
	private final static String NSX_DLR = "NSX_DLR";
	/**
	 * Owned by the caller and appended to by map() and the util calls it passes it to, so it must
	 * be a mutable list.
	 */
	private final List<SelfDescribingMessageDO> sdms;
	private final IEntityAssociationService iIdEntityAssociateService;
	private final RouterMapperUtil util;

	public DistributedRouterEntityMapper(DistributedRouterEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
			List<SelfDescribingMessageDO> sdms, IEntityAssociationService iIdEntityAssociateService) {
		super(coreObj, session, customerId, executor);
		// Casting to EdgeDevice and DistributedRouterEdgeEntity means a core object carrying other
		// types fails here with ClassCastException.
		EdgeDevice dataObj = (EdgeDevice) coreObj.getDataObject();
		dataObj.setVendorId(((DistributedRouterEdgeEntity) coreObj.getVendorObject()).getEntityId());
		this.sdms = sdms;
		this.iIdEntityAssociateService = iIdEntityAssociateService;
		this.util = new RouterMapperUtil(customerId, session);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
		DistributedRouterEdgeEntity vendorObj = (DistributedRouterEdgeEntity) coreObj.getVendorObject();
		DistributedRouterEdge distributedRouterEdge = vendorObj.getEntity();
		String name = distributedRouterEdge.getName();
		// A null success flag counts as success. Edge state, version and the active HA index are
		// skipped only when the flag is explicitly false.
		boolean edgeSummaryValid = vendorObj.getEntity().isEdgeSummaryApiSuccess() == null ?
				true : vendorObj.getEntity().isEdgeSummaryApiSuccess();
		EdgeDevice dataObj = (EdgeDevice) coreObj.getDataObject();
		dataObj.setName(name);
		dataObj.setAssetIdentifier(name);
		dataObj.setVendorType(VendorType.vmware);
		dataObj.setModel(NSX_DLR);
		dataObj.setStatus(vendorObj.getEntity().getStatus());
		// A null split-brain flag is stored as FALSE rather than left unset.
		dataObj.setEdgeSplitBrain(vendorObj.getEntity().isSplitBrain() == null ? Boolean.FALSE : vendorObj.getEntity().isSplitBrain());
		if (edgeSummaryValid) {
			dataObj.setEdgeState(vendorObj.getEntity().getEdgeStatus());
			if (vendorObj.getEntity().getEdgeVmVersion() != null) {
				dataObj.setVersion(vendorObj.getEntity().getEdgeVmVersion());
			}
		}
		try {
			Reference edgeDevice = sessionUtils.createRef(customerId, coreObj.getObjectGuid(), ObjectType.EDGE_DEVICE);

			// The hostname taken from the manager id is the key shared by the router device,
			// logical router and manager lookups below.
			String managerId = CommonUtils.extractHostname(vendorObj.getManagerId());
			RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId, managerId, name, vendorObj.getEntityId(), ObjectType.DISTRIBUTED_ROUTER_DEVICE);
			// Clearing the interface set here and refilling it from the newly mapped nics after
			// the router is stored drops interfaces the vendor no longer reports.
			routerDevice.setRouterInterfaces(Sets.newHashSet());
			Reference routerDeviceRef = Reference.createCanonicalRef(routerDevice);

			// Set relationship.
			routerDevice.addAssociatedDevice(edgeDevice);

			// A missing universal flag counts as false, giving SINGLE_MANAGER scope.
			final boolean isUniversal = distributedRouterEdge.isIsUniversal() != null ? distributedRouterEdge.isIsUniversal() : false;
			ScopeType scopeType = ScopeType.SINGLE_MANAGER;
			if (isUniversal) {
				scopeType = ScopeType.MULTI_MANAGER;
			}
			routerDevice.setScopeType(scopeType);

			// The logical router is keyed by manager, entity id and the fixed name "default", so
			// each distributed router edge yields exactly one logical router.
			LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, vendorObj.getEntityId(), "default");
			Reference routerRef = Reference.createCanonicalRef(router);
			router.setRouterDevice(routerDeviceRef);
			router.setObjectSubTypesEnum(new ObjectType[] { ObjectType.VMW_DISTRIBUTED_ROUTER });
			router.setName(name);
			// The assist id is kept as a decimal string for the vendor id, and its converted form
			// keys the router-to-manager association.
			String edgeAssistId = Integer.toString(distributedRouterEdge.getEdgeAssistId());
			router.setVendorId(edgeAssistId);

			// Create Edge/Router to NsxManager Mapping Relationship
			Reference managerRef = getManagerReference(managerId, customerId, ObjectType.NSX_MANAGER);
			iIdEntityAssociateService.add(customerId, routerRef.getModelKey(), managerRef, managerId,
					VMwareModelUtils.getDecimalEdgeAssistId(edgeAssistId));

			routerDevice.addLogicalRouter(routerRef);
			// Set the relationship for deviceRouter
			dataObj.setRouterDevice(routerDeviceRef);
			router.setManager(managerRef);
			routerDevice.setManager(managerRef);
			// Adding Edge and Router references to the NSX Manager.
			util.addEdgeDeviceAndRouterRefInNSXManager(customerId, managerId, edgeDevice, isUniversal, routerRef);

			// Interfaces are mapped first because features, interface updates and routes all
			// consume this list.
			List<RouterInterface> nics = mapNetworkInterfaces(routerRef, routerDeviceRef, router.getObjectGuid(), name, dataObj);

			Features features = vendorObj.getEntity().getFeatures();
			//Map Interface Features for that Edge device.
			util.mapFeatures(vendorObj.getEntityId(), dataObj, edgeDevice, managerId, routerDevice, nics, features);
			
			util.updateRouterInterfaces(router, nics, customerId, sdms);
			// Route mapping may yield one message, which is appended only when present.
			Optional<SelfDescribingMessageDO> outSdm = util.mapRoutes(nics, router, true, edgeDevice);
			if (outSdm.isPresent()) {
				sdms.add(outSdm.get());
			}
			Appliances appliances = vendorObj.getEntity().getAppliances();
			// Yields -1 when the edge summary is invalid or no active HA index was reported. For
			// example, a summary flagged false with index "1" still gives -1.
			int activeVseIndex = edgeSummaryValid &&
					vendorObj.getEntity().getActiveVseHaIndex() != null ?
					CommonUtils.toInt(vendorObj.getEntity().getActiveVseHaIndex()) : -1;
			//Create a HashMap of HaIndex to VmIds
			Map<Integer, String> haIndexToVms = (appliances == null || appliances.getAppliance() == null) ? Maps.<Integer, String>newHashMap() :
					appliances.getAppliance().stream().filter(appliance -> appliance != null)
					.collect(Collectors.toMap(Appliance::getHighAvailabilityIndex, Appliance::getVmId));
			// haIndexToVms skips null appliances. Collectors.toMap throws on two appliances with
			// the same HA index, and that exception reaches the outer catch.
			util.mapServers(customerId, haIndexToVms, vendorObj, routerRef, activeVseIndex, edgeDevice, dataObj, sdms);
			// Router is persisted before the interface references are added to the router device,
			// which is persisted next.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, DebugContext.create(getClass().getSimpleName()));
			for (RouterInterface ri : nics) {
				routerDevice.addRouterInterface(Reference.createCanonicalRef(ri));
			}
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, DebugContext.create(getClass().getSimpleName()));

			util.updateEdgeToRouterIdMapping(routerDevice, edgeDevice, dataObj, managerId, managerRef, iIdEntityAssociateService);
		} catch (Exception ex) {
			// Earlier stores and associations are not undone. The exception is logged with the
			// entity id and rethrown unchecked, so the caller sees the failure.
			logger.error("Failed to map edge data.." + vendorObj.getEntityId(), ex);
			throw Throwables.propagate(ex);
		}
	}

	/** Map the information of network interfaces */
	private List<RouterInterface> mapNetworkInterfaces(Reference routerRef, Reference routerDeviceRef, String routerGuid, String name, EdgeDevice dataObj)
			throws Exception {

		// One RouterInterface is produced per usable vendor interface. The result is empty when
		// the vendor reports no interface list.
		List<RouterInterface> nics = new ArrayList<>();

		DistributedRouterEdge routerVendor = ((DistributedRouterEdgeEntity) coreObj.getVendorObject()).getEntity();
		Interfaces ifs = routerVendor.getInterfaces();
		if (ifs == null || ifs.getInf() == null) {
			return nics;
		}

		// Create or update the network interfaces
		for (Interface vnic : ifs.getInf()) {
			// Create or update the network interface
			String label = vnic.getLabel();
			// Interface name falls back to the label when the vendor gives no name.
			String nicName = vnic.getName();
			if (nicName == null) {
				nicName = label;
			}
			logger.debug("Distributed Router {} Adding Interface {}", routerGuid, label);
			// Disconnected interfaces whose label is missing or contains "null" get no interface
			// object at all.
			if (!vnic.isIsConnected() && (label == null || label.contains("null"))) {
				logger.info("Encountered VMware bug where vnic is not connected and label is null for VNIC : {}", nicName);
				continue;
			}
			// The GUID is derived from router GUID and label, so the same label reuses the same
			// stored interface on later runs.
			String interfaceGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(routerGuid, label);

			getOrCreateDRI(interfaceGuid);
			RouterInterface nic = getOrCreateDRI(interfaceGuid);

			nic.setObjectSubTypesEnum(new ObjectType[] { ObjectType.VMW_DISTRIBUTED_ROUTER_INTERFACE });
			nic.setNicId(nicName);
			nic.setName(ProgramFunctions.getServerNetworkInterfaceName(name, nicName));
			nic.setUplink("uplink".equalsIgnoreCase(vnic.getType()));
			nic.setVendorId(ProgramFunctions.parseVendorIdFromInterfaceName(label));
			// The index is narrowed to a byte, so values above 127 wrap. For example, index 200
			// becomes -56.
			nic.setIfIndex((byte) vnic.getIndex().intValue());
			nic.setRouter(routerRef);
			nic.setRouterDevice(routerDeviceRef);
			nic.setManager(dataObj.getManager());
			// Compute administrative and operational status
			// Routing Interface State.
			boolean isConnected = CommonUtils.toBoolean(vnic.isIsConnected());
			// Disconnected with a connected-to id, or connected without one, gives DOWN/DOWN.
			// Disconnected with no target gives NOT_CONFIGURED/NOT_PRESENT, and connected with a
			// target gives UP/UP.
			if ((!isConnected && NullOrEmpty.isFalse(vnic.getConnectedToId()))
					|| (isConnected && NullOrEmpty.isTrue(vnic.getConnectedToId()))) {
				nic.setAdministrativeStatus(AdministrativeStatus.DOWN);
				nic.setOperationalStatus(OperationalStatus.DOWN);
			} else if (!isConnected) {
				nic.setAdministrativeStatus(AdministrativeStatus.NOT_CONFIGURED);
				nic.setOperationalStatus(OperationalStatus.NOT_PRESENT);
			} else {
				nic.setAdministrativeStatus(AdministrativeStatus.UP);
				nic.setOperationalStatus(OperationalStatus.UP);
			}
			nic.setConnected(isConnected);
			nic.setMtu(vnic.getMtu().shortValue());
			nic.setInterfaceName(nicName);
			Interface.AddressGroups addressGroups = vnic.getAddressGroups();
			Set<IpAddress> ipV4Addresses = Sets.newHashSet();
			if (addressGroups != null && addressGroups.getAddressGroup() != null) {
				for (Interface.AddressGroups.AddressGroup ag : addressGroups.getAddressGroup()) {
					if (ag == null) {
						continue;
					}
					String primaryIp = ag.getPrimaryAddress();
					if (NullOrEmpty.isFalse(primaryIp) && IpAddressUtils.isIPv4Address(primaryIp)) {
						ipV4Addresses.add(IpAddress.create(primaryIp, ag.getSubnetPrefixLength().byteValue(), IPAddressType.ENDPOINT));
					}
					SecondaryAddresses secondaryIps = ag.getSecondaryAddresses();
					if (secondaryIps != null && NullOrEmpty.isFalse(secondaryIps.getIpAddress())) {
						for (String secondaryIp : secondaryIps.getIpAddress()) {
							if (NullOrEmpty.isFalse(secondaryIp) && IpAddressUtils.isIPv4Address(secondaryIp)) {
								ipV4Addresses.add(IpAddress.create(secondaryIp, ag.getSubnetPrefixLength().byteValue(), IPAddressType.ENDPOINT));
							}
						}
					}
				}
			}
			nic.setIpAddresses(ipV4Addresses);
			nic.setConnectedToName(vnic.getConnectedToId());
			nics.add(nic);
		}
		return nics;
	}

	/**
	 * Looks up or creates the canonical router interface for the GUID. Any checked failure is
	 * logged and rethrown unchecked, aborting the whole mapping.
	 */
	private RouterInterface getOrCreateDRI(final String interfaceGuid) {
		try {
			return (RouterInterface) sessionUtils.getOrCreateObject(customerId, interfaceGuid, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name());
		} catch (Exception ex) {
			logger.error("Failed to retrieve router interface " + interfaceGuid, ex);
			throw Throwables.propagate(ex);
		}
	}
}

/*
 * Converts one stored cloud network record into a canonical CloudNetwork and its routing entities:
 * a logical router used as the VRF, plus its route tables, routes and subnets, all returned from
 * transform in one list. The record's byte data is first decoded into a CloudNetworkExtended
 * proto. transform fills the customerId, vendorType and managerRef fields before calling any
 * helper, and mapCloudNetwork, createVrf and the methods below them read those fields instead of
 * taking parameters. mapCloudNetwork also appends a network create/change SDM to the caller's list
 * and writes a placeholder CloudHost straight to the config store. A failure in the host step, the
 * VRF step or any single subnet, route table or route is logged and skipped, while other failures
 * in transform are rethrown unchecked.
 */
package com.pelvanix.programs.store.cloud;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cloud.CloudNetworkExtended;
import com.pelvanix.model.cloud.CloudRouteExtended;
import com.pelvanix.model.cloud.CloudRouteTableExtended;
import com.pelvanix.model.cloud.CloudSubnetExtended;
import com.pelvanix.model.cloud.core.CloudHost;
import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.cloud.core.CloudRoute;
import com.pelvanix.model.cloud.core.CloudRouteTable;
import com.pelvanix.model.cloud.core.CloudSubnet;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostMaintenanceMode;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Store config processor for the Cloud Network. This parses the
 * properties of the network from the CloudNetworkExtended proto object, and
 * converts these to CloudNetwork entity (canonical).
 */
public class CloudNetworkStoreConfigProgram extends BaseCloudStoreConfigProgram {

	/**
	 * Overwritten at the start of every transform call, and used by all the helpers for every
	 * reference and object lookup.
	 */
	private int customerId;
	/**
	 * Taken from the vendor object; every GUID, vendor object type and entity name lookup in the
	 * helpers is keyed by it.
	 */
	private String vendorType;
	/**
	 * Resolved once per transform and set as manager on the network, the VRF, its subnets, route
	 * tables and routes, and on a newly created host only.
	 */
	private Reference managerRef;

	@Override
	protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

		// Must be assigned before any helper runs, because the helpers read the field rather than
		// a parameter.
		this.customerId = customerId;
		logger.info("Invoked transform for CloudNetworkStoreConfigProgram");

		// Populating the base canonical (generic) entity attributes
		// with attributes from the Cloud Config NG entity.
		BaseEntity cloudNetworkVendorObj= newObj.getVendorObject();
		// Assigned before the try so the GUID and object type lookups below, and all the helpers,
		// see this record's vendor.
		vendorType = cloudNetworkVendorObj.getVendorType();
		try {

			// The network GUID comes from the vendor entity id, while later refs to the network
			// use cloudNetwork.getObjectGuid().
			String networkGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK, cloudNetworkVendorObj.getEntityId());
			List<IEntity> entities = Lists.newArrayList();
			
			// Convert the byte string model from the Config store to the corresponding
			// proto entity.
			CloudNetworkExtended cloudNetworkExtended = getCloudUtils().getCloudNetwork(cloudNetworkVendorObj.getEntityData());
		
			// Get or create the Canonical Cloud Network entity to store the info
			// from the proto object.
			CloudNetwork cloudNetwork = (CloudNetwork) sessionUtils.getOrCreateObject(customerId, networkGuid, getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType), CANONICAL);
			
			// set manager and store the other properties extracted from the proto of this network
			managerRef = getManagerRef(newObj, customerId);
			// managerRef must be set before mapCloudNetwork and createVrf run, since both the
			// new-host path and the VRF entities read the field.
			cloudNetwork.setManager(managerRef);
			// Mapping runs before createVrf because createVrf reads the vendor id and name that
			// mapCloudNetwork sets on the network.
			mapCloudNetwork(cloudNetwork, cloudNetworkExtended, sdms);
			// The network is always the first element; the VRF-related entities follow in the
			// iteration order of a hash set.
			entities.add(cloudNetwork);

			// Now create the VRF entity related to this network
			entities.addAll(createVrf(cloudNetwork, cloudNetworkExtended));
			
			// Even if createVrf failed partway, any route tables, routes or subnets it had already
			// built are still in this list.
			return entities;

		} catch (Exception e) {
			CommonUtils.logException(logger, e, "Error transforming cloud network");
			// Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
			// RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Copies the proto's scalar fields, peers, tags and address spaces onto the canonical network,
	 * sets the flow context reference, appends the SDM, and then creates or updates the network's
	 * host.
	 */
	private void mapCloudNetwork(CloudNetwork cloudNetwork, CloudNetworkExtended cloudNetworkExtended, List<SelfDescribingMessageDO> sdms) {
		
		// setters for properties for canonical Cloud Network based on the value in the proto object
		logger.info("Storing info for cloud network {}", cloudNetworkExtended.getId());
		cloudNetwork.setVendorId(cloudNetworkExtended.getId());
		// Regions are copied into a set, so a region listed twice in the proto is stored once.
		cloudNetwork.setRegions(Sets.newHashSet(cloudNetworkExtended.getRegionsList()));
		cloudNetwork.setName(cloudNetworkExtended.getName());
		Set<Reference> peerCloudNetworks = new HashSet<>();
		// Each peer id is turned into a reference of the same vendor network type; no peer entity
		// is added to the returned list.
		for(String peerCloudNetwork : cloudNetworkExtended.getPeerNetworksList()){
			String peerCloudNetworkGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK, peerCloudNetwork);
			ObjectType cloudNetworkVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType);
			Reference peerCloudNetworkRef = sessionUtils.createRef(customerId, peerCloudNetworkGuid, cloudNetworkVendorOT);
			peerCloudNetworks.add(peerCloudNetworkRef);
		}

		cloudNetwork.setTags(convertToGenericTags(getCloudUtils().getMapfromProtoEntries(cloudNetworkExtended.getTagsList())));
		// A network with no peers gets an empty set, not null.
		cloudNetwork.setPeerCloudNetworks(peerCloudNetworks);
		cloudNetwork.setProvisionedState(cloudNetworkExtended.getState());
		
		// adding all the address spaces from the proto extraction
		cloudNetworkExtended.getAddressSpacesList().forEach(address -> cloudNetwork.addAddressSpace(IpAddress.createFromCidr(address)));

		// Only a reference is built here; the flow context GUID is derived from the network's
		// vendor id, not from its object GUID.
		ObjectType cloudFlowContextVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_FLOW_CONTEXT, vendorType);
		String cloudFlowContextGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_FLOW_CONTEXT, cloudNetwork.getVendorId());
		Reference cloudFlowContextRef = sessionUtils.createRef(customerId, cloudFlowContextGuid, cloudFlowContextVendorOT);
		cloudNetwork.setFlowContext(cloudFlowContextRef); // storing the ref of the flow context

		// generate a cloud network create/change SDM
		ObjectType cloudNetworkVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType);
		Reference cloudNetworkRef = sessionUtils.createRef(customerId, cloudNetwork.getObjectGuid(), cloudNetworkVendorOT);
		// The SDM is appended on every call, whether or not the address spaces changed.
		addSdmIfAddressSpaceChange(cloudNetworkRef, sdms);

		// Create a dummy host for this network if it does not already exist
		logger.info("Creating a dummy host for the cloud network if it does not exist {}", cloudNetwork.getVendorId());
		// A host failure is logged and swallowed, so the network is still returned; its host
		// reference is then not updated, because setHost is never reached.
		try{
			createOrUpdateCloudNetworkHost(cloudNetwork, cloudNetworkExtended.getVirtualMachinesList());
		} catch (Exception e){
			logger.error("Could not create dummy host for cloud network {}", cloudNetwork.getVendorId(), e);
		}
	}

	// Add a create/change SDM for the cloud network
	private void addSdmIfAddressSpaceChange(Reference cloudNetworkRef, List<SelfDescribingMessageDO> sdms) {
		// The SDM records this class's name as its source and the session's start time.
		sdms.add(getCloudUtils().getCloudNetworkCreateChangeSDM(cloudNetworkRef, customerId,
				CloudNetworkStoreConfigProgram.class.getName(), session.getSessionInitTime()));
	}

	// Create or update the canonical Cloud Host object for the cloud network,
	// attach its VMs and store it; the network gets a reference to the host.
	private void createOrUpdateCloudNetworkHost(CloudNetwork cloudNetwork, List<String> associatedVMs) {
		try {
			ObjectType cloudHostVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_HOST, vendorType);
			// The host GUID is derived from the network's object GUID, so each network maps to
			// exactly one host, and later runs find the same host again.
			String hostGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_HOST, cloudNetwork.getObjectGuid());
			String cloudHostType = getCloudUtils().getCloudEntityType(vendorType, ObjectType.CLOUD_HOST);
			Class cloudHostClass = getCloudUtils().getCloudEntityClass(vendorType, ObjectType.CLOUD_HOST);
			// Looks up the existing canonical host as of currentTime; the result decides whether
			// to create a new host or update the existing one.
			Optional<CloudHost> genericHost = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, hostGuid, cloudHostType,
					cloudHostClass, currentTime);
			CloudHost host;
			// Only a new host gets these placeholder values; an existing host keeps all of its
			// fields except the VM set.
			if (!genericHost.isPresent()) {
				// create and store the canonical Cloud Host
				host = new CloudHost();
				long id = configStore.getOrCreateObjectId(customerId, hostGuid).get();
				ModelKey hostKey = ModelKey.create(customerId, cloudHostVendorOT, id);
				host.setModelKey(hostKey);
				ServerRuntime srt = new ServerRuntime();
				// For example, a network named "prod" gets a host named "prod-" followed by the
				// vendor's host entity name.
				host.setName(cloudNetwork.getName() + "-" + getCloudUtils().getCloudEntityName(vendorType, ObjectType.CLOUD_HOST));
				host.setObjectGuid(hostGuid);
				host.setMemoryMB(-1);
				host.setConnectionState(HostConnectionState.OTHER);
				host.setMaintenanceMode(HostMaintenanceMode.NOTINMAINTENANCEMODE);
				// The vendor is set to azure whatever vendorType this record has.
				host.setVendor(VendorType.azure.getVendorName());
				srt.setPowerState("POWEREDON");
				host.setRuntime(srt);
				host.setManager(managerRef);
			}else{
				host = genericHost.get();
			}

			// Replaces the VM references on both new and existing hosts, so a VM missing from the
			// proto is dropped from the host.
			host.setVirtualMachines(convertToVMRefs(associatedVMs));
			// Now we can store the canonical model changes to the canonical DB
			logger.info("Storing canonical Azure Host object {}", hostGuid);
			// Unlike the other entities, the host is written directly to the config store with the
			// change event queue instead of being returned in the entity list.
			ConfigStoreUtils.store(customerId, configStore, host, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
			// Now add the reference to the Host for the cloud network object
			Reference hostRef = ProgramUtils.createCanonicalRef(configStore, customerId, hostGuid, cloudHostType);
			cloudNetwork.setHost(hostRef);
		} catch (Exception e){
			// Runtime exceptions pass through unchanged; checked ones are wrapped with the
			// network's vendor id in the message.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException("Error in creating/updating canonical object of host " + cloudNetwork.getVendorId(), e);
		}

	}

	/**
	 * Each VM id becomes a reference built from a model key obtained by getOrCreateModelKey.
	 * Duplicate ids collapse into one reference, and an empty list gives an empty set.
	 */
	private Set<Reference> convertToVMRefs(List<String> associatedVMs) {
		ObjectType cloudVMVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_VIRTUAL_MACHINE, vendorType);
		return associatedVMs.stream().map(vmId -> {
			String vmGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_VIRTUAL_MACHINE, vmId);
			ModelKey vmMk = sessionUtils.getOrCreateModelKey(customerId, vmGuid, cloudVMVendorOT);
			return Reference.createRef(vmMk, null);
		}).collect(Collectors.toSet());
	}

	// Creating canonical VRF entity, route table, routes and subnets from the cloud network.
	private Set<IEntity> createVrf(CloudNetwork cloudNetwork, CloudNetworkExtended cloudNetworkExtended) {
		
		// Shared by the route table and subnet steps, so anything they add before a later failure
		// is still returned.
		Set<IEntity> entities = Sets.newHashSet();
		String cloudNetworkId = cloudNetwork.getVendorId();
		String cloudNetworkGuid = cloudNetwork.getObjectGuid();
		ObjectType cloudNetworkVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType);
		Reference cloudNetworkRef = sessionUtils.createRef(customerId, cloudNetworkGuid, cloudNetworkVendorOT);

		try{
			// creating canonical VRF first
			String cloudLogicalRouterGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_VRF, cloudNetworkId);
			// The GUID is built with the CLOUD_VRF type from the network's vendor id, but the
			// reference and object use LOGICAL_ROUTER.
			Reference vrfRef = sessionUtils.createRef(customerId, cloudLogicalRouterGuid, ObjectType.LOGICAL_ROUTER);
			LogicalRouter vrf = (LogicalRouter) sessionUtils.getOrCreateObject(customerId, cloudLogicalRouterGuid, ObjectType.LOGICAL_ROUTER, CANONICAL);

			// retrieve the routing tables, routes and subnets for this network and attach these to the VRF
			entities.addAll(getRouteTable(vrf, cloudNetworkRef, cloudNetworkExtended));
			// Subnets are built after route tables, and getRouteTable has already set the VRF's
			// route table references.
			entities.addAll(getSubnets(cloudNetworkRef, cloudNetworkExtended.getSubnetsList()));

			vrf.setManager(managerRef);
			vrf.setVendorId(cloudLogicalRouterGuid);
			ObjectType cloudVrfVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_VRF, vendorType);
			// The vendor-specific VRF type is recorded as the only subtype of the generic logical
			// router.
			vrf.setObjectSubTypesEnum(new ObjectType[]{cloudVrfVendorOT});
			vrf.setName(getCloudUtils().getVRFName(cloudNetwork.getName()));
			vrf.setAssetIdentifier(cloudNetworkId);
			entities.add(vrf);

			// Set last, so if any earlier step in this block throws, the network gets no VRF
			// reference while the partial entities are still returned.
			cloudNetwork.setVrf(vrfRef);
		}catch (Exception e){
			logger.warn("Error creating VRF for cloud network {}", cloudNetworkGuid, e);
		}
		return entities;
	}

	/**
	 * Each subnet is handled on its own: one that throws is logged and left out, and the rest are
	 * still built.
	 */
	private Set<IEntity> getSubnets(Reference cloudNetworkRef, List<CloudSubnetExtended> subnets) {
		Set<IEntity> entities = Sets.newHashSet();
		for(CloudSubnetExtended subnetExtended : subnets){
			String cloudSubnetId = subnetExtended.getId();
			String subnetGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SUBNET, cloudSubnetId);
			try{
				ObjectType cloudRouteTableVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_ROUTE_TABLE, vendorType);
				// The route table reference is built from the subnet's own route table id, whether
				// or not that table appears in this network's route table list.
				String routeTableGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_ROUTE_TABLE, subnetExtended.getRouteTableId());

				ObjectType cloudSubnetVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SUBNET, vendorType);
				CloudSubnet cloudSubnet = (CloudSubnet) sessionUtils.getOrCreateObject(customerId, subnetGuid, cloudSubnetVendorOT, CANONICAL);

				cloudSubnet.setCloudNetwork(cloudNetworkRef);
				cloudSubnet.setRouteTable(sessionUtils.createRef(customerId, routeTableGuid, cloudRouteTableVendorOT));
				cloudSubnet.setManager(managerRef);
				cloudSubnet.setVendorId(cloudSubnetId);

				// The subnet's CIDR string is parsed into an IpAddress, while routes further down
				// store their CIDR as a raw string.
				cloudSubnet.setCidr(IpAddress.createFromCidr(subnetExtended.getIpCidrRange()));
				cloudSubnet.setRegion(subnetExtended.getRegion());
				cloudSubnet.setName(subnetExtended.getName());
				cloudSubnet.setProvisionedState(subnetExtended.getState());
				entities.add(cloudSubnet);
			}catch (Exception e){
				logger.warn("Error in creating CloudSubnet object {}", subnetGuid, e);
			}
		}
		return entities;
	}

	/**
	 * Builds each route table with its routes and collects references to the tables that succeed,
	 * then attaches those references to the VRF.
	 */
	private Set<IEntity> getRouteTable(LogicalRouter vrf, Reference cloudNetworkRef, CloudNetworkExtended cloudNetworkExtended) {

		Set<IEntity> entities = Sets.newHashSet();
		Set<Reference> cloudRouteTableRefs = new HashSet<>();
		for(CloudRouteTableExtended routeTableExtended : cloudNetworkExtended.getRouteTablesList()){
			String routeTableGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_ROUTE_TABLE, routeTableExtended.getId());

			// vendor object type of the route table
			ObjectType cloudRouteTableVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_ROUTE_TABLE, vendorType);
			try {
				Reference cloudRouteTableRef = sessionUtils.createRef(customerId, routeTableGuid, cloudRouteTableVendorOT);
				CloudRouteTable routeTable = (CloudRouteTable) sessionUtils.getOrCreateObject(customerId, routeTableGuid, cloudRouteTableVendorOT, CANONICAL);

				routeTable.setRegion(routeTableExtended.getRegion());
				routeTable.setManager(managerRef);
				routeTable.setVendorId(routeTableExtended.getId());
				routeTable.setProvisionedState(routeTableExtended.getState());
				routeTable.setCloudNetwork(cloudNetworkRef);

				routeTable.setTags(convertToGenericTags(getCloudUtils().getMapfromProtoEntries(routeTableExtended.getTagsList())));
				routeTable.setName(routeTableExtended.getName());
				entities.add(routeTable);

				// Now creating the routes for the route table
				entities.addAll(getRoutes(routeTable, routeTableExtended, cloudRouteTableRef));

				// Added only after the table and its routes were built, so a table that throws
				// above is left out of the VRF's route tables.
				cloudRouteTableRefs.add(cloudRouteTableRef);
			}catch (Exception e){
				logger.warn("Error in creating CloudRouteTable object {}", routeTableGuid, e);
			}

		}
		// Replaces the VRF's route tables with this set, which is empty when the network has no
		// route tables or all of them failed.
		vrf.setRouteTables(cloudRouteTableRefs);
		return entities;
	}

	/**
	 * Builds a canonical route for each proto route, collects the route references, and sets them
	 * on the route table.
	 */
	private Set<IEntity> getRoutes(CloudRouteTable routeTable,
															CloudRouteTableExtended routeTableExtended, Reference cloudRouteTableRef) {
		Set<IEntity> entities = Sets.newHashSet();
		Set<Reference> routeRefs = new HashSet<>();
		for(CloudRouteExtended route : routeTableExtended.getRoutesList()){
			String routeGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_ROUTE, route.getId());
			try {
				ObjectType cloudRouteVendorOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_ROUTE, vendorType);
				CloudRoute cloudRoute = (CloudRoute) sessionUtils.getOrCreateObject(customerId, routeGuid, cloudRouteVendorOT, CANONICAL);

				routeRefs.add(sessionUtils.createRef(customerId, routeGuid, cloudRouteVendorOT));
				cloudRoute.setRouteTable(cloudRouteTableRef);
				cloudRoute.setManager(managerRef);
				cloudRoute.setVendorId(route.getId());

				// The destination is stored as the raw CIDR string from the proto, without
				// parsing.
				cloudRoute.setNetwork(route.getIpCidrRange());
				cloudRoute.setNextHopType(route.getNextHopType());
				// A null or empty next hop address is stored as null rather than as an empty
				// string.
				cloudRoute.setNextHop(NullOrEmpty.isTrue(route.getNextHopIpAddress()) ? null : route.getNextHopIpAddress());
				cloudRoute.setName(route.getName());
				cloudRoute.setProvisionedState(route.getState());
				entities.add(cloudRoute);
			}catch (Exception e){
				logger.warn("Error in creating CloudRoute object {}", routeGuid, e);
			}
		}
		// Replaces the table's route set with the references gathered in this loop.
		routeTable.setRoutes(routeRefs);
		return entities;
	}
	
	@Override
	public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
		// The parent's postExecute receives a copy, so the caller's list object is not handed to
		// it directly.
		List<SelfDescribingMessageDO> retSdms = Lists.newArrayList(sdms);
		return super.postExecute(retSdms);
	}

}

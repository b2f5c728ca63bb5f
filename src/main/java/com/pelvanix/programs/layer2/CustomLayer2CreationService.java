/*
 * Links router interfaces at the two ends of each reported neighbor link between layer-3 switches
 * by creating a shared custom layer-2 network and pointing both interfaces at it. The public entry
 * point walks each switch's deduplicated neighbors and resolves the neighbor device through the
 * hostname map. It first tries a direct routed-port lookup on both ends. When either end misses,
 * it gathers candidate interfaces from port channels, sub-interfaces or MAC-matched ports, and
 * links the pairs whose IPv4 network addresses match. Every read and store goes through the one
 * session held by the instance, and each network's GUID does not depend on argument order, so one
 * interface pair always maps to the same object.
 */
package com.pelvanix.programs.layer2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.CustomLayer2Network;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLayer2CreationService {
	
	private static final Logger logger = LoggerFactory.getLogger(CustomLayer2CreationService.class);
	/**
	 * Every lookup and store in this class uses this session, and sessionUtils wraps the same
	 * session.
	 */
	private final ISession session;
	private final SessionUtils sessionUtils;
	
	public CustomLayer2CreationService(ISession session) {
		super();
		this.session = session;
		this.sessionUtils = new SessionUtils(this.session);
	}

	/**
	 * The hostname map must be keyed by the forms that ModelUtils.getHostnameKeys produces,
	 * because neighbor names are looked up only through those keys. Any exception from a session
	 * lookup or store propagates and stops the remaining neighbors.
	 */
	public void createCustomL2ForConnectedRoutedPorts(int customerId,
			Iterable<CiscoL3SwitchDevice> l3Switches, Map<String, ModelKey> hostNameToDeviceMap) throws Exception {
		
		for (String hostName : hostNameToDeviceMap.keySet()) {
			logger.info("Hostname [{}] - Device [{}]", hostName, hostNameToDeviceMap.get(hostName).getKey());
		}
		
		for (CiscoL3SwitchDevice device : l3Switches) {
			// Local ports that report more than one neighbor are dropped before this loop, so an
			// ambiguous port is never linked.
			for (DeviceNeighborInfo neighborInfo : uniqueNeighborInfo(device.getNeighbors())) {
				logger.info("LocalPort [{}, {}], Neighbor Port [{}, {}]",new Object[]{device.getObjectGuid(), neighborInfo.getLocalPortId(),
											neighborInfo.getDeviceId(), neighborInfo.getNeighborPortId()});
				// The manager ID of each device is used later to build the candidate GUIDs of its
				// ports. The local and remote ends can belong to different managers.
				String managerId = VMwareModelUtils.getManagerIdFromObjectGuid(device.getObjectGuid());
				
				if(null == neighborInfo.getDeviceId()) {
					logger.info("No Device Id found in neighbor Info, skipping");
					continue;
				}
				
				//hostname is the source of truth for the neighbor device. So, try to get device from this instead
				String neighborHostName = neighborInfo.getDeviceId().toLowerCase().trim();
				CiscoL3SwitchDevice neighborDevice = null;

				// this is to handle single label neighbor names
				LinkedHashSet<String> remoteDeviceHostnameKeys = ModelUtils.getHostnameKeys(neighborHostName);
				// Keys are tried in insertion order, and the first key that maps to a
				// CiscoL3SwitchDevice wins. A key missing from the map gives a null ModelKey,
				// which getEntity turns into null.
				for (String remoteDeviceHostnameKey : remoteDeviceHostnameKeys) {
					IEntity entity = getEntity(session, hostNameToDeviceMap.get(remoteDeviceHostnameKey));
					if (null != entity && entity instanceof CiscoL3SwitchDevice) {
						neighborDevice = (CiscoL3SwitchDevice) getEntity(session, hostNameToDeviceMap.get(remoteDeviceHostnameKey));
						if (null != neighborDevice) {
							break;
						}
					}
				}
				
				// for case when switch is not added, so neighbor details won't find the switch
				if (null == neighborDevice) {
					// This happens when the neighbor switch is not in the map or fails to load.
					// The neighbor is then only logged.
					logger.error("No Device found for hostname {}", neighborHostName);
				} else {
					String managerId2 = VMwareModelUtils.getManagerIdFromObjectGuid(neighborDevice.getObjectGuid());
					// The direct lookup resolves each port ID against its own device's routed-port
					// GUIDs.
					RouterInterface ri1 = getRouterInterface(neighborInfo.getLocalPortId(), device);
					RouterInterface ri2 = getRouterInterface(neighborInfo.getNeighborPortId(), neighborDevice);

					// When both ends resolve directly they are linked without any subnet check.
					if (ri1 != null && ri2 != null) {
						createCustomL2NetworkObj(customerId, ri1, ri2);
					} else {
						if (ri1 == null) {
							logger.info("No RouterInterface for local port {}", neighborInfo.getLocalPortId());
						}
						if (ri2 == null) {
							logger.info("No RouterInterface for remote port {}", neighborInfo.getNeighborPortId());
						}
						logger.info("Checking if this is the case of RI on PC or SI");
						List<RouterInterface> localRIs = new ArrayList<RouterInterface>();
						logger.info("Going for getting RIs for local port: {}", neighborInfo.getLocalPortId());
						// getRIs appends to the list it is given. The remote side is gathered only
						// when the local side found something.
						getRIs(customerId, neighborInfo.getLocalPortId(), device, managerId, localRIs);
						if (localRIs.size() == 0) {
							logger.info("Didn't find any RIs from PCs or Sub Interfaces for local port");
						} else {
							List<RouterInterface> remoteRIs = new ArrayList<RouterInterface>();
							logger.info("Going for getting RIs for remote port: {}", neighborInfo.getNeighborPortId());
							getRIs(customerId, neighborInfo.getNeighborPortId(), neighborDevice, managerId2, remoteRIs);
							if (remoteRIs.size() == 0) {
								logger.info("Didn't find any RIs from PCs or Sub Interfaces for remote port");
							} else {
								for (RouterInterface localRI : localRIs) {
									for (RouterInterface destRI : remoteRIs) {
										if (localRI == null || destRI == null || localRI.getIPv4Address() == null
												|| destRI.getIPv4Address() == null) {
											logger.warn("localRI or destRI is null");
											continue;
										}
										logger.info("comparing local ri {} and dest ri {}",
												localRI.getIPv4Address().getNetworkAddress(),
												destRI.getIPv4Address().getNetworkAddress());
										if (localRI.getIPv4Address().getNetworkAddress()
												.equalsIgnoreCase(destRI.getIPv4Address().getNetworkAddress())) {
											createCustomL2NetworkObj(customerId, localRI, destRI);
										} else {
											logger.info("network addresses didnt match");
										}
									}
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Either interface already carrying a VLAN vetoes the link. Otherwise the network is fetched
	 * or created by its GUID and both interfaces are added to it. The network is stored before the
	 * interfaces so that the reference they receive names an object already saved.
	 */
	private void createCustomL2NetworkObj(int customerId, RouterInterface ri1, RouterInterface ri2) throws Exception {

		if (ri1.getVlan() != null || ri2.getVlan() != null) {
			logger.info("Skipping creating custom L2 between {} & {} as vlan is already set", ri1.getModelKey(),
					ri2.getModelKey());
			return;
		}

		// The GUID ignores argument order, so (a,b) and (b,a) reach the same stored network.
		String customL2Guid = createGuidForCustomL2(ri1, ri2);
		logger.info("Creating custom L2 [GUID = {}] for routerInterfaces [{}], [{}]",new Object[]{customL2Guid,
												ri1.getModelKey(), ri2.getModelKey()});
		CustomLayer2Network customLayer2Network = (CustomLayer2Network) sessionUtils.getOrCreateObject(customerId, 
				customL2Guid, ObjectType.CUSTOM_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name());
		customLayer2Network.setName(customL2Guid);
		customLayer2Network.addNumberedNetworkInterface(Reference.createCanonicalRef(ri1));
		customLayer2Network.addNumberedNetworkInterface(Reference.createCanonicalRef(ri2));

		// save
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), customLayer2Network, DebugContext.create(getClass().getCanonicalName()));

		// update routerInterfaces
		Reference l2Ref = Reference.createCanonicalRef(customLayer2Network);
		logger.info("Saving Router interfaces [{}, {}] after setting layer2Network [{}]",new Object[]{ri1.getModelKey(),
									ri2.getModelKey(), l2Ref.getModelKey()});
		ri1.setLayer2Network(l2Ref);
		ri2.setLayer2Network(l2Ref);
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri1, DebugContext.create(getClass().getCanonicalName()));
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri2, DebugContext.create(getClass().getCanonicalName()));
	}

	/**
	 * Port IDs that look like MAC addresses are matched against switch-port physical addresses.
	 * Any other port ID is treated as an interface name and turned into GUIDs.
	 */
	private void getRIs(int customerId, String portIdFromNeighborInfo, CiscoL3SwitchDevice device, String managerId,
			List<RouterInterface> localRIs) throws Exception {
		if (ModelUtils.isMacAddress(portIdFromNeighborInfo)) {
			getRIsUsingMacAddress(customerId, portIdFromNeighborInfo, device, managerId, localRIs);
		} else {
			getRIsUsingGuid(customerId, portIdFromNeighborInfo, managerId, localRIs);
		}
	}

	/**
	 * Only switch ports of the given device are searched. Results are appended to localRIs, and
	 * lookup misses are appended as null.
	 */
	private void getRIsUsingMacAddress(int customerId, String portIdFromNeighborInfo, CiscoL3SwitchDevice device,
			String managerId, List<RouterInterface> localRIs) throws Exception {
		SwitchPort sp = getMatchingPortIfExists(device, portIdFromNeighborInfo);
		if (sp == null) {
			logger.info("No Switch Port with mac={} found", portIdFromNeighborInfo);
			return;
		} else {

			// A port whose name starts with "irb" contributes every router interface of the
			// device's router device, not just one.
			if (sp.getName().startsWith("irb")) {
				// this is routed port, between ethernet and this
				localRIs.addAll(getAllRIs(device));
				return;
			}

			// For a port-channel member, the channel's own router interface is looked up from a
			// GUID built with the channel name. If that misses, every interface referenced by the
			// channel is added.
			if (sp.getBundledSwitchPortReference() != null) {
				logger.info("Switchport {} is part of port channel {}", sp.getModelKey(),
						sp.getBundledSwitchPortReference());
				// get() blocks on the session future, and a failed load throws out of this method.
				BundledSwitchPort bundledSwitchPort = (BundledSwitchPort) session
						.get(sp.getBundledSwitchPortReference().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
						.get();
				if (bundledSwitchPort != null) {
					String bspEntityId = bundledSwitchPort.getName();
					String bspRIGuid = CiscoUtils.getObjectGuid(managerId, bspEntityId);

					logger.info("Using bspRIGuid {} Using bspEntityId {}", bspRIGuid, bspEntityId);

					RouterInterface routerInterface = getRouterInterface(customerId, bspRIGuid);

					if (routerInterface != null) {
						logger.info("Found router interface for pc {}, it was: {}", bspRIGuid, routerInterface.getName());
						localRIs.add(routerInterface);
					} else {
						// search for sub interface
						for (Reference riRef : bundledSwitchPort.getRouterInterfaces()) {
							localRIs.add(
									getRouterInterface(riRef.getModelKey().getCustomerId(), riRef.getObjectGuid()));
						}
					}
				}
			} else {
				// A plain port contributes the interfaces it references. A null list is treated as
				// empty.
				for (Reference riRef : CollectionUtils.emptyIfNull(sp.getRouterInterfaces())) {
					localRIs.add(
							getRouterInterface(customerId, riRef.getObjectGuid()));
				}
			}
		}

	}

	/**
	 * The result is empty when the router device cannot be loaded. Any interface reference that
	 * loads as null is still added.
	 */
	private List<RouterInterface> getAllRIs(CiscoL3SwitchDevice device)
			throws InterruptedException, ExecutionException {

		List<RouterInterface> routerInterfaces = Lists.newArrayList();
		RouterDevice routerDevice = (RouterDevice) session.get(device.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
				.get();

		if (routerDevice == null) {
			return routerInterfaces;
		}

		for (Reference riRef : CollectionUtils.emptyIfNull(routerDevice.getRouterInterfaces())) {
			RouterInterface neighborRI = (RouterInterface) session.get(riRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
					.get();
			routerInterfaces.add(neighborRI);
		}

		return routerInterfaces;
	}

	/**
	 * This is a linear scan that loads each switch port of the device from the session. A port
	 * matches on a case-insensitive equal address or when the input appears exactly in the port's
	 * alternate address forms. A null or empty input returns null without any loads.
	 */
	private SwitchPort getMatchingPortIfExists(CiscoL3SwitchDevice device, String macAddress)
			throws InterruptedException, ExecutionException {
		if (NullOrEmpty.isTrue(macAddress)) {
			return null;
		}
		for (Reference r : CollectionUtils.emptyIfNull(device.getSwitchPorts())) {
			SwitchPort sp = (SwitchPort) session.get(r.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (null != sp && !NullOrEmpty.isTrue(sp.getPhysicalAddress())) {
				List<String> alternateMacForms = ModelUtils.getAlternateForms(sp.getPhysicalAddress());
				if (sp.getPhysicalAddress().equalsIgnoreCase(macAddress) || alternateMacForms.contains(macAddress)) {
					return sp;
				}
			}
		}
		return null;
	}
	
	/**
	 * The switch port is tried first under a GUID built from the normalized port ID, then under
	 * one built from the raw port ID.
	 */
	private void getRIsUsingGuid(int customerId, String portIdFromNeighborInfo,
			String managerId, List<RouterInterface> localRIs) throws Exception {

		String portIdForGUID = CiscoUtils.getCiscoCatalystPortEntityId(portIdFromNeighborInfo);
		logger.info("using switch port id {}", portIdForGUID);

		String physicalSPGuid = CiscoUtils.getObjectGuid(managerId, portIdForGUID);
		logger.info("using SP guid {}", physicalSPGuid);
		
		Reference physicalPortRef = sessionUtils.createRefWithName(customerId, physicalSPGuid,
				ObjectType.SWITCH_PORT, portIdFromNeighborInfo);

		logger.info("Using port ref {}", physicalPortRef);

		SwitchPort physicalSP = (SwitchPort) session.get(physicalPortRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		if (physicalSP == null) {
			logger.info("Trying with GUID={}", CiscoUtils.getObjectGuid(managerId, portIdFromNeighborInfo));
			Reference ref = sessionUtils.createRefWithName(customerId,
					CiscoUtils.getObjectGuid(managerId, portIdFromNeighborInfo), ObjectType.SWITCH_PORT,
					portIdFromNeighborInfo);
			physicalSP = (SwitchPort) session.get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		}
		// For a port-channel member, the routed-port GUID of the channel is tried before its plain
		// object GUID. If both miss, the channel's referenced interfaces are added.
		if (physicalSP != null) {
			if (physicalSP.getBundledSwitchPortReference() != null) {
				logger.info("Switchport {} is part of port channel {}", physicalPortRef.getModelKey(),
						physicalSP.getBundledSwitchPortReference());
				BundledSwitchPort bundledSwitchPort = (BundledSwitchPort) session
						.get(physicalSP.getBundledSwitchPortReference().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
						.get();
				if (bundledSwitchPort != null) {
					String bspEntityId = CiscoUtils.getCiscoCatalystPortEntityId(bundledSwitchPort.getName());

					logger.info("Using bspEntityId {}", bspEntityId);
					String bspRIGuid = CiscoUtils.getRoutedPortGuid(managerId, bspEntityId);

					logger.info("Using bspRIGuid {}", bspRIGuid);

					RouterInterface routerInterface = getRouterInterface(customerId, bspRIGuid);
					if (routerInterface == null) {
						bspRIGuid = CiscoUtils.getObjectGuid(managerId, bspEntityId);
						routerInterface = getRouterInterface(customerId, bspRIGuid);
					}

					if (routerInterface != null) {
						logger.info("Found router interface for pc {}, it was: {}", bspRIGuid, routerInterface.getName());
						localRIs.add(routerInterface);
					} else {
						// search for sub interface
						for (Reference riRef : bundledSwitchPort.getRouterInterfaces()) {
							localRIs.add(
									getRouterInterface(riRef.getModelKey().getCustomerId(), riRef.getObjectGuid()));
						}
					}
				} else {
					logger.info("Failed to find port channel for {}, ", physicalSP.getBundledSwitchPortReference());
				}
			} else {
				logger.info(
						"Local switch port {} is not part of a port channel, "
								+ "checking if this is the case of sub interfaces of physical interface",
						physicalPortRef);
			}
			// Any entry added above, including a null lookup result, makes the list non-empty and
			// skips the physical port's own interfaces.
			if(localRIs.isEmpty()) {
				logger.info("localRIs is empty, checking if physical interface has sub interfaces & corresponding RIs");
				for (Reference riRef : physicalSP.getRouterInterfaces()) {
					localRIs.add(getRouterInterface(riRef.getModelKey().getCustomerId(), riRef.getObjectGuid()));
				}
			} else {
				logger.info("Total RIs in {}, so not checking physical sub interfaces",localRIs.size());
			}
		} else {
			logger.info("Unable to find switch port for local port {}", physicalPortRef.getModelKey());
		}
	}

	/**
	 * For each referenced switch port, the routed-port GUID is built from its normalized name.
	 * Only interfaces that are found are added, and missing ports or interfaces are skipped rather
	 * than added as null.
	 */
	private void getRIFromSubInterfaces(int customerId, String managerId, List<RouterInterface> localRIs,
			Set<Reference> pcSubInterfaces) throws Exception {
		for (Reference spRef : pcSubInterfaces) {
			SwitchPort sp = (SwitchPort) session.get(spRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (sp == null) {
				logger.info("didnt find switch port object for {}", spRef.getModelKey());
				continue;
			}
			String subRIId = CiscoUtils.getCiscoCatalystPortEntityId(sp.getName());
			logger.info("using subriid {}", subRIId);
			String subRIGuid = CiscoUtils.getRoutedPortGuid(managerId, subRIId);
			logger.info("using subriguid {}", subRIGuid);
			RouterInterface subRI = getRouterInterface(customerId, subRIGuid);
			if (null != subRI) {
				logger.info("Found sub ri: {}", subRI.getName());
				localRIs.add(subRI);
			}
		}
	}
	
	/**
	 * The customer and manager IDs come from the entity, not from the caller. Each branch makes
	 * two attempts and returns null when both miss.
	 */
	private RouterInterface getRouterInterface(String portId, IEntity entity) throws Exception {
		int customerId = entity.getModelKey().getCustomerId();
		String managerId = VMwareModelUtils.getManagerIdFromObjectGuid(entity.getObjectGuid());
		switch (ObjectType.valueOf(entity.getModelKey().getObjectType())) {
			// If the vendor ID is 101 and the normalized port is 1/5 under manager m, the tries
			// are "[m]-[101/sys/phys-[1/5]/routed]" and then "[m]-[101/sys/phys-[eth1/5]/routed]".
			case ACI_SWITCH:
				String guidTemplate1 = "[%s]-[%s/sys/phys-[%s]/routed]";
				String guidTemplate2 = "[%s]-[%s/sys/phys-[eth%s]/routed]";
	
				String nodeId = entity.getVendorId();
	
				String guid1 = String.format(guidTemplate1, managerId, nodeId,
						CiscoUtils.getCiscoCatalystPortEntityId(portId));
				RouterInterface ri = getRouterInterface(customerId, guid1);
				if (null == ri) {
					String guid2 = String.format(guidTemplate2, managerId, nodeId,
							CiscoUtils.getCiscoCatalystPortEntityId(portId));
					logger.info("Could not get router interface from guid {} trying with {}", guid1, guid2);
					ri = getRouterInterface(customerId, guid2);
				}
				return ri;
	
			default:
				// Other types try the routed-port GUID of the raw port ID first, then a generic
				// GUID built from the normalized port ID.
				guid1 = CiscoUtils.getRoutedPortGuid(managerId, portId);
				ri = getRouterInterface(customerId, guid1);
				if (null == ri) {
					String guid2 = new GenericGuid(CiscoUtils.getCiscoCatalystPortEntityId(portId), managerId)
							.getGuid();
					logger.info("Could not get router interface from guid {} trying with {}", guid1, guid2);
					ri = getRouterInterface(customerId, guid2);
				}
				return ri;
		}
	}

	/**
	 * The lookup is by GUID with the type fixed to ROUTER_INTERFACE, and it returns null when
	 * nothing is stored.
	 */
	private RouterInterface getRouterInterface(int customerId, String guid2) throws Exception {
		return (RouterInterface) sessionUtils
				.get(customerId, guid2, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name()).get();
	}

	/**
	 * The larger GUID in string order always comes first. For example, "b" and "a" give "b-a" in
	 * either argument order, and equal GUIDs give "x-x".
	 */
	private String createGuidForCustomL2(RouterInterface ri1, RouterInterface ri2) {

		String guid1 = ri1.getObjectGuid();
		String guid2 = ri2.getObjectGuid();

		if (guid1.compareTo(guid2) >= 0) {
			return guid1 + "-" + guid2;
		} else {
			return guid2 + "-" + guid1;
		}
	}

	/**
	 * Both a null key and any load exception give null, with the exception logged. This lets the
	 * hostname loop move on to its next key instead of failing.
	 */
	private IEntity getEntity(ISession session, ModelKey entityMK) {
		if (null == entityMK) {
			return null;
		}
		try {
			return (IEntity) session.get(entityMK, BaseCoreEntity.PropertyName._canonical.name()).get();
		} catch (Exception e) {
			logger.error("Exception while fethcing entity {} {}", entityMK, e);
		}
		return null;
	}

	/**
	 * Entries are grouped by local port ID, and any port with two or more entries is dropped
	 * entirely, not reduced to one. For example, two neighbors on port A and one on port B return
	 * only B's entry. The result is a HashSet, so its order is unspecified.
	 */
	public static Set<DeviceNeighborInfo> uniqueNeighborInfo(Set<DeviceNeighborInfo> neighbors) {
		Set<DeviceNeighborInfo> retVal = new HashSet<>();
		ListMultimap<String, DeviceNeighborInfo> portWiseNeighbors = ArrayListMultimap.create();
		for (DeviceNeighborInfo neighbor : neighbors) {
			portWiseNeighbors.put(neighbor.getLocalPortId(), neighbor);
		}

		for (String portId : portWiseNeighbors.keySet()) {
			List<DeviceNeighborInfo> entities = portWiseNeighbors.get(portId);
			if (entities.size() > 1) {
				logger.error("Found multiple neighbors found for localPortId {} . Skipping it. ", portId);
				continue;
			}
			retVal.add(entities.get(0));
		}
		return retVal;
	}
}

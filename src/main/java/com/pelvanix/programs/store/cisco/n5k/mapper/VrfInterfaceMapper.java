/*
 * Builds the interface set of the logical router for one VRF on an N5K manager. map reads the
 * entity data as JSON with "Vrf" holding XML and optional "AdditionalProps"; if that parsing
 * throws, the raw data is treated as the XML. It clears the router's interfaces, then adds a
 * router-interface reference for each ROW_if row of an accepted kind, repointing the stored
 * RouterInterface at this router when needed. processAdditionalVrfProps can set the VNI and add
 * NVE interfaces, and getRouterInterfaceGuid gives both paths the same guid scheme. The router is
 * stored last.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.N5KEntityData;
import com.pelvanix.model.cisco.n5k.VRFInterface;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.List;
import java.util.Map;

public class VrfInterfaceMapper extends CiscoN5KEntityMapper<N5KEntity> {

	/**
	 * Built once in the constructor with this mapper's customer id and session.
	 */
	private final RouterMapperUtil util;
	private final List<SelfDescribingMessageDO> sdms;

	public VrfInterfaceMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor);
		util = new RouterMapperUtil(customerId, session);
		this.sdms = sdms;
	}

	/**
	 * Any exception is logged and rethrown through Throwables.propagate: runtime exceptions
	 * unchanged, checked ones wrapped in a RuntimeException.
	 */
	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(),
				((N5KEntityData) coreObj.getDataObject()).getVendorId(),
				((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getEntityType());
		try {
			// read pertinent information from vendor object
			String managerId = ((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getManagerId();
			String vrfName = ((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getEntityId();
			// The content is a json object holding the nxos output under "Vrf" and, optionally, additional props
			// to include in the canonical model under "AdditionalProps".
			Map<String, Object> info;
			String content;
			Map<String, Object> additionalVrfProps = null;
			// A non-JSON payload, or a "Vrf" value that is not a String, lands in the catch. The
			// whole entity data is then used as the XML and additionalVrfProps stays null.
			try {
				info = CommonUtils.jsonObjectToHashMap(((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getEntityData());
				content = (String) info.get("Vrf");
				additionalVrfProps = (Map<String, Object>) info.get("AdditionalProps");
			} catch (Exception e) {
				logger.info("Got exception processing {}", ((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getEntityData());
				logger.info("Exception is ", e);
				content = ((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getEntityData();
			}
			// fetch router device and associated logical router, and reset its interfaces
			RouterDevice routerDevice = util.getOrCreateRouterDevice(customerId, managerId, managerId, managerId, ObjectType.PHYSICAL_ROUTER_DEVICE);
			LogicalRouter router = util.getOrCreateLogicalRouter(customerId, managerId, managerId, vrfName);
			router.setRouterDevice(Reference.createCanonicalRef(routerDevice));
			router.setObjectSubTypesEnum(new ObjectType[] {ObjectType.PHYSICAL_ROUTER});
			router.setName(String.format("%s-%s", managerId, vrfName));
			// Resetting to an empty set drops interfaces from earlier runs that are not in this
			// output; the change only persists when the router is stored at the end.
			router.setRouterInterfaces(Sets.newHashSet());

			// handle routers interfaces
			List<VRFInterface> vrfInterfaces = XMLUtils.reflectAndPopulateAsList(VRFInterface.class, "//*[name() = 'TABLE_if']/*[name() = 'ROW_if']", content);
			// Built once and compared with each stored interface's router reference below.
			Reference routerRef = Reference.createCanonicalRef(router);
			int skippedCount = 0;
			for (VRFInterface vrfInterface : vrfInterfaces) {
				String ifName = vrfInterface.getIfName();
				logger.debug("Processing VRF Interface Mapping Interface {} VRF {}", ifName, vrfInterface.getVrfName());
				// Only VLAN, management, NVE, Ethernet-channel, port-channel and loopback names
				// are kept; any other interface is logged and counted in skippedCount.
				if (CiscoUtils.isVlanInterface(ifName) || CiscoUtils.isMgmtInterface(ifName) || CiscoUtils.isNVE(ifName) || CiscoUtils.isCiscoEthChannelPort(ifName)
						|| CiscoUtils.isCiscoPortChannelPort(ifName) || CiscoUtils.isLoopback(ifName)) {

					String routerInterfaceGuid = getRouterInterfaceGuid(managerId, ifName);
					Reference routerInterfaceRef = sessionUtils.createRef(customerId, routerInterfaceGuid, ObjectType.ROUTER_INTERFACE);
					logger.info("Router Interface to be added {} ", routerInterfaceRef.getObjectGuid());
					router.addRouterInterface(routerInterfaceRef);
					// Blocking read; a missing RouterInterface still leaves its reference on the
					// router.
					RouterInterface ri = (RouterInterface) session.get(routerInterfaceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
					if (ri != null) {
						// The interface is rewritten only when its router reference differs, so
						// unchanged interfaces cause no store.
						if (!routerRef.equals(ri.getRouter())) {
							ri.setRouter(routerRef);
							session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri, debugContext);
						}
					} else {
						logger.info("Unable to find router interface for guid {} and model key {}", routerInterfaceGuid, routerInterfaceRef.getModelKey());
					}
				} else {
					logger.info("Skipping Router {} VRF {} interface reference {} as it is not a Vlan", router.getObjectGuid(), vrfInterface.getVrfName(), ifName);
					skippedCount++;
				}
			}
			logger.info("Router {} skipped VRF interfaces count {}", router.getObjectGuid(), skippedCount);

			// Additional props are handled only when NullOrEmpty.isFalse accepts the map.
			if (NullOrEmpty.isFalse(additionalVrfProps)) {
				processAdditionalVrfProps(managerId, router, additionalVrfProps);
			}
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), router, DebugContext.create(getClass().getSimpleName()));

		} catch (Exception e) {
			String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]", VRFInterface.class, LogicalRouter.ENTITY_TYPE);
			logger.error(msg);
			throw Throwables.propagate(e);
		}
	}

	// {
	// "vrfNVEs": [
	// "51500:nve1",
	// "51501:nve1",
	// "51502:nve1",
	// "51503:nve1"
	// ]
	// }
	private void processAdditionalVrfProps(String managerId, LogicalRouter router, Map<String, Object> additionalVrfProps) {
		// Each entry is split at its first colon, so "51500:nve1" gives VNI 51500 and NVE name
		// "nve1". A missing key, a bad number or a missing colon throws inside the loop and is
		// caught below, before any VNI or NVE is applied.
		try {
			List<String> vniNVEs = (List<String>) additionalVrfProps.get("vrfNVEs");
			List<Integer> vnids = Lists.newArrayList();
			List<String> nves = Lists.newArrayList();
			for (String vniNVE : vniNVEs) {
				String[] temp = vniNVE.split(":", 2);
				vnids.add(Integer.parseInt(temp[0]));
				nves.add(temp[1]);
			}

			// The VNI is set only when exactly one entry exists; several are just logged, so four
			// entries leave the VNI unchanged.
			if (vnids.size() > 1) {
				logger.info("Received multiple vnids {} for vrf {}", vnids, router.getModelKey());
			} else if (vnids.size() == 1) {
				router.setVni(vnids.get(0));
			}
			// Every NVE name gets a reference, repeats included, using the same guid scheme as
			// map.
			for (String nve : nves) {
				String routerInterfaceGuid = getRouterInterfaceGuid(managerId, nve);
				Reference routerInterfaceRef = sessionUtils.createRef(customerId, routerInterfaceGuid, ObjectType.ROUTER_INTERFACE);
				router.addRouterInterface(routerInterfaceRef);
			}
		} catch (Exception e) {
			logger.info("Exception processing additional VRF props {}", CommonUtils.objectHashMapToJsonString(additionalVrfProps));
			logger.info("Exception is", e);
		}

	}

	/**
	 * Ethernet-channel, NVE, loopback and port-channel names use the routed-port guid. Other
	 * names, such as VLAN and management, go through the bridged-VLAN name first, matching the
	 * interface names VrfFIBMapper stores on routes.
	 */
	private String getRouterInterfaceGuid(String managerId, String ifName) {
		String routerInterfaceGuid;
		// common interfaces handling
		if (CiscoUtils.isCiscoEthChannelPort(ifName) || CiscoUtils.isNVE(ifName) || CiscoUtils.isLoopback(ifName)) {
			routerInterfaceGuid = CiscoUtils.getRoutedPortGuid(managerId, ifName);
		} else if (CiscoUtils.isCiscoPortChannelPort(ifName)) {
			routerInterfaceGuid = CiscoUtils.getRoutedPortGuid(managerId, ifName);
		} else {
			String bridgedVlanInterfaceName = VlanBridgingService.getBridgedVlanInterfaceName(ifName, managerId);
			routerInterfaceGuid = CiscoUtils.getObjectGuid(managerId, bridgedVlanInterfaceName);
		}
		return routerInterfaceGuid;
	}

}

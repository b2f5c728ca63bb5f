/*
 * Maps a Veriflow interface record onto the canonical network model and writes the resulting model
 * key back into the record. transform skips internal interfaces. It sends VLAN interfaces to a
 * RouterInterface, whose canonical object it loads, edits and stores directly. Every other
 * interface goes to a SwitchPort or BundledSwitchPort, whose changes are queued as field-update
 * messages appended to the caller's sdms list. Entity ids are normalised per data source before
 * GUIDs are built, and vendor and device subtype decide which VLAN, MTU, passive-member and
 * load-balance fields are filled.
 */
package com.pelvanix.programs.store.veriflow;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.NativeVlanTaggingModes;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.HsrpGroupEntry;
import com.pelvanix.model.veriflow.core.IdRange;
import com.pelvanix.model.veriflow.core.Interface;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceMapper;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class InterfaceStoreConfigProgram extends GenericVeriflowStoreConfigProgram {

	/**
	 * Names of the target entity fields that the field updates below add to or overwrite.
	 */
	private static final String MTU = "mtu";
	private static final String PASSIVE_PORTS = "passivePorts";
	private static final String BUNDLED_SWITCH_PORT_REF = "bundledSwitchPortReference";
	private static final String ALLOWED_TRUNK_VLANS = "trunkAllowedVlans";
	private static final String NATIVE_VLAN_TAGGING = "nativeVlanTagging";
	private static final String NATIVE_VLAN = "nativeVlan";
	private static final String CISCOUCSFI = "CISCOUCSFI";
	/**
	 * Used with String.matches, so the whole normalised id must fit, for example
	 * sys/chassis-1/slot-2/host/port-3 or sys/chassis-1/slot-2/host/pc-3; only such ids on a UCS
	 * fabric interconnect get a UCS entity message when no switch port is found.
	 */
	private static String FEX_PORT_GUID_TEMPLATE_REGEX = "sys/chassis-(\\d+)/slot-(\\d+)/host/(port|pc)-(\\d+)";
	/**
	 * Message type given to the UCS entity SDM built in getConvertedSDM.
	 */
	public static final String UCS_ENTITY_CONFIG = "com.pelvanix.model.cisco.ucs.UCSEntity.config";
	private static final int MTU_L2_HEADER_SIZE = 112; // L2 header size included in the device-reported MTU.

	/**
	 * Resolves GUIDs to model keys in the config store, both for interfaces and for port-channel
	 * members.
	 */
	protected final EntityUtils entityUtils = new EntityUtils();

	@Override
	protected Reference getManagerRef(GenericVeriflowCoreEntity newObj, int customerId) {
		return null;
	}

	@Override
	protected List<IEntity> transform(GenericVeriflowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		List<IEntity> retVal = new ArrayList<>();

		// The vendor payload is read as a Veriflow Interface; internal interfaces get no canonical
		// update and no id write-back.
		com.pelvanix.model.veriflow.core.Interface vfIntf = (com.pelvanix.model.veriflow.core.Interface) newObj
				.getVfObject(com.pelvanix.model.veriflow.core.Interface.class);
		if (vfIntf.isInternal()) {
			return retVal;
		}

		String managerId = newObj.getVendorManagerId();
		// Normalised once here and reused for the switch-port GUID, the hash key and the UCS FEX
		// id check.
		String entityId = getEntityId(vfIntf.getVendorId());
		String vendor = newObj.getVendorObject().getVendor();

		ModelKey mkForSettingBackInVeriflowSDM;
		if (vfIntf.isVlanInterface()) {
			// Create model Key for RI with a GUID from the veriflow interface
			// name.
			String interfaceName = isBigIp(vendor) ? vfIntf.getVendorId() : vfIntf.getName();
			// F5 uses the vendor id instead of the display name, and getRIGuid picks the GUID
			// scheme from the vendor and the name.
			String guid = getRIGuid(managerId, interfaceName, ModelUtils.getDSType(sdmSourceId), vendor);
			mkForSettingBackInVeriflowSDM = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, guid,
					"com.pelvanix.model.core.RouterInterface.config", true);
			updateCanonicalModelOfRouterInterface(vfIntf, mkForSettingBackInVeriflowSDM, vendor);
		} else {
			// Port-channel detection here goes by the name, which decides whether the key is
			// looked up as a bundled or a plain switch port.
			boolean isPortChannel = Util.isPortChannel(vfIntf.getName());
			String spGUID = CiscoUtils.getObjectGuid(managerId, entityId);
			String enType = isPortChannel ? BundledSwitchPort.ENTITY_TYPE : SwitchPort.ENTITY_TYPE;
			mkForSettingBackInVeriflowSDM = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, spGUID,
					enType, true);
			updateCanonicalModel(vfIntf, mkForSettingBackInVeriflowSDM, managerId, vendor, entityId,
					ModelUtils.getDSType(sdmSourceId), sdms);
		}

		logger.info("Setting interface id to {} for interface {}", mkForSettingBackInVeriflowSDM,
				managerId + " " + vfIntf.getName());
		try {
			// The resolved key is written into the Veriflow record and the payload is
			// re-serialised, so the stored vendor object carries the canonical id; an IOException
			// is rethrown unchecked through Throwables.propagate.
			DdmApi.setId(vfIntf, mkForSettingBackInVeriflowSDM.getKey());
			newObj.setVendorObjectPayload(VfConfigStoreUtils.writeObjectAsString(vfIntf));
		} catch (IOException e) {
			Throwables.propagate(e);
		}

		// Always empty: canonical changes go out through session.store or the sdms list, not
		// through the return value.
		return new ArrayList<>();
	}

	/**
	 * Loads the stored canonical RouterInterface, copies the MAC-synchronisation flag and, for
	 * Juniper, the HSRP/VRRP state, then stores it back. Any exception on the way is logged, and
	 * the object is then not stored.
	 */
	private void updateCanonicalModelOfRouterInterface(com.pelvanix.model.veriflow.core.Interface vfIntf, ModelKey mk, String vendor) {
		try {

			if (vfIntf == null) {
				return;
			}

			RouterInterface routerInterface = (RouterInterface) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
			if (routerInterface == null) {
				logger.error("Unable to find router interface with MK: {}", mk);
				return;
			}

			// update canonical model with MAC synchronize flag
			routerInterface.setMacSynchronizedEnable(vfIntf.getDetails().isMacSynchronizedEnable());

			if (isJuniper(vendor)) {
				updateLoadBalanceState(vfIntf, routerInterface);
			}

			// Update MAC synchronize flag.
			session.store(mk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), routerInterface, null);

		} catch (Exception e) {
			logger.error("Error while updating the canonical model", e);
		}
	}

	/**
	 * Clears both fields first, so an interface without HSRP entries ends with no load-balance
	 * state. Only one group is kept: the first entry is taken, a later entry replaces it only if
	 * it is active, and nothing after the first active entry is used. Example: standby g1, active
	 * g2, active g3 ends with g2.
	 */
	private void updateLoadBalanceState(com.pelvanix.model.veriflow.core.Interface vfIntf, RouterInterface routerInterface) {
		// Update load balance state and load balance protocol.
		routerInterface.setLbState(null);
		routerInterface.setLoadBalancedProtocol(null);

		if (vfIntf.getHsrpEntry() != null) {
			boolean isLBStateConfigured = false;
			boolean isActiveFound = false;
			for (HsrpGroupEntry entry : vfIntf.getHsrpEntry().getGroupEntries()) {
				if (isLBStateConfigured && !entry.isActive()) {
					logger.warn(
							"vRNI model supports single HSRP/VRRP group entry per interface. This will be enhanced in future to support multiple group. Ignoring the group {} ",
							entry.getId());
					continue;
				}

				if (isActiveFound) {
					logger.warn(
							"vRNI model supports single HSRP/VRRP group entry per interface. This will be enhanced in future to support multiple group. Ignoring the group {} ",
							entry.getId());
					continue;
				}

				InterfaceLoadBalanceState lbState = InterfaceLoadBalanceState.create(entry.getState().trim(),
						entry.getType().getDeviceRedundancyType());
				routerInterface.setLbState(lbState);

				// Enum valueOf throws IllegalArgumentException for a redundancy type that is not a
				// LoadBalancedProtocol constant; the caller's catch logs it, and the router
				// interface is then not stored.
				LoadBalancedProtocol lbProtocol = LoadBalancedProtocol.valueOf(entry.getType().getDeviceRedundancyType());
				routerInterface.setLoadBalancedProtocol(lbProtocol);
				isLBStateConfigured = true;

				if (entry.isActive()) {
					isActiveFound = true;
				}

				logger.warn(
						"vRNI model supports single HSRP/VRRP group entry per interface. Updated interface with group {} ",
						entry.getId());
			}
		}
	}

	/**
	 * Each allowed IdRange becomes one Vlan with the same start and end.
	 */
	private Set<Vlan> getTrunkAllowedVlans(com.pelvanix.model.veriflow.core.Interface vfIntf) {
		Set<Vlan> trunkAllowedVlans = new HashSet<Vlan>();
		Collection<IdRange> allowedRanges = vfIntf.getTrunkAllowedVlans();
		Vlan vlan = null;
		for (IdRange allowedRange : allowedRanges) {
			vlan = new Vlan();
			vlan.setStart(allowedRange.getStart());
			vlan.setEnd(allowedRange.getEnd());
			trunkAllowedVlans.add(vlan);
		}
		return trunkAllowedVlans;
	}

	/**
	 * Return true for all except: 1) pan 2) Cisco ASA 3) f5 4) Cisco ASR XR
	 */
	private boolean isNativeVlanSupported(String vendor, String managerId) {

		// PAN and F5 are detected by vendor name, while ASA and ASR XR are detected by the
		// data-source subtype derived from sdmSourceId and managerId.
		return !isPAN(vendor) && !isCiscoASA(managerId) && !isBigIp(vendor) && !isCiscoASRXR(managerId);
	}

	/**
	 * The subtype checks compare the subtype for this manager with fixed strings.
	 */
	private boolean isCiscoASA(String managerId) {
		return "CISCOASA".equals(ModelUtils.getGDDSSubType(sdmSourceId, managerId));
	}

	private boolean isCiscoASRXR(String managerId) {
		return "CISCOASRXR".equals(ModelUtils.getGDDSSubType(sdmSourceId, managerId));
	}
	
	private boolean isCiscoUCSFI(String managerId) {
		return "CISCOUCSFI".equals(ModelUtils.getGDDSSubType(sdmSourceId, managerId));
	}

	/**
	 * Collects field updates for a switch port from the interface config and queues them as one
	 * generic reference SDM keyed by the data-source hash key. Passive-member changes also queue
	 * one SDM per member. Failures are logged, not thrown.
	 */
	private void updateCanonicalModel(com.pelvanix.model.veriflow.core.Interface vfIntf, ModelKey switchPortMk, String managerId,
			String vendor, String entityId, SupportedDataSourceEnum dsType, List<SelfDescribingMessageDO> sdms) {

		if (switchPortMk == null) {
			logger.error("Model Key null");
			return;
		}

		logger.info("Updating Canonical model for mk : {} interface : {}", switchPortMk.toString(), vfIntf.getName());

		try {
			List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();

			SwitchPort switchPort;
			if (vfIntf.isPortChannel()) {
				switchPort = (SwitchPort) session.get(switchPortMk, BaseCoreEntity.PropertyName._canonical.name()).get();
			} else {
				switchPort = (SwitchPort) session.get(switchPortMk, BaseCoreEntity.PropertyName._canonical.name()).get();
			}

			// With no canonical switch port nothing is updated; a FEX host port on a UCS fabric
			// interconnect instead gets a UCS entity message built from the interface.
			if (switchPort == null) {
				logger.warn("Canonical model not available for Switch Port of mk : {}", switchPortMk);
				if(isCiscoUCSFI(managerId) && (entityId.matches(FEX_PORT_GUID_TEMPLATE_REGEX))) {
					SelfDescribingMessageDO sdm = getConvertedSDM(vfIntf, switchPortMk, managerId, entityId);
					if(sdm != null) {
						sdms.add(sdm);
					}
				}
				return;
			}

			// The same hash key is used for the switch-port SDM and for the member reference SDMs.
			String hashKey = getHashKey(managerId, entityId, dsType);

			// Update passive port channel members. If we have passed port
			// channels members
			Set<Reference> newMembers = getPassivePortChannelMembers(vfIntf, switchPortMk, managerId, vendor);
			// newMembers is non-null only for Arista port channels, so the BundledSwitchPort cast
			// is reached only then; a member set equal to the stored passive ports sends nothing.
			if ((NullOrEmpty.isFalse(newMembers))
					&& !newMembers.equals(((BundledSwitchPort) switchPort).getPassivePorts())) {

				List<String> newMemberMks = newMembers.stream().map(p -> p.getModelKey().getKey())
						.collect(Collectors.toList());

				// Each member gets a back-reference to this bundle, and the bundle's passive port
				// list is overwritten with the member keys.
				updateBundledSwitchPortReference(newMemberMks, switchPortMk, hashKey, sdms);
				// Create FieldUpdateData for Bundled Switch Port to get passive
				// port references.
				fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, PASSIVE_PORTS,
						newMemberMks));
				
				AbstractEthernetInterfaceMapper.updateBundledSwitchPortReference(newMembers, new Reference(switchPortMk), getClass().getSimpleName(),
						switchPortMk.getCustomerId(), session, logger);
			}

			// Fill up Native information from the config
			if (isNativeVlanSupported(vendor, managerId)) {
				updateNativeVlanInformation(vfIntf, fieldUpdateDataList);
			}

			// Fill up Allowed vlan ranges
			updateTrunkAllowedVlans(vfIntf, fieldUpdateDataList);

			// Update MTU of a PAN device.
			if (isPAN(vendor)) {
				setMtu(vfIntf, fieldUpdateDataList);
			}

			if (NullOrEmpty.isFalse(fieldUpdateDataList)) {
				// All collected field updates travel in a single SDM addressed by the switch port
				// key.
				sdms.add(GenericReferenceUtils.createGenericReferenceSDM(switchPortMk.getKey(), fieldUpdateDataList,
						switchPortMk.getCustomerId(), hashKey, currentTime));
			}
		} catch (Exception e) {
			CommonUtils.logException(logger, e, "Could not store VLAN Information in Switch Port",
					new HashSet<String>());
		}

	}

	// Normalizes a port id according to the data source type.
	private String getEntityId(String entityId) {
		return getEntityId(entityId, ModelUtils.getDSType(sdmSourceId));
	}

	/**
	 * Force10 ids use the Force10 port format, Juniper switch ids are only trimmed with null
	 * passed through, and every other source uses the Cisco short port name.
	 */
	private String getEntityId(String entityId, SupportedDataSourceEnum dsType) {

		switch (dsType) {
		case FORCE10MXL10:
		case FORCE10S6K:
		case FORCE10S4K:
		case FORCE10S3K:
			return CiscoUtils.getForce10PortEntityId(entityId);

		case JUNIPERSWITCH:
			return null != entityId ? entityId.trim() : entityId;

		default:
			return CiscoUtils.shortPortName(entityId);
		}
	}

	/**
	 * F5 and Juniper combine the interface name with the manager id. A Cisco VLAN interface name
	 * is first mapped to its bridged VLAN interface name and normalised like a port id. Any other
	 * name gets a routed-port GUID.
	 */
	private String getRIGuid(String managerId, String interfaceName, SupportedDataSourceEnum dsType, String vendor) {

		// Create model Key for RI with a GUID from the veriflow interface name.
		if (isBigIp(vendor) || isJuniper(vendor)) {
			return new GenericGuid(interfaceName, managerId).getGuid();
		}

		if (CiscoUtils.isVlanInterface(interfaceName)) {
			// create RI mk with logical VLAN interface name.
			String bridgedVlanIfName = VlanBridgingService.getBridgedVlanInterfaceName(interfaceName, managerId);
			String entityId = getEntityId(bridgedVlanIfName, dsType);
			return CiscoUtils.getObjectGuid(managerId, entityId);
		}

		return CiscoUtils.getRoutedPortGuid(managerId, interfaceName);
	}

	/**
	 * vendor must be non-null, since equals is called on it; the same holds for isBigIp and
	 * isJuniper.
	 */
	private boolean isPAN(String vendor) {
		return vendor.equals(VendorType.pan.getVendorName());
	}

	private boolean isBigIp(String vendor) {
		return vendor.equals(VendorType.f5.getVendorName());
	}

	private boolean isJuniper(String vendor) {
		return vendor.equals(VendorType.juniper.getVendorName());
	}

	/**
	 * Returns null for a non-port-channel, a non-Arista vendor, no members, a missing bundle or
	 * any exception. Otherwise it returns the references of the members whose keys resolved, which
	 * is an empty set if none did.
	 */
	private Set<Reference> getPassivePortChannelMembers(com.pelvanix.model.veriflow.core.Interface veriflowInterface,
			ModelKey bundledSwitchPortMk, String managerId, String vendor) {

		// Only Arista port channels carry passive members.
		if (!veriflowInterface.isPortChannel() || !vendor.equals(VendorType.arista.getVendorName())) {
			return null;
		}

		Collection<String> passivePortChannelMembers = veriflowInterface.getMembers(false);
		if (passivePortChannelMembers == null || (passivePortChannelMembers.isEmpty())) {
			return null;
		}

		try {
			BundledSwitchPort bundledSwitchPort = (BundledSwitchPort) session
					.get(bundledSwitchPortMk, BaseCoreEntity.PropertyName._canonical.name()).get();

			if (bundledSwitchPort == null) {
				logger.error("Unable to find bundled switch port with MK: {}", bundledSwitchPortMk);
				return null;
			}

			Set<Reference> newMembers = new HashSet<>();
			for (String member : passivePortChannelMembers) {
				// Members go through the same getEntityId and getObjectGuid steps as the interface
				// itself.
				String memberEntityId = getEntityId(member);
				String memberGUID = CiscoUtils.getObjectGuid(managerId, memberEntityId);
				ModelKey memberMk = entityUtils.getModelKeyFromGuid(session.getConfigStore(),
						bundledSwitchPortMk.getCustomerId(), memberGUID, SwitchPort.ENTITY_TYPE, true);

				if (memberMk == null) {
					logger.error("Unable to find canonical model key of port-channel {} member port {}",
							veriflowInterface.getName(), member);
					continue;
				}
				newMembers.add(new Reference(memberMk));

				logger.info("Added {} as a passive port to bundled switch port interface {}", memberMk.getKey(),
						bundledSwitchPortMk.getKey());
			}

			return newMembers;
		} catch (Exception e) {
			CommonUtils.logException(logger, e,
					"Error while processing bundled switch port MK: " + bundledSwitchPortMk.getKey());
			return null;
		}
	}

	/**
	 * Sends one SDM per member key, each adding this bundle's key to the member's
	 * bundled-switch-port reference, and all of them share one update list. The entityId parameter
	 * receives the hash key.
	 */
	private void updateBundledSwitchPortReference(List<String> newMembers, ModelKey switchPortMk, String entityId,
			List<SelfDescribingMessageDO> sdms) {
		List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
		fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, BUNDLED_SWITCH_PORT_REF,
				Lists.newArrayList(switchPortMk.getKey())));

		for (String member : newMembers) {
			sdms.add(GenericReferenceUtils.createGenericReferenceSDM(member, fieldUpdateDataList,
					switchPortMk.getCustomerId(), entityId, currentTime));
		}

	}
	/**
	 * The tagging mode is sent as the enum name. The native VLAN is sent as a JSON Vlan whose
	 * start and end are both the interface VLAN id, so VLAN 10 gives start 10 and end 10.
	 */
	private void updateNativeVlanInformation(com.pelvanix.model.veriflow.core.Interface vfIntf, List<FieldUpdateData> fieldUpdateDataList) {
		NativeVlanTaggingModes nativeVlanTaggingModes = vfIntf.isNativeVlanTaggingEnabled()
				? NativeVlanTaggingModes.ENABLED : NativeVlanTaggingModes.DISABLED;
		fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, NATIVE_VLAN_TAGGING,
				Lists.newArrayList(String.valueOf(nativeVlanTaggingModes))));

		Vlan vlan = new Vlan();
		vlan.setStart(vfIntf.getVlanId());
		vlan.setEnd(vfIntf.getVlanId());

		fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, NATIVE_VLAN,
				Lists.newArrayList(CommonUtils.serializeToJson(vlan))));
	}

	/**
	 * Allowed ranges overwrite the stored list rather than add to it. The set is built twice, once
	 * for the check and once for serialising.
	 */
	private void updateTrunkAllowedVlans(com.pelvanix.model.veriflow.core.Interface vfIntf, List<FieldUpdateData> fieldUpdateDataList) {
		if (NullOrEmpty.isFalse(getTrunkAllowedVlans(vfIntf))) {
			String vlanJson = CommonUtils.serializeToJson(getTrunkAllowedVlans(vfIntf));
			fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.OVERWRITE, ALLOWED_TRUNK_VLANS,
					Lists.newArrayList(vlanJson)));
		}
	}

	/**
	 * Example: a reported MTU of 1612 gives (1612 - 112) / 8 = 187 in integer division. A value of
	 * 0 or less sends nothing, while values from 1 to 111 give zero or a negative result; 100
	 * gives -1.
	 */
	private void setMtu(com.pelvanix.model.veriflow.core.Interface veriflowInterface,
			List<FieldUpdateData> fieldUpdateDataList) {
		// Strip the L2 header size and divide the remainder by 8.
		if (veriflowInterface.getMtu() > 0) {
			long mtu = (veriflowInterface.getMtu() - MTU_L2_HEADER_SIZE);
			mtu = mtu / 8;
			fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, MTU,
					Lists.newArrayList(Long.toString(mtu))));
		}
	}

	/**
	 * Example: manager m1 and entity e1 give m1_e1 on Nexus 3K, 6K, 7K and 9K sources and e1 on
	 * all others.
	 */
	private String getHashKey(String managerId, String entityId, SupportedDataSourceEnum dsType) {
		String hashKey;
		switch(dsType) {
			// Nexus data sources prefix the hash key with the manager id.
			case CISCON3K:
			case CISCON6K:
		    case CISCON7K:
		    case CISCON9K:
		    	hashKey = managerId.concat("_").concat(entityId);
		    	break;
		    default:
		    	hashKey = entityId;	
		    	break;
		}
		return hashKey;
	}
	
	/**
	 * Returns null when the UCS helper yields no bytes or when building fails. The hash key is
	 * computed with CISCOUCSFI, which takes the default case, so it equals entityId.
	 */
	private SelfDescribingMessageDO  getConvertedSDM(com.pelvanix.model.veriflow.core.Interface vfIntf, ModelKey switchPortMk, String managerId, String entityId) {
		SelfDescribingMessageDO sdm = null;
		try {
			ByteString byteString = CiscoUCSStoreProgramUtils.getByteString(vfIntf, managerId, entityId);
			if(byteString == null) {
				return null;
			}

			sdm = SelfDescribingMessageDO.newBuilder()
					.setType(UCS_ENTITY_CONFIG)
					.setCustomerId(switchPortMk.getCustomerId())
					.setTimestamp(currentTime)
					.setSourceId(sdmSourceId)
					.addAllPayloads(Arrays.asList(byteString))
					.setHashKey(getHashKey(managerId, entityId, SupportedDataSourceEnum.CISCOUCSFI))
					.setCollectorIID(collectorIID)
					.setPriority(SelfDescribingMessageDO.Priority.NORMAL).build();
		} catch (Exception ex) {
			CommonUtils.logException(logger, ex,
					String.format("Error while converting sdm for switchPort Mk %s and for entityId %s", switchPortMk, entityId));

		}
		return sdm;
	}
}

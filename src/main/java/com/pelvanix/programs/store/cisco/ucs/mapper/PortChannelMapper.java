/*
 * Turns one vendor port-channel record into a stored BundledSwitchPort. map() picks one of four
 * handlers by the record's entity-type path. Each handler parses the entity data into its typed
 * class, then fetches or creates the port under a guid built from the manager id and the channel
 * dn. It copies the vendor id into name, vendor id and port key, then sets status and adds
 * member-port references. It links the port to its parent FEX or fabric interconnect (storing that
 * device first), sets the peer reference, and stores the port last. All handlers share coreObj,
 * session, sessionUtils, customerId and debugContext from the base mapper.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.EtherServerIntFIoPc;
import com.pelvanix.model.cisco.ucs.EtherServerIntFIoPcEp;
import com.pelvanix.model.cisco.ucs.EtherSwitchIntFIoPc;
import com.pelvanix.model.cisco.ucs.EtherSwitchIntFIoPcEp;
import com.pelvanix.model.cisco.ucs.FabricDceSwSrvPc;
import com.pelvanix.model.cisco.ucs.FabricDceSwSrvPcEp;
import com.pelvanix.model.cisco.ucs.FabricEthLanPc;
import com.pelvanix.model.cisco.ucs.FabricEthLanPcEp;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import javax.annotation.Nullable;

/**
 *  Maps port channel information to BundledSwitchPort
 *  port name e.g. Po53
 *  It also establish relationship among member ports
 */
public class PortChannelMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	/**
	 * Compared case-insensitively against the operational state, and only by the FEX backplane
	 * handler.
	 */
	private static final String ADMIN_DOWN = "admin-down";

	public PortChannelMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	/**
	 * Dispatches to the mapping for the underlying port channel entity type.
	 */
	@Override
	public void map() {
		// The vendor object's entity type decides which handler runs; coreObj's own entity type is
		// only logged.
		UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
		String entityType = vendorObject.getEntityType();
		logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
			coreObj.getObjectGuid(), coreObj.getEntityType(),
			((UCSEntityData) coreObj.getDataObject()).getVendorId(), entityType);
		// Any exception from a handler is logged and rethrown wrapped in a RuntimeException, so
		// the caller sees the failure and nothing further is stored by that handler.
		try {
			// Matching is exact and case-sensitive on the full containment path, with no leading
			// slash.
			if ("fabricEp/fabricLanCloud/fabricEthLan/fabricEthLanPc".equals(entityType)) {
				mapFIUplinkPortChannel();
			} else if ("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherSwitchIntFIoPc".equals(entityType)) {
				mapFEXToFIPortChannel();
			} else if ("fabricEp/fabricDceSrv/fabricDceSwSrv/fabricDceSwSrvPc".equals(entityType)) {
				mapFIToFEXPortChannel();
			} else if ("topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIoPc".equals(entityType)) {
				mapFEXBackplanePortChannel();
			} else {
				// An unknown type only logs an error; no exception is thrown and nothing is
				// stored.
				logger.error("Unsupported entity for port channel mapper {}", vendorObject.getEntityId());
			}
		}catch (Exception e) {
			logger.error("Port Channel mapper failed for " + vendorObject.getEntityId(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * /topSystem/equipmentChassis/equipmentIOCard/portGroup/etherServerIntFIoPc
	 */
	private void mapFEXBackplanePortChannel() throws Exception {
		UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
		EtherServerIntFIoPc portChannel;
		// Parsing failures and a missing operState surface as exceptions that map() wraps and
		// rethrows.
		portChannel = CommonUtils.parseObject(vendorObject.getEntityData(), EtherServerIntFIoPc.class);

		// The guid combines the manager id with the channel dn and is the key under which
		// getORCreateBSP fetches or creates the port.
		String pcGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), portChannel.getDn());
		BundledSwitchPort bundledSP = getORCreateBSP(pcGuid);
		updateManagerRef(bundledSP, coreObj, customerId);
		// The vendor id (such as Po53) serves as name, vendor id and port key alike.
		bundledSP.setName(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		bundledSP.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		bundledSP.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
		bundledSP.setPortKey(((UCSEntityData) coreObj.getDataObject()).getVendorId());

		// This handler derives both statuses from operState alone: "up" gives admin UP and oper
		// UP, "admin-down" gives DOWN and DOWN, and "down" gives admin UP with oper DOWN. Any
		// other value leaves whatever status the fetched or new port already had.
		if (portChannel.getOperState().equalsIgnoreCase("up")) {
			bundledSP.setAdministrativeStatus(AdministrativeStatus.UP);
			bundledSP.setOperationalStatus(OperationalStatus.UP);
		} else if (portChannel.getOperState().equalsIgnoreCase(ADMIN_DOWN)) {
			bundledSP.setAdministrativeStatus(AdministrativeStatus.DOWN);
			bundledSP.setOperationalStatus(OperationalStatus.DOWN);
		} else if (portChannel.getOperState().equalsIgnoreCase("DOWN")) {
			bundledSP.setAdministrativeStatus(AdministrativeStatus.UP);
			bundledSP.setOperationalStatus(OperationalStatus.DOWN);
		}

		// Iterables.transform returns a lazy view, so each epDn is read only when
		// addMemberPortsToPC iterates it.
		Iterable<String> membersDn = Iterables.transform(portChannel.getEtherServerIntFIoPcEp(),
				new Function<EtherServerIntFIoPcEp, String>() {
					@Nullable
					@Override
					public String apply(@Nullable EtherServerIntFIoPcEp input) {
						return input.getEpDn();
					}
				});
		// Adds one SWITCH_PORT reference per member dn to the port's active ports.
		addMemberPortsToPC(vendorObject, bundledSP, membersDn);

		// dn= sys/chassis-2/slot-3/fabric-A/eth-12/pc-52
		String parentDn = CiscoUtils.getUCSAncestorDn(portChannel.getDn(), 2);
		// The dn two levels above the channel dn is used as the parent FEX's dn. addToFexDevice
		// stores the FEX but only sets the device reference on bundledSP, which is persisted by
		// the store at the end.
		addToFexDevice(vendorObject, parentDn, bundledSP);

		// PeerDn=sys/switch-B/ether/pc-11/ep-2/port-4
		String peerDn = portChannel.getPeerDn();
		// A missing peer only logs an error; the port is still stored without a peer reference.
		if (peerDn != null) {
			setPeerReference(vendorObject, bundledSP, peerDn);
		} else {
			logger.error("PeerDn is null for Port-Channel {}, vendor Entity Id {}",
				bundledSP.getObjectGuid(), vendorObject.getEntityId());
		}
		// Stored last so the member, device and peer references set above are all persisted in one
		// write.
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), bundledSP, debugContext);
	}

	/**
	 * /fabricEp/fabricLanCloud/fabricEthLan/fabricEthLanPc
	 */
	private void mapFIUplinkPortChannel() throws Exception {
		UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
		FabricEthLanPc portChannel;
		portChannel = CommonUtils.parseObject(vendorObject.getEntityData(), FabricEthLanPc.class);
		String pcGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), portChannel.getDn());
		BundledSwitchPort pcSwitchPort = getORCreateBSP(pcGuid);
		updateManagerRef(pcSwitchPort, coreObj, customerId);
		pcSwitchPort.setName(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		pcSwitchPort.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		pcSwitchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
		pcSwitchPort.setPortKey(((UCSEntityData) coreObj.getDataObject()).getVendorId());

		// Unlike the backplane handler, admin and operational states come from separate fields and
		// are applied by setStatus.
		setStatus(pcSwitchPort, portChannel.getAdminState(), portChannel.getOperState());

		Iterable<String> memberPortsDn = Iterables.transform(portChannel.getFabricEthLanPcEp(),
		new Function<FabricEthLanPcEp, String>() {
			@Nullable
			@Override
			public String apply(@Nullable FabricEthLanPcEp input) {
				return input.getEpDn();
			}
		});
		addMemberPortsToPC(vendorObject, pcSwitchPort, memberPortsDn);

		// dn= sys/switch-B/pc-25
		// peerDn=sys/switch-B/slot-1/switch-ether/port-[25]
		String parentDn = CiscoUtils.getUCSAncestorDn(portChannel.getPeerDn(), 2);
		String parentGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), parentDn);
		// get() blocks until the lookup finishes; a null result means no such switch is stored.
		CiscoFabricInterconnectDevice parentSwitch =
			(CiscoFabricInterconnectDevice) sessionUtils.get(customerId, parentGuid,
			ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
		// The link is recorded both ways: the switch lists the port and is stored now, while the
		// port's device reference waits for the final store. If the switch is missing, the port is
		// stored without a device.
		if (parentSwitch != null) {
			parentSwitch.addSwitchPorts(Reference.createCanonicalRef(pcSwitchPort));
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), parentSwitch, debugContext);
			pcSwitchPort.setDevice(Reference.createCanonicalRef(parentSwitch));
		} else {
			logger.error("Parent Fabric Interconnect Switch not Present. ");
		}
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), pcSwitchPort, debugContext);
	}

	/**
	 * /topSystem/equipmentChassis/equipmentIOCard/portGroup/etherSwitchIntFIoPc
	 */
	private void mapFEXToFIPortChannel() throws Exception {
		UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
		EtherSwitchIntFIoPc portChannel;
		portChannel = CommonUtils.parseObject(vendorObject.getEntityData(), EtherSwitchIntFIoPc.class);

		String pcGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), portChannel.getDn());
		BundledSwitchPort portChannelSp = getORCreateBSP(pcGuid);
		updateManagerRef(portChannelSp, coreObj, customerId);
		portChannelSp.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		portChannelSp.setName(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		portChannelSp.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
		portChannelSp.setPortKey(((UCSEntityData) coreObj.getDataObject()).getVendorId());

		// Status comes from separate admin and operational fields via setStatus, unlike the
		// backplane handler, which uses operState only.
		setStatus(portChannelSp, portChannel.getAdminState(), portChannel.getOperState());

		Iterable<String> memberPortsDn = Iterables.transform(portChannel.getEtherSwitchIntFIoPcEp(),
				new Function<EtherSwitchIntFIoPcEp, String>() {
					@Nullable
					@Override
					public String apply(@Nullable EtherSwitchIntFIoPcEp input) {
						return input.getEpDn();
					}
				});
		addMemberPortsToPC(vendorObject, portChannelSp, memberPortsDn);

		// dn= sys/chassis-2/slot-1/fabric-A/eth-1/pc-1
		String parentDn = CiscoUtils.getUCSAncestorDn(portChannel.getDn(), 2);
		addToFexDevice(vendorObject, parentDn, portChannelSp);

		// PeerDn=sys/switch-B/ether/pc-11/ep-2/port-4
		String peerDn = portChannel.getPeerDn();
		if (peerDn != null) {
			setPeerReference(vendorObject, portChannelSp, peerDn);
		} else {
			logger.error("PeerDn is null for Port-Channel {}, vendor Entity Id {}",
				portChannelSp.getObjectGuid(), vendorObject.getEntityId());
		}
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), portChannelSp, debugContext);
	}


	/**
	 * Looks up the FEX under the guid of parentDn, adds the port to its switch ports and stores
	 * it. The port only gets a device reference here; the caller must store the port afterwards or
	 * that reference is lost. If the FEX is absent, only an error is logged.
	 */
	private void addToFexDevice(UCSEntity vendorObject, String parentDn, BundledSwitchPort portChannelSp) throws Exception {
		String parentGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), parentDn);
		CiscoFex parentDevice = (CiscoFex) sessionUtils.get(customerId, parentGuid,
			ObjectType.CISCO_FEX, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (parentDevice != null) {
			parentDevice.addSwitchport(Reference.createCanonicalRef(portChannelSp));
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), parentDevice, debugContext);
			portChannelSp.setDevice(Reference.createCanonicalRef(parentDevice));
		} else {
			logger.error("Parent Fex not Present.");
		}
	}

	/**
	 * /fabricEp/fabricDceSrv/fabricDceSwSrv/fabricDceSwSrvPc
	 */
	private void mapFIToFEXPortChannel() throws Exception {
		// FI-side channel toward a FEX: the parent switch comes from the switch id field rather
		// than from any dn.
		UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
		FabricDceSwSrvPc portChannel;
		portChannel = CommonUtils.parseObject(vendorObject.getEntityData(), FabricDceSwSrvPc.class);

		String pcGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), portChannel.getDn());
		BundledSwitchPort portChannelSp = getORCreateBSP(pcGuid);
		updateManagerRef(portChannelSp, coreObj, customerId);
		portChannelSp.setName(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		portChannelSp.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());
		portChannelSp.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
		portChannelSp.setPortKey(((UCSEntityData) coreObj.getDataObject()).getVendorId());

		setStatus(portChannelSp, portChannel.getAdminState(), portChannel.getOperState());

		Iterable<String> memberDn = Iterables.transform(portChannel.getFabricDceSwSrvPcEp(),
				new Function<FabricDceSwSrvPcEp, String>() {
					@Nullable
					@Override
					public String apply(@Nullable FabricDceSwSrvPcEp input) {
						return input.getEpDn();
					}
				});
		addMemberPortsToPC(vendorObject, portChannelSp, memberDn);

		//dn=sys/switch-A/slot-1/switch-ether/pc-1
		String parentDn = CiscoUtils.getFabricInterconnectId(portChannel.getSwitchId());
		String parentGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), parentDn);
		CiscoFabricInterconnectDevice parentSwitch =
			(CiscoFabricInterconnectDevice) sessionUtils.get(customerId, parentGuid,
			ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
		// The parent switch is updated and stored before the port. On a missing switch the port is
		// still stored, just without a device.
		if (parentSwitch != null) {
			parentSwitch.addSwitchPorts(Reference.createCanonicalRef(portChannelSp));
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), parentSwitch, debugContext);
			portChannelSp.setDevice(Reference.createCanonicalRef(parentSwitch));
		} else {
			logger.error("Parent Fabric Interconnect Switch not Present. ");
		}

		// PeerDn=sys/switch-B/ether/pc-11/ep-2/port-4
		String peerDn = portChannel.getPeerDn();
		if (peerDn != null) {
			setPeerReference(vendorObject, portChannelSp, peerDn);
		} else {
			logger.error("PeerDn is null for Port-Channel {}, vendor Entity Id {}",
				portChannelSp.getObjectGuid(), vendorObject.getEntityId());
		}
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), portChannelSp, debugContext);
	}

	/**
	 * Set peer details
	 */
	private void setPeerReference(UCSEntity vendorObject, BundledSwitchPort portChannelSp, String peerDn) {
		// The peer dn is turned into a guid under the same manager, and a BUNDLED_SWITCH_PORT
		// reference to it becomes the port's switch-port base.
		String peerGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), peerDn);
		Reference peerRef = sessionUtils.createRef(customerId, peerGuid, ObjectType.BUNDLED_SWITCH_PORT);
		portChannelSp.setSwitchPortBase(peerRef);
	}

	/**
	 * Add list of switch port to BSP
	 */
	private void addMemberPortsToPC(UCSEntity vendorObject, BundledSwitchPort pcSwitchPort, Iterable<String> memberPortsDn) {
		// Each member dn yields one SWITCH_PORT reference under the same manager id, appended to
		// the port's active ports. An empty member list adds nothing.
		for (String memberDn : memberPortsDn) {
			String portGuid = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), memberDn);
			Reference portRef = sessionUtils.createRef(customerId, portGuid, ObjectType.SWITCH_PORT);
			pcSwitchPort.getActivePorts().add(portRef);
		}
	}
}

/*
 * Maps a Cisco L3 switch entity carrying per-port VLAN text onto the stored switch ports. The
 * subclass parses the content into a map from port id to VLANs. Each port is then loaded, its
 * VLANs are replaced, its access VLAN is derived from its mode and VLAN count, and it is stored
 * again. Ports not found are skipped, and empty content ends mapping early.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for Vlan Mapper.
 * 
 */
public abstract class AbstractVlanMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

	public AbstractVlanMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
				coreObj.getVendorObject().getEntityType());

		String content = coreObj.getVendorObject().getEntityData();
		// Empty content returns before parsing, so the stored ports keep their current VLANs.
		if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) {
			return;
		}

		try {
			// Keys are port ids as the subclass parses them; they are combined with the manager id
			// to find the port guid.
			Map<String, List<Vlan>> portVlansMap = getPortVlansMap(content);
			logger.info("port vlans map is {}", portVlansMap);
			// Ports are updated one at a time; an exception on one port stops the loop, leaving
			// earlier ports stored and later ones untouched.
			for (Map.Entry<String, List<Vlan>> entry : portVlansMap.entrySet()) {
				updatePortVlans(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
					coreObj.getVendorObject().getEntityType(), SwitchPort.ENTITY_TYPE);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}
	}

	protected abstract Map<String, List<Vlan>> getPortVlansMap(String content);

	protected void updatePortVlans(String portId, List<Vlan> vlans) throws Exception {
		// The subclass decides whether the id names a port channel, which selects the bundled
		// switch port type for the lookup.
		boolean portChannel = isPortChannel(portId);
		SwitchPort sp = (SwitchPort)sessionUtils.get(customerId, CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), portId), portChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
		// A missing port is skipped rather than created, so VLANs for ports not yet stored are
		// lost for this pass.
		if(sp == null) {
			logger.debug("SwitchPort not arrived yet {}", portId);
			return;
		}
		
		logger.info("Using switchport {}", portId);
		// The set is replaced, not merged, so VLANs no longer reported are removed.
		sp.setVlans(new HashSet<>());
		for (Vlan vlan : vlans) {
			sp.addVlan(vlan);
		}
		// Must run after the VLANs are replaced, because the access VLAN is read from the new set.
		setAccessVlan(sp);
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);

	}
	private void setAccessVlan(SwitchPort sp) {
		// An ACCESS port with exactly one VLAN, say 10, gets VLAN 10 as its access VLAN; with zero
		// or with two or more it gets none, and an error is logged.
		if (SwitchPortMode.ACCESS.equals(sp.getMode())) {
			if (sp.getVlans().size() == 1 ) {
				sp.setAccessVlan(sp.getVlans().iterator().next());
			} else {
				sp.setAccessVlan(null);
				logger.error("More than 1 vlans set on access port {}, vlans {}", sp.getModelKey(), sp.getVlans());
			}
		} else {
			// Ports in any other mode, or with no mode, never keep an access VLAN.
			sp.setAccessVlan(null);
		}
	}

	/**
	 * Subclasses decide from the port id text whether the port is a port channel.
	 */
	protected abstract boolean isPortChannel(String portId);
}

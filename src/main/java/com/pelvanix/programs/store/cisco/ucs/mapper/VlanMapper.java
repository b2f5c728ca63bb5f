/*
 * Turns an adaptor VLAN entity into a one-id VLAN range and adds it to the bundled switch port it
 * belongs to. The port is found by the guid from the manager id and the DN that getUCSAncestorDn
 * returns for the VLAN's dn at level 1. The VLAN is not stored on its own and is kept only through
 * the port.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.AdaptorVlan;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class VlanMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	public VlanMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
				 coreObj.getEntityType(), ((UCSEntityData)coreObj.getDataObject()).getVendorId(), ((UCSEntity)coreObj.getVendorObject()).getEntityType());
	 	
		// A new Vlan is built on each call. Only the two adaptor VLAN types fill it; for any other
		// type nothing is stored.
		Vlan vlan = new Vlan();
		if("topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorExtEthIf/adaptorVlan".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())
				||"topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorHostEthIf/adaptorVlan".equals(((UCSEntity)coreObj.getVendorObject()).getEntityType())) {
			AdaptorVlan adaptorVlan  = CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), AdaptorVlan.class);
			// Start and end both take the parsed id, so an id of "100" gives the range 100 to 100.
			// This parse sits outside the try, so a non-numeric id throws out of map().
			vlan.setStart(Integer.parseInt(adaptorVlan.getId()));
			vlan.setEnd(Integer.parseInt(adaptorVlan.getId()));
			try {
				BundledSwitchPort bsp = (BundledSwitchPort) sessionUtils.get(customerId,
						CiscoUtils.getObjectGuid(((UCSEntity)coreObj.getVendorObject()).getManagerId(), CiscoUtils.getUCSAncestorDn(adaptorVlan.getDn(),1)),
						ObjectType.BUNDLED_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
				// With no bundled port stored, the VLAN is dropped without a warning.
				if(bsp != null) {
					bsp.addVlan(vlan);
					session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), bsp, debugContext);
				}
			} catch (Exception e) {
				// Unlike the other mappers, lookup and store errors here are only logged, so map()
				// returns normally.
				logger.warn("fetching server threw exception", e);
			}
		}
	}
}

/*
 * Turns one UCS chassis entity into a canonical CiscoUCSChassis. It parses the entity's data into
 * an EquipmentChassis and fetches the existing canonical chassis with the same guid through
 * sessionUtils, creating one if none exists. It then refreshes the manager ref and descriptive
 * fields and stores the result as canonical through the session.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSChassis;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.EquipmentChassis;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class ChassisMapper extends CiscoUCSEntityMapper<UCSEntityModel>{
	

	public ChassisMapper(UCSEntityModel coreObj, ISession session,
			int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId,executor);
	}

	@Override
	public void map() {
		logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(),coreObj.getEntityType(),((UCSEntityData)coreObj.getDataObject()).getVendorId(),((UCSEntity)coreObj.getVendorObject()).getEntityType());
		// Parsing runs outside the try, so an exception from it is neither logged nor wrapped by
		// this method.
		EquipmentChassis chassis = (EquipmentChassis)CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(),EquipmentChassis.class);
		try {
			CiscoUCSChassis ciscoUCSChassis = (CiscoUCSChassis)sessionUtils.get(customerId, coreObj.getObjectGuid(), ObjectType.CISCO_UCS_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
			// A null lookup result means no canonical chassis exists for this guid yet. Only a new
			// chassis gets its guid and model key set; an existing one keeps its own.
			if(ciscoUCSChassis==null){
				ciscoUCSChassis = new CiscoUCSChassis();
				ciscoUCSChassis.setObjectGuid(coreObj.getObjectGuid());
				setModelKey(ciscoUCSChassis);
			}
			// The manager ref and every field below are rewritten on each run, for new and
			// existing chassis alike, so later runs overwrite earlier values.
			updateManagerRef(ciscoUCSChassis,coreObj,customerId);
			ciscoUCSChassis.setName(coreObj.getObjectGuid());
			ciscoUCSChassis.setVendorId(((UCSEntityData)coreObj.getDataObject()).getVendorId());
			// The chassis id is the parsed dn, and the vendor string is passed through VendorType
			// normalization before being set.
			ciscoUCSChassis.setChassisId(chassis.getDn());				
			ciscoUCSChassis.setVendor(VendorType.getNormalizedVendorName(chassis.getVendor()));
			ciscoUCSChassis.setSerial(chassis.getSerial());
			ciscoUCSChassis.setModel(chassis.getModel());
			session.store(customerId,BaseCoreEntity.PropertyName._canonical.name(), ciscoUCSChassis, debugContext);			
		}catch(Exception e){
			logger.error("mapping chassis threw exception",e);
			throw new RuntimeException(e);
		}				
	}
	

}

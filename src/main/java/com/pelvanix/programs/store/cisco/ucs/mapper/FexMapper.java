/*
 * Creates or updates the canonical fex entity for an IO card vendor object. It reuses a stored fex
 * when one exists, otherwise builds a new one with guid and model key. It then sets the manager
 * reference, name and vendor id. For chassis IO cards it also copies serial, model and normalized
 * vendor, and links the fex to its parent chassis. Fetch and store failures are rethrown as
 * RuntimeException.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoFex;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSChassis;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.EquipmentIOCard;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

/**
 * Mapper which creates fex entity out of EquipmentIOCard
 *
 */
public class FexMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	public FexMapper(UCSEntityModel coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map()
	{
		UCSEntityData dataObject = (UCSEntityData) coreObj.getDataObject();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), dataObject.getVendorId(),
				coreObj.getVendorObject().getEntityType());
		CiscoFex ciscoFex = null;
		try
		{
			// Reusing the stored fex keeps any fields this method does not set at their loaded
			// values.
			ciscoFex = (CiscoFex)sessionUtils.get(customerId, coreObj.getObjectGuid(), ObjectType.CISCO_FEX, BaseCoreEntity.PropertyName._canonical.name()).get();
			if(ciscoFex == null)
			{
				ciscoFex = new CiscoFex();
				// The guid and model key must be set here because
				// Reference.createCanonicalRef(ciscoFex) below builds the chassis link from this
				// object.
				ciscoFex.setObjectGuid(coreObj.getObjectGuid());
				setModelKey(ciscoFex);
			}
		}catch(Exception e)
		{
			logger.error("error fetching fex", e);
			throw new RuntimeException(e);
		}

		updateManagerRef(ciscoFex, coreObj, customerId);

		// The name and the vendor id both take the vendor id.
		ciscoFex.setName(dataObject.getVendorId());
		ciscoFex.setVendorId(dataObject.getVendorId());

		//Chassis IO card: take serial, model and vendor from the parsed IO card
		if("topSystem/equipmentChassis/equipmentIOCard".equals(coreObj.getVendorObject().getEntityType()) )
		{
			EquipmentIOCard ioCard = (EquipmentIOCard) CommonUtils.parseObject(((UCSEntity)coreObj.getVendorObject()).getEntityData(), 
					EquipmentIOCard.class);
			ciscoFex.setSerial(ioCard.getSerial());
			ciscoFex.setModel(ioCard.getModel());
			ciscoFex.setVendor(VendorType.getNormalizedVendorName(ioCard.getVendor()));

			//Topology for FEX is already present in Vendor Object, we just need to update FEX to chassis relationship
			try
			{

				// The parent chassis DN is the ancestor one level above the IO card's DN, resolved
				// under the same manager.
				CiscoUCSChassis chassis = (CiscoUCSChassis) sessionUtils.get(customerId, 
						CiscoUtils.getObjectGuid(((UCSEntity)coreObj.getVendorObject()).getManagerId(),
								CiscoUtils.getUCSAncestorDn(ioCard.getDn(), 1)),  ObjectType.CISCO_UCS_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
				// With no stored chassis there is no link, but the fex is still stored below.
				if(chassis != null)
				{
					chassis.addCiscoChassisFex(Reference.createCanonicalRef(ciscoFex));
					// The chassis is stored with its fex link before the fex itself is stored.
					session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), chassis, debugContext);
				}

			}catch(Exception e)
			{
				logger.warn("fetching chassis threw exception", e);
				throw new RuntimeException(e);
			}

		}else if("topSystem/equipmentFex/equipmentIOCard".equals( 
				coreObj.getVendorObject().getEntityType() ))
		{
			// A fex-hosted IO card only logs here. The fex is still stored, but without serial,
			// model, vendor or chassis link.
			logger.error("This type of fex (topSystem/equipmentFex/equipmentIOCard) is not supported..");
		}

		try
		{
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ciscoFex, debugContext);
		}catch(Exception e)
		{
			logger.error("storing fex threw exception", e);
			throw new RuntimeException(e);
		}
	}

}

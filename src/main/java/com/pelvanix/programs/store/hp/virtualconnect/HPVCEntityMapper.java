/*
 * Shared base for the HP Virtual Connect mappers. Its constructor writes a vendor id onto the data
 * object before any subclass code runs, so each subclass's map can read it back through
 * getVendorId. It also supplies the manager reference, a switch port lookup-or-create, and
 * colon-separated line parsing, which the mappers call from map.
 */
package com.pelvanix.programs.store.hp.virtualconnect;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HPVCEntityMapper <T extends BaseCoreEntity> extends AbstractModelObjectMapper <T> {

	/**
	 * The logger is named after this base class, so messages from every subclass are logged under
	 * this one logger name.
	 */
	public final Logger logger = LoggerFactory.getLogger(HPVCEntityMapper.class);

	protected HPVCEntityMapper (T coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super (coreObj, session, customerId, executor);

		UCSEntity vendorObj = (UCSEntity) coreObj.getVendorObject();
		// Combines the vendor entity type and entity id into one id; the enclosure and
		// interconnect mappers later copy it onto the objects they store.
		String vendorId = CiscoUtils.getEntityId(vendorObj.getEntityType(), vendorObj.getEntityId());
		coreObj.getDataObject().setVendorId(vendorId);
	}

	protected final void updateManagerRef(BaseDataEntity entity, UCSEntityModel obj, int customerId) {
		UCSEntity vendorObj = (UCSEntity) obj.getVendorObject();
		// Only the hostname part of the manager id is used. storeManager in the store program uses
		// the same value as the HPVCManager guid, so this reference and the stored manager agree.
		String entityDesc = CommonUtils.extractHostname(vendorObj.getManagerId());
		logger.info("Storing HPVC manager ref {} for {}", entityDesc, ((UCSEntityData)obj.getDataObject()).getObjectGuid());
		Reference managerRef = sessionUtils.createRefWithName(customerId, entityDesc, ObjectType.HP_VIRTUALCONNECT_MANAGER, entityDesc);
		entity.setManager(managerRef);
	}

	protected SwitchPort getORCreateSwitchPort(String guid) throws  Exception {
		SwitchPort sp = (SwitchPort) sessionUtils.get(customerId, guid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (sp != null) {
			// An existing port keeps its stored fields, but its subtypes are replaced, not
			// extended, with STANDARD_SWITCH_PORT.
			sp.setObjectSubTypesEnum(new ObjectType[]{ObjectType.STANDARD_SWITCH_PORT});
		}
		else {
			sp = new SwitchPort();
			sp.setObjectSubTypesEnum(new ObjectType[]{ObjectType.STANDARD_SWITCH_PORT});
			sp.setObjectGuid(guid);
			sp.setModelKey(sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.SWITCH_PORT));
		}
		return sp;
	}

	/**
	 * Returns the trimmed text after the first colon, e.g. "Serial Number   : ABC" gives "ABC". A
	 * colon as the last character, or an empty line, gives null, and a line with no colon (k is
	 * -1) comes back whole and trimmed.
	 */
	public static String getVal(String line) {
		int k = line.indexOf(":");
		if (line.length() > k + 1) {
			String val = line.substring(k + 1).trim();
			return val;
		}
		return null;
	}

	protected boolean isEmpty(String entityData, String entityType, String entityId) {
		if (StringUtils.isEmpty(entityData)) {
			logger.warn("Content for entity {} type {} missing", entityId, entityType);
			return true;
		}
		return false;
	}
}

/*
 * Maps HP Virtual Connect entities into the canonical model. It picks a mapper from the vendor
 * object's entity type string, and that mapper builds and stores the canonical objects. It also
 * keeps one HPVCManager per manager hostname, created only when absent, and hands out references
 * to that manager keyed by the same hostname. The data-object store step does nothing and reports
 * success, so only the mappers' own session.store calls persist results.
 */
package com.pelvanix.programs.store.hp.virtualconnect;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPVCManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.hp.BaseHPStoreConfigProgram;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCEnclosureMapper;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCInterconnectMapper;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCServerMapper;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCServerPortMapper;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCServerPortToUplinkPortMapper;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCUplinkPortMapper;
import com.pelvanix.programs.store.hp.virtualconnect.mapper.HPVCVlanMapper;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class HPVCEntityStoreConfigProgram extends BaseHPStoreConfigProgram<UCSEntityModel, UCSEntityData> {

	@Override
	protected UCSEntityModel createCoreEntityInstance() {
		return new UCSEntityModel();
	}

	@Override
	protected UCSEntityData getOrCreateDataEntityInstance(UCSEntityModel coreObj, int customerId) {
		// Returns a fresh, empty data entity on every call; neither the core object nor the
		// customer id is read.
		UCSEntityData uced = new UCSEntityData();
		return uced;
	}

	/**
	 * Map VCEntity instance into Canonical/Data model
	 *
	 * @param coreObj
	 * @param customerId
	 * @param sdms
	 */
	@Override
	protected void doMap(UCSEntityModel coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {

		// Entity types are matched exactly and case-sensitively, e.g. a vendor object of type
		// "Interconnect" goes to HPVCInterconnectMapper, and "Blade" goes to the server mapper.
		// Each branch builds a new mapper, whose constructor sets the vendor id, and then calls
		// map on it.
		try {
			if ("Enclosure".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				HPVCEnclosureMapper mapper = new HPVCEnclosureMapper(coreObj, session, customerId, executor);
				mapper.map();
			} else if ("Interconnect".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				HPVCInterconnectMapper mapper = new HPVCInterconnectMapper(coreObj, session, customerId, executor);
				mapper.map();
			} else if ("Blade".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				HPVCServerMapper mapper = new HPVCServerMapper(coreObj, session, customerId, executor);
				mapper.map();
			} else if ("ServerPort".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				// Only the server port mapper takes a SwitchPortUtils, so the search utilities are
				// built in this branch alone, anew on each call.
				SwitchPortUtils switchPortUtils = new SwitchPortUtils(session, new SearchUtils(dataModel, StoreProgramLibrary.schema, configStore, metricStore, esClient, true));
				HPVCServerPortMapper mapper = new HPVCServerPortMapper(coreObj, session, customerId, executor, switchPortUtils);
				mapper.map();
			} else if ("UplinkPort".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				HPVCUplinkPortMapper mapper = new HPVCUplinkPortMapper(coreObj, session, customerId, executor);
				mapper.map();
			} else if ("PortVlanMap".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				HPVCVlanMapper mapper = new HPVCVlanMapper(coreObj, session, customerId, executor);
				mapper.map();
			} else if ("ServerToUplinkPortMap".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
				HPVCServerPortToUplinkPortMapper mapper = new HPVCServerPortToUplinkPortMapper(coreObj, session, customerId, executor);
				mapper.map();
			} else {
				// Unrecognised types are only logged: nothing is stored and no exception is
				// raised.
				logger.warn("HPVC: Uninteresting Entity Type " + ((UCSEntity) coreObj.getVendorObject()).getEntityType());
			}
		} catch (Throwable e) {
			logger.error("HPVC:: tried mapping but it threw exception:" + ((UCSEntity) coreObj.getVendorObject()).getEntityId(), e);
			// Runtime exceptions and errors are rethrown as they are, and checked ones are wrapped
			// in RuntimeException. A mapping failure therefore still reaches the caller after the
			// entity id has been logged.
			Throwables.propagate(e);
		}
	}

	@Override
	protected String getVendorType() {
		return VendorType.hp.name();
	}

	@Override
	protected boolean doStoreDataObject(UCSEntityModel obj, int customerId, List<SelfDescribingMessageDO> sdms) {
		return true;
	}

	@Override
	protected Reference getManagerRef(UCSEntityModel newObj, int customerId) {
		// Both the id and the name of the reference are the hostname from the manager id, with
		// type HP_VIRTUALCONNECT_MANAGER.
		UCSEntity vendorObj = (UCSEntity) newObj.getVendorObject();
		String entityDesc = CommonUtils.extractHostname(vendorObj.getManagerId());
		Reference ref = sessionUtils.createRefWithName(customerId, entityDesc, ObjectType.HP_VIRTUALCONNECT_MANAGER, entityDesc);
		return ref;
	}

	@Override
	protected void storeManagerRef(UCSEntityModel obj, int customerId) {
		storeManager(obj, customerId);
	}

	private void storeManager(UCSEntityModel obj, int customerId) {
		UCSEntity vendorObj = (UCSEntity) obj.getVendorObject();
		String managerId = CommonUtils.extractHostname(vendorObj.getManagerId());
		logger.info("Creating HPVC manager {}", managerId);
		try {
			// Looks the manager up in the canonical view by hostname. An existing manager is left
			// untouched, so its fields are never refreshed from a later vendor object.
			HPVCManager manager = (HPVCManager) sessionUtils.get(customerId, managerId, ObjectType.HP_VIRTUALCONNECT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
			if (manager == null) {
				manager = new HPVCManager();
				// Guid, name, IP address and manager id all take the hostname. getManagerRef and
				// updateManagerRef put this same value in their references, so those references
				// point at this object.
				manager.setObjectGuid(managerId);
				manager.setName(managerId);
				manager.setIpAddress(managerId);
				manager.setManagerId(managerId);
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager, DebugContext.create(getClass().getName()));
			}
		} catch (Exception exception) {
			// Any checked exception from the lookup or the store is wrapped, so it escapes as
			// unchecked.
			throw new RuntimeException(exception);
		}
	}
}

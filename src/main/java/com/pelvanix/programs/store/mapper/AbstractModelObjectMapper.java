package com.pelvanix.programs.store.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.Inventory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for mapping vendor object to common data model object.
 * 
 * @param <T>
 *            the core object
 */
public abstract class AbstractModelObjectMapper<T extends BaseCoreEntity> {

	protected final T coreObj;
	protected final int customerId;
	protected final ListeningExecutorService executor;
	protected final Logger LOG = LoggerFactory.getLogger(getClass());
	protected final DataModel dataModel;
	protected final ISession session;
	protected final SessionUtils sessionUtils;
	protected final DebugContext debugContext;
	protected final IEntityAssociationService entityAssociationService;

	/**
	 * Instantiates a new abstract model object mapper.
	 * 
	 * @param coreObj
	 *            the core object
	 * @param session
	 *            the session
	 * @param customerId
	 *            the customer id
	 * @param executor
	 *            the executor
	 */
	protected AbstractModelObjectMapper(T coreObj, ISession session,
			int customerId, ListeningExecutorService executor) {
		Preconditions.checkNotNull(coreObj, "Core Object");
		Preconditions.checkNotNull(coreObj.getVendorObject(), "Vendor Object");
		Preconditions.checkNotNull(coreObj.getDataObject(), "Data Object");
		Preconditions.checkNotNull(session, "ISession");

		this.coreObj = coreObj;
		// The data object takes the core object's guid here, so every mapper sees matching guids
		// before map() runs.
		this.coreObj.getDataObject()
				.setObjectGuid(this.coreObj.getObjectGuid());
		this.session = session;
		this.customerId = customerId;
		this.executor = executor;
		try {
			// Each mapper loads its own data model from resources; a checked failure is rethrown
			// unchecked, so construction either fully succeeds or throws.
			this.dataModel = DataModelFactory.createFromResources();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
		this.sessionUtils = new SessionUtils(this.session);
		this.entityAssociationService = new EntityAssociationService(session);
		this.debugContext = DebugContext.create(getClass().getName());
	}

	/**
	 * Method for mapping the vendor core object to the appropriate data model
	 * object
	 */
	public abstract void map();

	/**
	 * Update manager ref.
	 * 
	 * @param entity
	 *            the entity
	 * @param vendorManagerId
	 *            the vendor manager id
	 * @param customerId
	 *            the customer id
	 * @param objectType
	 *            the object type
	 */
	protected final void updateManagerRef(BaseDataEntity entity,
			String vendorManagerId, int customerId, ObjectType objectType) {
		Reference reference = getManagerReference(vendorManagerId, customerId,
				objectType);
		entity.setManager(reference);
	}

	/**
	 * Update associated manager ref.
	 * 
	 * @param entity
	 *            the entity
	 * @param vendorManagerId
	 *            the vendor manager id
	 * @param customerId
	 *            the customer id
	 * @param objectType
	 *            the object type
	 */
	protected final void updateAssociatedManagerRef(BaseDataEntity entity,
			String vendorManagerId, int customerId, ObjectType objectType) {
		Reference reference = getManagerReference(vendorManagerId, customerId,
				objectType);
		entity.addAssociatedManager(reference);
	}

	/**
	 * Returns the manager reference
	 * 
	 * @param vendorManagerId
	 * @param customerId
	 * @param objectType
	 * @return manager reference
	 */
	protected Reference getManagerReference(String vendorManagerId,
			int customerId, ObjectType objectType) {
		// Only the hostname is kept and used as both id and name, so different forms of the same
		// host resolve to one manager reference.
		String managerId = CommonUtils.extractHostname(vendorManagerId);
		Reference reference = sessionUtils.createRefWithName(customerId,
				managerId, objectType, managerId);
		return reference;
	}

	/**
	 * Retrieve Device inventory and update the manager associated with it
	 * 
	 * @param entity
	 *            entity having reference to manager
	 * @param customerId
	 *            the customer id
	 * @param inventoryType
	 *            inventory type
	 * @throws Exception
	 */
	protected final void updateDeviceInventoryInManager(BaseDataEntity entity,
			int customerId, String inventoryType) throws Exception {
		Reference mgrRef = entity.getManager();
		// Without a manager there is nothing to attach the inventory to, so nothing is stored.
		if (mgrRef == null) {
			LOG.info("No manager ref set in entity: {}", entity.getModelKey());
			return;
		}

		ModelKey mgrMK = mgrRef.getModelKey();
		String mgrId = mgrRef.getObjectGuid();

		String inventoryGuid = ModelUtils.getInventoryGuid(inventoryType, mgrId);

		// Blocks until the config store returns the id; the guid is derived from inventory type
		// and manager, so each manager has one inventory per type.
		Long inventoryId = session.getConfigStore()
				.getOrCreateObjectIdWithStatus(customerId, inventoryGuid).get()
				.getLeft();
		// The inventory type must be a key in this map, or get returns null and getLeft throws.
		ObjectType objectType = ModelConstants.inventoryMessageObjectType.get(
				inventoryType).getLeft();
		ObjectType inventoryObjType = dataModel.getInventoryType(objectType);
		ModelKey inventoryMK = ModelKey.create(customerId,
				inventoryObjType.getNumber(), inventoryId);

		Reference inventoryRef = Reference.createRef(inventoryMK, inventoryGuid,
				BaseCoreEntity.PropertyName._canonical.name());

		boolean inventoryChanged = false;
		List<String> memberMKs = new ArrayList<String>();

		String memberMK = entity.getModelKey().getKey();
		InventoryData inventoryData = (InventoryData) session.get(inventoryMK,
				BaseCoreEntity.PropertyName._canonical.name()).get();
		// A new inventory starts with no members and takes the manager and entity type from this
		// call.
		if (inventoryData == null) { // new inventory ?
			inventoryData = new InventoryData();
			inventoryData.setModelKey(inventoryMK);
			inventoryData.setObjectGuid(inventoryGuid);
			inventoryData.setManager(mgrRef);
			inventoryData.setEntityType(InventoryData.createEntityType(objectType));
		} else { // retrieve existing members
			List<String> existingMembers = inventoryData.getInventory()
					.getMemberModelKeyList();
			if (existingMembers != null) {
				memberMKs.addAll(existingMembers);
			}
		}

		// The contains check keeps member keys unique, so calling this again for the same entity
		// does not rewrite the inventory.
		if (!memberMKs.contains(memberMK)) {
			memberMKs.add(memberMK);
			inventoryChanged = true;
		}

		if (inventoryChanged) {
			Inventory inventory = Inventory.newBuilder()
					.setModelKey(inventoryMK.getKey()).setManagerKey(mgrMK.getKey())
					.addAllMemberModelKey(memberMKs).build();
			inventoryData.setInventory(inventory);
			// The inventory is stored before the manager is touched; if the manager lookup fails,
			// the inventory keeps the new member anyway.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), inventoryData,
					debugContext);
			LOG.info(
					"Added to device inventory {} with manager {}. Final inventory: {}",
					inventoryRef, mgrRef, memberMKs);
		}

		BaseManager manager = (BaseManager) session.get(mgrMK,
				BaseCoreEntity.PropertyName._canonical.name()).get();
		if (manager != null) {
			// The manager is written only when addInventory returns true, which avoids a store on
			// every call.
			if (manager.addInventory(inventoryRef)) {
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager,
						debugContext);
				LOG.info("Added inventory {} to manager {}. Final inventory: {}",
						inventoryRef, mgrRef, manager.getInventorySet());
			}
		} else {
			// A missing manager is only logged; nothing is thrown and the stored inventory is not
			// rolled back.
			LOG.error("Could not add inventory {} to manager  {}", inventoryRef,
					mgrRef);
		}
	}

}

package com.pelvanix.programs.store.pan;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.pan.PanEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.BasePANCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

/**
 * The Base Store Config Program for PAN.
 * 
 * @param <E>
 *            Core PAN Entity
 */
public abstract class BasePANStoreConfigProgram<E extends BasePANCoreEntity<?>>
		extends GenericStoreConfigProgram<E> {

	@Override
	protected Reference getManagerRef(E newObj, int customerId) {
		PanEntity vendorObject = newObj.getVendorObject();
		// The manager id is reduced to its hostname, matching how the mapper builds manager
		// references, so both resolve to the same manager.
		String managerId = CommonUtils.extractHostname(vendorObject
				.getManagerId());
		return getManagerRef(managerId, customerId);
	}

	/**
	 * Returns the manager reference.
	 * 
	 * @param managerId
	 *            the manager id
	 * @param customerId
	 *            the customer id
	 * @return the manager ref
	 */
	protected Reference getManagerRef(String managerId, int customerId) {
		// The hostname is both parts of the guid and the name, so one host always yields the same
		// manager guid.
		return ProgramUtils.createCanonicalRef(this.configStore, customerId,
				new GenericGuid(managerId, managerId).getGuid(),
				"com.pelvanix.model.core.PANManager.config", managerId);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Override this method to store additional PAN specific information.
	 */
	@Override
	protected void storeVendorEntity(E entity, String propertyName,
			long timestamp, ConfigKey key) {
		// Nothing to do in the base class
	}

	/**
	 * Generate guid with manager ID and resource guid.
	 * 
	 * @param managerId
	 * @param vendorId
	 * @return the generated guid
	 */
	protected String generateGuid(String managerId, String vendorId) {
		// The vendor id comes first and the manager id second, the same order createDeviceGroupRef
		// uses, so guids from both match.
		return new GenericGuid(vendorId, managerId).getGuid();
	}

	/**
	 * Returns the canonical reference for the device group reference in PAN
	 * entity after fetching model key from config store.
	 * 
	 * @param panReference
	 *            the PAN reference
	 * @param customerId
	 *            the customer id
	 * @param managerId
	 *            the manager id
	 * @return the canonical reference of the device group
	 * @throws Exception
	 */
	protected Reference createDeviceGroupRef(PanReference panReference,
			int customerId, String managerId) throws Exception {

		// A null PAN reference gives a null reference. The device group guid includes the manager
		// id, so equal entity ids under different managers stay distinct.
		return (panReference == null) ? null : ConfigStoreUtils
				.getOrCreateReference(this.configStore, customerId,
						new GenericGuid(panReference.getEntityId(), managerId)
								.getGuid(), ObjectType.PAN_DEVICE_GROUP,
						panReference.getName());
	}

	@Override
	protected String getVendorType() {
		return VendorType.pan.getVendorName();
	}

	@Override
	protected boolean shouldStoreVendorEntity() {
		// Returns false; storeVendorEntity in this class does nothing.
		return false;
	}
}

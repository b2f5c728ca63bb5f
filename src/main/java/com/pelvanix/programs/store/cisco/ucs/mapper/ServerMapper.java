/*
 * Maps a blade or rack-unit server record onto a stored CiscoServerDevice. The device is fetched
 * under the core object's guid or created fresh, given a manager reference, name and vendor id,
 * and filled from the parsed vendor data. Blades also get a chassis reference, and an already
 * stored chassis gets a back-reference to the blade. The device is stored last, and fetch or store
 * failures are rethrown unchecked.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoServerDevice;
import com.pelvanix.model.cisco.core.ucs.CiscoUCSChassis;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.ComputeBlade;
import com.pelvanix.model.cisco.ucs.ComputeRackUnit;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class ServerMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

	public ServerMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		String vendorId = ((UCSEntityData) coreObj.getDataObject()).getVendorId();
		String objectGuid = coreObj.getObjectGuid();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
			objectGuid, coreObj.getEntityType(), vendorId, ((UCSEntity) coreObj.getVendorObject()).getEntityType());

		CiscoServerDevice serverDevice;
		try {
			// get() blocks on the lookup; a failure is logged and rethrown as a RuntimeException,
			// so no partial device is stored.
			serverDevice = (CiscoServerDevice) sessionUtils.get(customerId, objectGuid,
				ObjectType.CISCO_SERVER_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
		} catch (Exception e1) {
			logger.error("error fetching server", e1);
			throw new RuntimeException(e1);
		}
		// A null result means the server is new; only a new device gets its guid and model key set
		// here.
		if (serverDevice == null) {
			serverDevice = new CiscoServerDevice();
			serverDevice.setObjectGuid(objectGuid);
			setModelKey(serverDevice);
		}
		updateManagerRef(serverDevice, coreObj, customerId);
		// The name is the object guid, not the vendor id.
		serverDevice.setName(objectGuid);
		serverDevice.setVendorId(vendorId);

		// Only blades carry model, serial, normalized vendor name and a chassis link; rack units
		// set none of these.
		if ("topSystem/equipmentChassis/computeBlade".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
			//parse data based on underline vendor object
			ComputeBlade computeBlade = CommonUtils.parseObject(((UCSEntity)
				coreObj.getVendorObject()).getEntityData(), ComputeBlade.class);
			serverDevice.setModel(computeBlade.getModel());
			serverDevice.setSerial(computeBlade.getSerial());
			serverDevice.setVendor(VendorType.getNormalizedVendorName(computeBlade.getVendor()));
			serverDevice.setDn(computeBlade.getDn());
			serverDevice.setAvailableMemory(computeBlade.getAvailableMemory());
			// This chassis instance gets just guid, manager reference and model key so a canonical
			// reference can be built from it; it is not stored itself.
			CiscoUCSChassis chassis = new CiscoUCSChassis();
			// The chassis dn is the blade dn one level up, under the same manager id.
			String chassisGuid = CiscoUtils.getObjectGuid(((UCSEntity) coreObj.getVendorObject()).getManagerId(), CiscoUtils.getUCSAncestorDn(computeBlade.getDn(), 1));
			chassis.setObjectGuid(chassisGuid);
			updateManagerRef(chassis, coreObj, customerId);
			setModelKey(chassis);
			serverDevice.setChassis(Reference.createCanonicalRef(chassis));
			serverDevice.setNumOfAdaptors(computeBlade.getNumOfAdaptors());
			serverDevice.setNumOfCores(computeBlade.getNumOfCores());
			serverDevice.setNumOfCoresEnabled(computeBlade.getNumOfCoresEnabled());
			serverDevice.setNumOfCpus(computeBlade.getNumOfCpus());
			serverDevice.setNumOfEthHostIfs(computeBlade.getNumOfEthHostIfs());
			serverDevice.setTotalMemory(computeBlade.getTotalMemory());
			try {
				CiscoUCSChassis ucsChassis = (CiscoUCSChassis) sessionUtils.get(customerId, chassisGuid,
					ObjectType.CISCO_UCS_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
				// The stored chassis, if any, is updated and saved before the server itself. If it
				// is absent, the server still refers to the chassis guid.
				if (ucsChassis != null) {
					ucsChassis.addBlade(Reference.createCanonicalRef(serverDevice));
					session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ucsChassis, debugContext);
				}
			} catch (Exception e) {
				logger.error("error retrieving chassis", e);
				throw new RuntimeException(e);
			}
		} else if ("topSystem/computeRackUnit".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
			ComputeRackUnit rackUnit = CommonUtils.parseObject(((UCSEntity)
				coreObj.getVendorObject()).getEntityData(), ComputeRackUnit.class);

			serverDevice.setDn(rackUnit.getDn());
			serverDevice.setAvailableMemory(rackUnit.getAvailableMemory());
			serverDevice.setNumOfAdaptors(rackUnit.getNumOfAdaptors());
			serverDevice.setNumOfCores(rackUnit.getNumOfCores());
			serverDevice.setNumOfCoresEnabled(rackUnit.getNumOfCoresEnabled());
			serverDevice.setNumOfCpus(rackUnit.getNumOfCpus());
			serverDevice.setNumOfEthHostIfs(rackUnit.getNumOfEthHostIfs());
			serverDevice.setTotalMemory(rackUnit.getTotalMemory());
		}
		try {
			// Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
			// in a RuntimeException.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), serverDevice, debugContext);
		} catch (Exception e) {
			logger.error("exception during store program for server device", e);
			throw Throwables.propagate(e);
		}
	}
}

/*
 * Maps one ACI switch port vendor object into a canonical SwitchPort fetched or created in the
 * config store. The GUID comes from the manager id and a port id derived from the vendor id by
 * getSwitchPortId, while the raw vendor id is kept as both vendor id and port key. Mode, learned
 * MACs and IPs, MTU, speed and the two status fields are converted from vendor strings. The port
 * is then linked to its ACI switch node before being returned as the single result.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.aci.ACISwitchPort;
import com.pelvanix.model.cisco.aci.core.ACISwitchPortCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ACISwitchPortStoreConfigProgram extends BaseACIStoreConfigProgram<ACISwitchPortCoreEntity>{

	@Override
	protected boolean shouldStoreVendorEntity() {
		return false;
	}

	@Override
	protected List<IEntity> transform(ACISwitchPortCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
		List<IEntity> ret = new ArrayList<IEntity>();

		try {
			ACISwitchPort aciSwitchPort = newObj.getVendorObject();
			String managerId = aciSwitchPort.getManagerId();

			String spGuid = generateGuid(managerId, this.getSwitchPortId(aciSwitchPort.getId()));
			SwitchPort switchPort = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, spGuid,
					customerId, SwitchPort.ENTITY_TYPE, SwitchPort.class, currentTime);

			// manager relationship
			switchPort.setManager(getManagerRef(newObj, customerId));
			switchPort.setName(aciSwitchPort.getName());
			switchPort.setObjectGuid(spGuid);
			switchPort.setVendorId(aciSwitchPort.getId());
			switchPort.setPortKey(aciSwitchPort.getId());
			switchPort.setPhysicalAddress(aciSwitchPort.getPhysicalAddress());
			switchPort.setMode(CiscoUtils.getSwitchPortMode(aciSwitchPort.getMode()));
			switchPort.setLearntMacs(aciSwitchPort.getLearntMacs());
			switchPort.setLearntIPs(aciSwitchPort.getLearntIPs());

			if (null != aciSwitchPort.getMtu()) {
				// A non-numeric MTU is not caught here and fails the whole transform.
				switchPort.setMtu(Integer.parseInt(aciSwitchPort.getMtu()));
			}


			/**
			 * Interface speed value can be like inherit, 10G. For 10G the switch
			 * port speed will be 10 * 1000 * 1000 * 1000 bits/sec
			 */
			if (null != aciSwitchPort.getIfSpeed()) {

				try {
					String tempIfSpeed = aciSwitchPort.getIfSpeed();
					// There are three cases: the exact string "inherit" gives INHERIT, "unknown"
					// gives OTHER with no speed, and anything else must end in G.
					if ("inherit".equals(tempIfSpeed)) {
						switchPort.setIfSpeedStatus(IfSpeedStatus.INHERIT);
					}
					else if ("unknown".equals(tempIfSpeed)){
						switchPort.setIfSpeedStatus(IfSpeedStatus.OTHER);
						logger.info("Unknown switch port speed encounterd.");
					}else {
						switchPort.setIfSpeedStatus(IfSpeedStatus.SET);
						if (!tempIfSpeed.endsWith("G")) {
							throw new RuntimeException("Unexpected IfSpeed " + tempIfSpeed);
						}
						long ifSpeed = Long.parseLong(tempIfSpeed.replace("G", ""));
						// ifSpeed is a long, so the product stays in long arithmetic: "40G" gives
						// 40,000,000,000 bits per second.
						switchPort.setIfSpeed(ifSpeed * 1000 * 1000 * 1000);
						switchPort.setIfSpeedStatus(IfSpeedStatus.SET);
					}

				}
				catch (Exception e) {
					// A bad speed value such as "100M" is only logged; the status is left at SET
					// with the speed field unchanged, and the rest of the mapping goes on.
					logger.error("Exception processing switch port speed : " + aciSwitchPort.getIfSpeed(), e);
				}

			}

			if (NullOrEmpty.isFalse(aciSwitchPort.getAdministrativeStatus())) {
				// Unlike the router interface mapping, the match ignores case, so "UP" and "Up"
				// both give UP. Any other non-empty value gives DOWN, and null or empty leaves the
				// field as fetched.
				if ("up".equalsIgnoreCase(aciSwitchPort.getAdministrativeStatus())) {
					switchPort.setAdministrativeStatus(AdministrativeStatus.UP);
				}
				else {
					switchPort.setAdministrativeStatus(AdministrativeStatus.DOWN);
				}
			}

			if (NullOrEmpty.isFalse(aciSwitchPort.getOperationalStatus())) {
				if ("up".equalsIgnoreCase(aciSwitchPort.getOperationalStatus())) {
					switchPort.setOperationalStatus(OperationalStatus.UP);
				}
				else {
					switchPort.setOperationalStatus(OperationalStatus.DOWN);
				}
			}

			// The device reference is built from the node value of the vendor port through
			// getACISwitchRef, which comes from the superclass.
			switchPort.setDevice(this.getACISwitchRef(aciSwitchPort.getNode(), customerId));
			
			ret.add(switchPort);
			
		}
		catch (Exception e) {
			logger.error("Error in mapping aci switch port", e);
			// Failures outside the speed block are rethrown unchecked, so no switch port is
			// returned.
			throw Throwables.propagate(e);
		}
		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
				newObj.getVendorObject().getId(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();
		return ret;
	}

	@Override
	protected ACISwitchPortCoreEntity createCoreEntityInstance() {
		return new ACISwitchPortCoreEntity();
	}

}

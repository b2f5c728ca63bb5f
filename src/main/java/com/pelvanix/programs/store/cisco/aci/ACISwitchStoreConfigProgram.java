/*
 * Turns one collected ACI node into the canonical ACISwitch config entity. transform reads the
 * ACINode held by the core entity and builds a GUID from its id and manager. It then fetches or
 * creates the ACISwitch under that GUID through ConfigStoreUtils and copies scalar fields onto it.
 * Fabric, ports and neighbors become references or neighbor records, using the GUID and reference
 * helpers from BaseACIStoreConfigProgram and the inherited configStore and currentTime.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.aci.ACINode;
import com.pelvanix.model.cisco.aci.ACINodeNeighbor;
import com.pelvanix.model.cisco.aci.core.ACINodeCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ACISwitchStoreConfigProgram extends BaseACIStoreConfigProgram<ACINodeCoreEntity> {
	
	@Override
	protected boolean shouldStoreVendorEntity() {
		return false;
	}
	
	@Override
	protected List<IEntity> transform(ACINodeCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
		
		List<IEntity> ret = new ArrayList<IEntity>();
		try {

			// get vendor data from new obj
			ACINode aciNode = newObj.getVendorObject();
			String managerId = aciNode.getManagerId();
			
			// Built the same way as getACISwitchRef in the base class: a GenericGuid of the node
			// id and the manager's extracted host part, so a reference to this node built there
			// uses this GUID.
			String nodeGuid = generateGuid(managerId, aciNode.getId());
			
			// get, then create if necessary:
			ACISwitch aciSwitch = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, nodeGuid, customerId,
								"com.pelvanix.model.core.ACISwitch.config",
								ACISwitch.class, currentTime);

			// add fields:
			aciSwitch.setManager(getManagerRef(newObj, customerId));
			aciSwitch.setName(aciNode.getName());
			aciSwitch.setObjectGuid(nodeGuid);
			aciSwitch.setVendorId(aciNode.getId());
			// Hostname is filled from the node name as well; no separate hostname field is read
			// from the node.
			aciSwitch.setHostname(aciNode.getName());
			// The vendor string is passed through VendorType normalization rather than copied raw.
			aciSwitch.setVendor(VendorType.getNormalizedVendorName(aciNode.getVendor()));
			aciSwitch.setModel(aciNode.getModel());
			aciSwitch.setSerial(aciNode.getSerial());
			aciSwitch.setNodeId(aciNode.getNodeId());
			aciSwitch.setInfraIpAddress(aciNode.getInfraIpaddress());
			aciSwitch.setInbManagementAddress(aciNode.getInbMgmtIpaddress());
			aciSwitch.setOobManagementAddress(aciNode.getOobMgmtIpaddress());
			aciSwitch.setRole(aciNode.getRole());
			aciSwitch.setFabricStatus(aciNode.getFabricState());

			aciSwitch.setFabric(getRef(aciNode.getFabric(), customerId));

			// Physical interfaces and port channels go into one HashSet, so refs equal under
			// Reference.equals are stored once; getRef picks each entity type from the ref's own
			// type, not from the list it came from.
			Set<Reference> spRefs = new HashSet<>();
			spRefs.addAll(getRefs(aciNode.getPhysicalInterfaces(), customerId));
			spRefs.addAll(getRefs(aciNode.getPortChannels(), customerId));
			aciSwitch.setSwitchPorts(spRefs);
			
			// Map ACINodeNeighbor to DeviceNeighborInfo 
			Set<DeviceNeighborInfo> neighbors = new HashSet<>();
			// Each ACI neighbor becomes a DeviceNeighborInfo with local port, remote device and
			// remote port copied as given.
			for (ACINodeNeighbor aciNodeNeighbor : aciNode.getNeighbors()) {
				DeviceNeighborInfo neighborInfo = new DeviceNeighborInfo();
				neighborInfo.setLocalPortId(aciNodeNeighbor.getLocalInterface());
				neighborInfo.setDeviceId(aciNodeNeighbor.getRemoteDevice());
				neighborInfo.setNeighborPortId(aciNodeNeighbor.getRemoteInterface());
				neighbors.add(neighborInfo);
			}			
			aciSwitch.setNeighbors(neighbors);
			
			ret.add(aciSwitch);
			
		} catch (Exception e) {
			// Any failure is logged, then rethrown through Throwables.propagate, which passes
			// runtime exceptions and errors through and wraps checked ones in RuntimeException, so
			// nothing is returned on failure.
			logger.error("Error in mapping aci switch", e);
			throw Throwables.propagate(e);
		}

		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getId(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();

		return ret;
	}

	@Override
	protected ACINodeCoreEntity createCoreEntityInstance() {
		return new ACINodeCoreEntity();
	}
}

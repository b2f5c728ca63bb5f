/*
 * Maps a vCenter standard network into its core data object: it copies the name, turns each
 * attached VM into a reference and, when hosts are listed, builds one standard port group per
 * host. For each host found in the session, processHosts fills the port group's name, key, manager
 * and label, gathers vnics for VMs on both the network and that host, gathers vmknics, and reads
 * the VLAN from the host's port group spec of the same name. It falls back to AccessVlanHelper
 * when no VLAN was found and stores each port group. The network then holds references to the
 * hosts and port groups handled.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.HostPortGroup;
import com.pelvanix.model.vmware.vcenter.HostSystem;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.core.BaseVcEntity;
import com.pelvanix.model.vmware.vcenter.core.Network;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.model.vmware.vcenter.core.VmwareStandardNetwork;
import com.pelvanix.programs.store.vmware.vcenter.functions.AccessVlanHelper;
import com.pelvanix.programs.store.vmware.vcenter.mapper.util.PortGroupStorageUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Set;

public class NetworkMapper extends VcObjectMapper<Network> {

	/**
	 * Built from the same session in the constructor; used for vnic and vmknic gathering on each
	 * port group.
	 */
	private final PortGroupStorageUtils portGroupStorageUtils;
	
	public NetworkMapper(Network coreObj, ISession session, int customerId, boolean dumpMemory, ListeningExecutorService executor) {
		super(coreObj, session, customerId, dumpMemory, executor);
		portGroupStorageUtils = new PortGroupStorageUtils(session);
	}

	@Override
	public void doMap() {
		logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
		// Both casts expect a vCenter Network vendor object and a VmwareStandardNetwork data
		// object; anything else throws ClassCastException before the try block is reached.
		com.pelvanix.model.vmware.vcenter.Network vendorObj = (com.pelvanix.model.vmware.vcenter.Network)coreObj.getVendorObject();
		VmwareStandardNetwork dataObj = (VmwareStandardNetwork)coreObj.getDataObject();
		dataObj.setName(vendorObj.getName());
		dataObj.setAssetIdentifier(vendorObj.getName());
		
		try {
			// VM references are rebuilt on every mapping and passed on to processHosts, which uses
			// them to pick each host's vnics.
			Set<Reference> vmRefs = new HashSet<Reference>();
			for (ManagedObjectReference vRef: vendorObj.getVm()) {
				String vmGuid = VMwareModelUtils.getObjectGuid(vRef.getValue(), vendorObj.getManagerId());
				vmRefs.add(sessionUtils.createRef(customerId, vmGuid, ObjectType.VM));
			}
			dataObj.setVms(vmRefs);
			
			// With no hosts, only a warning is logged and the host and port-group references on
			// dataObj are not touched.
			if (NullOrEmpty.isFalse(vendorObj.getHost())) {
				processHosts(vendorObj, dataObj, vmRefs);
			}
			else
				logger.warn("No hosts to process for VmwareStandardNetwork {}", dataObj.getObjectGuid());
		}
		catch (Exception e) {
			logger.error("Exception while mapping data from vendor object {} type {} -- {} ", coreObj.getObjectGuid(), coreObj.getEntityType(), e.getMessage()); 
			// Runtime exceptions are rethrown as they are and checked ones are wrapped in a
			// RuntimeException, so doMap declares no checked exceptions.
			Throwables.propagate(e);
		}
	}

	
	private void processHosts(com.pelvanix.model.vmware.vcenter.Network vendorObj,
			VmwareStandardNetwork dataObj,
			Set<Reference> stdNetworkVms)
			throws Exception {
		Set<Reference> hostRefs = new HashSet<Reference>();
		Set<Reference> standardPortGroupRefs = new HashSet<Reference>();
		// The network's own managed object reference value is the key of every per-host port group
		// and part of each port group guid.
		ManagedObjectReference pgRef = vendorObj.getMor(); 
		for (ManagedObjectReference hostRef: vendorObj.getHost()) {
			String hostGuid = VMwareModelUtils.getObjectGuid(hostRef.getValue(), vendorObj.getManagerId());
			
			HostData hostData = (HostData) sessionUtils.get(customerId, 
					hostGuid, 
					ObjectType.HOST, 
					BaseCoreEntity.PropertyName._canonical.name()).get();
			// A host not found in the session is skipped completely: it gets no host reference and
			// no port group.
			if (hostData==null) {
				continue;
			}
			hostRefs.add(Reference.createCanonicalRef(hostData));
			
			// create standard port group object for this host
			String stdPgGuid = VMwareModelUtils.getStandardPortGroupGuid(vendorObj.getManagerId(), hostRef.getValue(), pgRef.getValue());
			logger.info("Processing Standard Portgroup {} Host {}", stdPgGuid, hostGuid);
			// The port group is fetched or created under this guid, and the fields set below are
			// overwritten on every run.
			StandardPortgroupData standardPortgroup = (StandardPortgroupData)sessionUtils.getOrCreateObject(customerId, 
					stdPgGuid, 
					ObjectType.STANDARD_PORT_GROUP, 
					BaseCoreEntity.PropertyName._canonical.name());
	
			// create standard port group pojo
			standardPortgroup.setObjectGuid(stdPgGuid);
			// Example: a host named esx01 and a network named VM Network give the port group name
			// esx01-VM Network.
			standardPortgroup.setName(String.format("%s-%s", hostData.getName(), vendorObj.getName()));
			standardPortgroup.setKey(pgRef.getValue());
			standardPortgroup.setManager(hostData.getManager());
			standardPortgroup.setNetworkLabel(vendorObj.getName());
			// Vnics, vmknics and VLANs are reset here before being refilled below from current
			// data.
			standardPortgroup.setVnics(Sets.<Reference>newHashSet());
			standardPortgroup.setVmknics(Sets.<Reference>newHashSet());
			standardPortgroup.clearVlans();
			
			Set<Reference> hostVms = hostData.getVirtualMachines();
			// process vnics
			if (NullOrEmpty.isFalse(hostVms) && NullOrEmpty.isFalse(stdNetworkVms)) {
				// Only VMs attached to both this network and this host contribute vnics;
				// Sets.intersection returns a view over the two sets, not a copy.
				Set<Reference> intersection = Sets.intersection(stdNetworkVms, hostVms);
				for (Reference vmRef: intersection) {
					portGroupStorageUtils.processVnics(customerId, standardPortgroup, vmRef.getObjectGuid());
				}
			}
			
			// process vmknics
			portGroupStorageUtils.processVmknics(customerId, standardPortgroup, Lists.newArrayList(standardPortgroup.getObjectGuid()), hostGuid);
			
			// get host sys object to retrieve vlan info
			Optional<VendorWrapperObject> vendorWrapperOp = ConfigStoreUtils.retrieveVendorObjectByGuid(customerId, session.getConfigStore(), hostGuid, HostData.ENTITY_TYPE, VendorWrapperObject.class, session.getSessionInitTime());
			// Without a stored host system object the VLANs stay cleared, and the access-VLAN step
			// below decides.
			if (vendorWrapperOp.isPresent()) {
				HostSystem host = (HostSystem) vendorWrapperOp.get().getVmware();
				if (host.getConfig() != null && host.getConfig().getNetwork() != null && host.getConfig().getNetwork().getPortgroup() != null) {
					Set<Vlan> stdPgVlans = new HashSet<Vlan>();
					// Only the first host port group whose spec name equals the network name is
					// used; the break ends the scan there.
					for (HostPortGroup hpg: host.getConfig().getNetwork().getPortgroup()) {
						// find portgroup with same name
						if (! hpg.getSpec().getName().equals(vendorObj.getName())) 
							continue;
						// this is the portgroup
						int vlanId = hpg.getSpec().getVlanId();
						// VLAN id traced: 0 sets NATIVE and adds no range; 4095 sets
						// MULTIPLE_VLANS with the range 1 to 4094; any other id, say 100, sets
						// VLAN with the range 100 to 100.
						if (vlanId == 0) {
							standardPortgroup.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.NATIVE);
						}
						else if (vlanId == 4095) {
							standardPortgroup.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.MULTIPLE_VLANS);
							Vlan vlan = new Vlan();
							vlan.setStart(1);
							vlan.setEnd(4094);
							stdPgVlans.add(vlan);
						}
						else {
							standardPortgroup.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
							Vlan vlan = new Vlan();
							vlan.setStart(vlanId);
							vlan.setEnd(vlanId);
							stdPgVlans.add(vlan);
						}
						break;
					}
					// This runs even when no name matched; an empty set leaves the source
					// UNDEFINED, for the access-VLAN step below.
					standardPortgroup.setVlans(stdPgVlans, VlanSource.VCENTER);
				}
			}
			
			// determine access vlan
			if (NullOrEmpty.isTrue(standardPortgroup.getVlans()) && VlanSource.UNDEFINED.equals(standardPortgroup.getVlanSource())) {
				AccessVlanHelper.processAccessVlan(standardPortgroup, session, logger);
			}
			
			// Each port group is stored inside the loop before its reference is collected, so port
			// groups for earlier hosts stay stored even if a later host throws.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), standardPortgroup, debugContext);
			standardPortGroupRefs.add(Reference.createCanonicalRef(standardPortgroup));
		}
		// Both sets replace the previous ones and hold only hosts found in the session and their
		// port groups.
		dataObj.setHosts(hostRefs);
		dataObj.setStandardPortgroups(standardPortGroupRefs);
	}
	
}

/*
 * Maintains the switch port group and host device L2 switch records that model a VLAN
 * sub-interface of an edge router interface. The public create method builds a port group and then
 * a device L2 switch. It links each to the other, stores both, and registers the switch on the
 * host's device switch. The delete method walks the same links backwards, starting from the
 * interface's switch port base. All reads and writes go through the shared session and are scoped
 * by the customer id given to the constructor.
 */
package com.pelvanix.programs.store.vmware.nsx.utils;

import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPortGroup;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanBackingNetwork;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeRouterSubInterfaceUtil {
	protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	/**
	 * Used for every load, store and delete in this class; sessionUtils below is used only to
	 * get-or-create objects and build references.
	 */
	private ISession session;
	private SessionUtils        sessionUtils;
	/**
	 * Scopes every created object, reference and store to one customer.
	 */
	private int customerId;
	/**
	 * One context per instance, passed to each store on the create path; the public delete method
	 * uses the context it is given instead.
	 */
	protected DebugContext      debugContext;
	
	public EdgeRouterSubInterfaceUtil(int customerId, ISession session, SessionUtils sessionUtils) {
		this.customerId = customerId;
		this.session = session;
		this.sessionUtils = sessionUtils;
		this.debugContext = DebugContext.create(getClass().getCanonicalName());
	}
	
	/**
	 * Returns the port group keyed by a guid built from the host manager guid, host vendor id,
	 * prefixed portgroup key and layer 2 network guid, so repeated calls with the same inputs
	 * reach the same object. The vnic and VLAN sets are replaced, not merged, each with one entry;
	 * nothing is stored here, the caller stores the result.
	 */
	private SwitchPortGroup getOrCreateSwitchPortGroup(DistributedVirtualPortgroupData dvpg, Vnic vnic, HostData host, Layer2Network layer2Network) throws Exception {
		// calculate spg guid
		if (host.getManager() != null && host.getVendorId() != null && layer2Network.getName() != null) {
			String spgGuid = ProgramFunctions.getSwitchPortGroupGuid(host.getManager().getObjectGuid(), host.getVendorId(), VMwareModelUtils.appendPortKeyPrefix(dvpg.getKey()), layer2Network.getObjectGuid());
			SwitchPortGroup spg = sessionUtils.getOrCreateObject(customerId, spgGuid, ObjectType.SWITCH_PORT_GROUP, PropertyName._canonical.name());
			spg.setName(VMwareModelUtils.appendPortKeyPrefix(dvpg.getKey()) );
			
			Set<Reference>    vnics = new HashSet<>();
			vnics.add(new Reference(vnic.getModelKey()));
			spg.setVnics(vnics);
			Set<Vlan> vlans = new HashSet<>();
			// The layer 2 network's backing network must be a VlanBackingNetwork; any other type
			// makes this cast throw ClassCastException.
			vlans.add(((VlanBackingNetwork) layer2Network.getBackingNetwork()).getVlan());
			spg.set_vlans(vlans);
			return spg;
		}
		else {
			// A missing host manager, host vendor id or network name stops the whole create path
			// before anything is stored.
			logger.error("any of hostmanager {},vendorId {},layer2network name {} is null for dvpg {}", host.getManager(), host.getVendorId(), layer2Network.getName(), dvpg.getName());
			throw new RuntimeException("Can not create SwitchPortBase for VLAN Sub-interface");
		}
	}
	
	/**
	 * Builds or reuses the device L2 switch for one portgroup, host and layer 2 network, pointing
	 * it at the portgroup, its distributed switch, the host and the host's device switch; like the
	 * port group, it is returned unstored.
	 */
	private VmwareHostDeviceL2Switch getOrCreateHostDeviceL2Switch(DistributedVirtualPortgroupData dvpg, Layer2Network layer2Network, RouterInterface ri,
			HostData host) throws Exception {
		if (dvpg.getDistributedVirtualSwitch() == null) {
			logger.error("dvs not found for dvpg {}",dvpg.getName()); 
			throw new RuntimeException("Can not create DeviceL2Switch for VLAN Sub-interface");
		}
		// The distributed switch is loaded only to take its name for the label built below.
		DistributedVirtualSwitchData dvs = session.<DistributedVirtualSwitchData>get(dvpg.getDistributedVirtualSwitch().getModelKey(), PropertyName._canonical.name()).get();
		if (dvs != null && dvpg.getDvsVendorId() != null && dvpg.getKey() != null && host.getVendorId() != null && layer2Network.getObjectGuid() != null) {

			// host.getManager() is not in the condition above; on the public path it is non-null
			// because getOrCreateSwitchPortGroup runs first and throws when it is null.
			String switchGuid = VMwareModelUtils.getDeviceL2SwitchObjectGUID(dvpg.getDvsVendorId(), VMwareModelUtils.appendPortKeyPrefix(dvpg.getKey()), host.getVendorId(),
					host.getManager().getObjectGuid(), layer2Network.getObjectGuid());
			// For switch name DS1, portgroup key 42, host vendor id host-7 and network name V100
			// the label is DS1-[42]-[host-7]-[V100]; the label uses the raw key while the guid
			// uses the prefixed key.
			String name = String.format("%s-[%s]-[%s]-[%s]", dvs.getName(), dvpg.getKey(), host.getVendorId(), layer2Network.getName());
			// Create device L2 switch
			VmwareHostDeviceL2Switch dl2Switch = sessionUtils.getOrCreateObject(customerId, switchGuid, ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH, PropertyName._canonical.name());
			dl2Switch.setDistributedVirtualPortgroup(sessionUtils.createRef(customerId, dvpg.getObjectGuid(), ObjectType.DVPG));
			dl2Switch.setDistributedVirtualSwitch(dvpg.getDistributedVirtualSwitch());
			dl2Switch.setHost(sessionUtils.createRef(customerId, host.getObjectGuid(), ObjectType.HOST));
			dl2Switch.setDeviceSwitch(host.getDeviceSwitch());
			Set<Reference> l2s = new HashSet<>();
			// The network set takes the interface's own layer 2 network reference, not one built
			// from the layer2Network argument.
			l2s.add(ri.getLayer2Network());
			dl2Switch.setLayer2Networks(l2s);
			dl2Switch.setType(SwitchType.VMWARE_SWITCH_DVS);
			dl2Switch.setName(name);
			return dl2Switch;
		}
		else {
			logger.error("could not create guid of dl2swicth for sub-interface for dvpg {}",dvpg.getName());
			throw new RuntimeException("Can not create DeviceL2Switch for VLAN Sub-interface");
		}
	}
	
	/**
	 * Returns the reference of the port group now backing the sub-interface; the interface object
	 * itself is not changed here.
	 */
	public Reference getOrCreateSwitchPortAndDl2SwitchForVlan(@Nonnull DistributedVirtualPortgroupData dvpg, @Nonnull  Layer2Network layer2Network, @Nonnull RouterInterface ri,
			@Nonnull HostData host, @Nonnull Vnic vnic) throws Exception {
		// create/update SwitchPortGroup
		SwitchPortGroup spg = getOrCreateSwitchPortGroup(dvpg, vnic, host, layer2Network);
		// The port group is built first so its host manager check guards the device L2 switch step
		// that follows.
		Reference groupRef = sessionUtils.createRef(customerId, spg.getObjectGuid(), ObjectType.SWITCH_PORT_GROUP);
		
		// When the interface already points at a different port group, the old group and switch
		// are removed first; this reads the interface's current switch port base, so it must run
		// before that base is replaced.
		if (ri.getSwitchPortBase() != null && !ri.getSwitchPortBase().equals(groupRef)) {
			//delete if any assigned
			deleteDl2SwitchAndPortGroupOfSubInterface(ri,debugContext);
		}
		
		VmwareHostDeviceL2Switch hostDeviceL2Switch = getOrCreateHostDeviceL2Switch(dvpg, layer2Network, ri, host);
		
		Reference switchRef = sessionUtils.createRef(customerId, hostDeviceL2Switch.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
		// Each side gets a one-element set, replacing earlier links, so after this call the port
		// group and switch point only at each other.
		Set<Reference> deviceL2Switch = new HashSet<>();
		deviceL2Switch.add(switchRef);
		spg.setDeviceL2Switches(deviceL2Switch);
		
		Set<Reference> portGroup = new HashSet<>();
		portGroup.add(groupRef);
		hostDeviceL2Switch.setSwitchPortBases(portGroup);

		// Both objects are stored before the host's device switch gains the reference to the
		// switch.
		session.store(this.customerId, PropertyName._canonical.name(), hostDeviceL2Switch, debugContext);
		session.store(this.customerId, PropertyName._canonical.name(), spg, debugContext);
		// With no device switch on the host, or none found in the session, the new switch is
		// stored but registered on no device switch.
		if (host.getDeviceSwitch() != null) {
			VmwareHostDeviceSwitch deviceSwitch = session.<VmwareHostDeviceSwitch>get(host.getDeviceSwitch().getModelKey(), PropertyName._canonical.name()).get();
			if (deviceSwitch != null) {
				deviceSwitch.addDeviceL2Switch(switchRef);
				session.store(customerId, PropertyName._canonical.name(), deviceSwitch, debugContext);
			}
		}
		return groupRef;
	}
	
	
	/**
	 * Acts only on an edge router sub-interface with no connected portgroup, a VLAN layer 2
	 * network and a switch port base set; otherwise it does nothing. The interface's switch port
	 * base is left as it is.
	 */
	public void deleteDl2SwitchAndPortGroupOfSubInterface(@Nonnull RouterInterface ri, @Nonnull DebugContext debugContext) throws Exception {
		if (ri.getSubInterface() && ri.getSubTypesEnum().contains(ObjectType.VMW_EDGE_ROUTER_INTERFACE) && ri.getEdgeSubInterfaceConnectedDvpg() == null && ri.getLayer2Network() != null
				&& ri.getLayer2Network().getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK.getNumber() && ri.getSwitchPortBase() != null) {
			SwitchPortGroup spg = session.<SwitchPortGroup>get(ri.getSwitchPortBase().getModelKey(), PropertyName._canonical.name()).get();
			// Only a port group with exactly one device L2 switch is removed; with none or
			// several, nothing is touched.
			if (spg != null && CollectionUtils.safeSize(spg.getDeviceL2Switches()) == 1) {

				VmwareHostDeviceL2Switch dl2Switch = session.<VmwareHostDeviceL2Switch>get(spg.getDeviceL2Switches().stream().findFirst().get().getModelKey(), PropertyName._canonical.name()).get();
				if (dl2Switch != null && dl2Switch.getDeviceSwitch() != null) {
					VmwareHostDeviceSwitch deviceSwitch = session.<VmwareHostDeviceSwitch>get(dl2Switch.getDeviceSwitch().getModelKey(), PropertyName._canonical.name()).get();
					if (deviceSwitch != null) {
						// The reference is dropped from the device switch and that switch stored
						// before both objects are deleted; if the device switch cannot be loaded,
						// neither object is deleted.
						deviceSwitch.removeDeviceL2Switch(spg.getDeviceL2Switches().stream().findFirst().get());
						session.store(customerId, PropertyName._canonical.name(), deviceSwitch, debugContext);
						session.delete(spg, PropertyName._canonical.name(),debugContext);
						session.delete(dl2Switch, PropertyName._canonical.name(),debugContext);
					}
				}
			}

		}
	}

}

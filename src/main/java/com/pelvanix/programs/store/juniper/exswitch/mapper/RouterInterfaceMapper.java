/*
 * Maps one Junos physical-interface XML reply onto the given RouterInterface, or signals a skip by
 * adding true to skipSet and returning early. The first physical-interface element is converted
 * into an EthernetInterfaceInfoHolder, its duplex may be forced to FULL for QFX devices, and then
 * skip filters run in order: ignored interface types (except lo0.0), management interfaces, and
 * unit-less ports that carry IP addresses. A surviving interface named "parent.unit" whose name
 * passes the port or port-channel check is linked to the parent switch port in the session, and
 * the switch port is stored back with the new router interface reference. Finally, the route-table
 * name of the first logical interface is appended to vrfNames for the caller.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.juniper.junos.PhysicalInterface;
import com.pelvanix.model.juniper.utils.JuniperInterfaceMapperHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRouterInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;
import java.util.Set;

/**
 * Content mapper class that maps physical interface content to router interfaces
 */
public class RouterInterfaceMapper extends AbstractRouterInterfaceMapper {
	
	private static final String NEXT_READ_KEY = "next_read_key";
	
	public RouterInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor,List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor, sdms);
	}
	
	@Override
	protected void processContent(String content, Set<Boolean> skipSet, List<String> vrfNames, RouterInterface routerInterface) {
		logger.info("Processing Router Interface");
		// Empty content is treated as a skip rather than an error, so the caller sees the same
		// signal as for a filtered interface.
		if(NullOrEmpty.isTrue(content)) {
			logger.info("Skipping as NullOrEmpty content received");
			skipSet.add(true);
			return;
		}
		String ethernetInterfacesBaseXPath = "//*[name() = 'physical-interface']";
		List<PhysicalInterface> interfaces = XMLUtils.reflectAndPopulateAsList(PhysicalInterface.class, ethernetInterfacesBaseXPath, content, true);
		if(interfaces == null || interfaces.isEmpty()) {
			logger.info("Skipping as no physical-interface found in content");
			skipSet.add(true);
			return;
		}
		// Only the first physical-interface element is used; any further elements in the same
		// content are ignored.
		PhysicalInterface physicalInterface = interfaces.get(0);
		
		EthernetInterfaceInfoHolder ethernetInterfaceInfoHolder = JuniperInterfaceMapperHelper.processContent(physicalInterface);
		// The holder is passed through EthernetInterfaceMapper's static endpoint-type step before
		// any filter or populate call reads it.
		EthernetInterfaceMapper.setIpAddressEndpointType(ethernetInterfaceInfoHolder);

		// Duplex is overridden only when it is NOT_AVAILABLE, the device looked up by manager id
		// is from the juniper vendor (case-insensitive), and its lowercased model starts with
		// "qfx", e.g. "QFX5100-48S"; a null or other duplex value is left as parsed.
		if(null != ethernetInterfaceInfoHolder.duplex && ethernetInterfaceInfoHolder.duplex.equals(DuplexType.NOT_AVAILABLE)) {
			CiscoL3SwitchDevice device = getDevice(CiscoUtils.getL3SwitchDeviceObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity)coreObj.getVendorObject()).getManagerId()));
		
			if(null != device && NullOrEmpty.isFalse(device.getModel())
					&& VendorType.juniper.getVendorName().equalsIgnoreCase(device.getVendor())
					&& device.getModel().toLowerCase().startsWith("qfx")) {
				ethernetInterfaceInfoHolder.duplex = DuplexType.FULL;
			}
		}
		
		// lo0.0 is exempt from the type-based skip even if its if-type is in the ignored set; the
		// name comparison is case-insensitive.
		if(isNotVTEPLoopback(ethernetInterfaceInfoHolder) && JuniperInterfaceMapperHelper.IGNORED_INTERFACES_TYPE
				.contains(physicalInterface.getIfType())) {
			logger.info("Skipping interface of type "+physicalInterface.getIfType());
			skipSet.add(true);
			return;
		}

		if(JuniperInterfaceMapperHelper.isManagementInterface(ethernetInterfaceInfoHolder.name)) {
			logger.info("SKIPPING Management Interface {}", ethernetInterfaceInfoHolder.name);
			skipSet.add(true);
			return;
		}
		
		// Skips when the name passes the port or port-channel check, has no dot and has at least
		// one IP address: e.g. an address-bearing "ge-0/0/1" is skipped here, while "ge-0/0/1.0"
		// continues.
		if(isValidJuniperPort(ethernetInterfaceInfoHolder) && shouldNotSkipRILogicalInterface(ethernetInterfaceInfoHolder)) {
			logger.info("Skipping interface {} as it gets handled in switch port processing", ethernetInterfaceInfoHolder.name);
			skipSet.add(true);
			return;
		}

		// Populating happens only after every filter has passed, so a skipped interface leaves
		// routerInterface untouched.
		ethernetInterfaceInfoHolder.populateRouterInterfaceInfo(routerInterface);
		logger.info("Processing interface {}", ethernetInterfaceInfoHolder.name);
		// Only names with exactly one dot are linked, e.g. "ae0.0" gives parent "ae0"; a name with
		// two dots gets no switch port reference.
		if(ethernetInterfaceInfoHolder.name.split("\\.").length == 2 && isValidJuniperPort(ethernetInterfaceInfoHolder) ) {
			updateRIToSpReference(ethernetInterfaceInfoHolder.name.split("\\.")[0], routerInterface,ethernetInterfaceInfoHolder);
		}
		
		List logicalInterfaces = physicalInterface.getLogicalInterface();
		PhysicalInterface.LogicalInterface logicalInterface = (logicalInterfaces == null || logicalInterfaces.isEmpty())
				? null : (PhysicalInterface.LogicalInterface) logicalInterfaces.get(0);
		if(logicalInterface != null) {
			vrfNames.add(logicalInterface.getRouteTableName());
		}
	}

	/**
	 * True when the helper classifies the name as either a physical Juniper port or a
	 * port-channel.
	 */
	private boolean isValidJuniperPort(EthernetInterfaceInfoHolder ethernetInterfaceInfoHolder) {
		return JuniperInterfaceMapperHelper.isJuniperPort(ethernetInterfaceInfoHolder.name) || JuniperInterfaceMapperHelper.isPortChannel(ethernetInterfaceInfoHolder.name);
	}

	/**
	 * Builds the parent's guid from the manager id and picks BUNDLED_SWITCH_PORT or SWITCH_PORT by
	 * name. If no canonical switch port exists it returns without setting the base reference;
	 * otherwise it sets it and adds the router interface reference once. Any exception is logged
	 * and swallowed, so interface processing continues without the link.
	 */
	private void updateRIToSpReference(String spName, RouterInterface routerInterface,
			EthernetInterfaceInfoHolder ethernetInterfaceInfoHolder) {
		try {
			String portGuid = CiscoUtils.getObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity)coreObj.getVendorObject()).getManagerId(), spName);
			Reference spRef = null;
			/** SW is bundled switch port */
			if(JuniperInterfaceMapperHelper.isPortChannel(spName)) {		
				spRef = sessionUtils.createRefWithName(customerId, portGuid, ObjectType.BUNDLED_SWITCH_PORT, spName);
			}else {
				spRef = sessionUtils.createRefWithName(customerId, portGuid, ObjectType.SWITCH_PORT, spName);
			}
			logger.info("Fetching port with Ref={} and guid={}",spRef,portGuid);
			// get() blocks until the session lookup completes.
			SwitchPort switchPort = (SwitchPort) session.get(spRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (switchPort == null) {
				logger.warn("Didn't find any port having Ref = {} and guid={}", spRef, portGuid);
				return;
			}
			routerInterface.setSwitchPortBase(spRef);
			String riGuid = CiscoUtils.getObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity)coreObj.getVendorObject()).getManagerId(), ethernetInterfaceInfoHolder.name);
			Reference riRef = sessionUtils.createRefWithName(customerId, riGuid, ObjectType.ROUTER_INTERFACE, ethernetInterfaceInfoHolder.name);
			logger.info("Will set RI Ref={} with guid={} to port={}", riRef, riGuid, spRef);
			// The contains check keeps repeated runs from adding the same reference twice, and the
			// store happens only when the list actually changed.
			if (!switchPort.getRouterInterfaces().contains(riRef)) {
				switchPort.addRouterInterface(riRef);
				session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchPort, debugContext);
			}
		} catch (Exception e) {
			logger.error("Error while processing sp-ri references", e);
		}
	}

	private boolean isNotVTEPLoopback(EthernetInterfaceInfoHolder ethernetInterfaceInfoHolder) {
		return !"lo0.0".equalsIgnoreCase(ethernetInterfaceInfoHolder.name);
	}
	
	/**
	 * True for an interface without a unit suffix that has IP addresses
	 */
	private boolean shouldNotSkipRILogicalInterface(
			EthernetInterfaceInfoHolder ethernetInterfaceInfoHolder) {
		// ipAddresses must be non-null; e.g. "xe-0/0/2" with one address gives true, "xe-0/0/2.0"
		// gives false.
		return ethernetInterfaceInfoHolder.name.split("\\.").length < 2 && !ethernetInterfaceInfoHolder.ipAddresses.isEmpty();
	}
}

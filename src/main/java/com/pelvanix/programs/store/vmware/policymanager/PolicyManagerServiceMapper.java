/*
 * Copies fields from an NSX policy service-entry binding into a core Service, picking the concrete
 * entry class from the serviceType string. Port lists are joined with commas before the Service's
 * own split-and-set methods receive them, and every handled entry type also records the entry id
 * as the vendor id.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.vmware.nsx_policy.model.ALGTypeServiceEntry;
import com.vmware.nsx_policy.model.ICMPTypeServiceEntry;
import com.vmware.nsx_policy.model.IGMPTypeServiceEntry;
import com.vmware.nsx_policy.model.IPProtocolServiceEntry;
import com.vmware.nsx_policy.model.L4PortSetServiceEntry;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.model.core.Service;
import com.pelvanix.programs.store.vmware.nsx.utils.IpProtocolMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyManagerServiceMapper {

	protected static final Logger logger = LoggerFactory.getLogger(PolicyManagerServiceMapper.class);
	/**
	 * IGMP entries carry no protocol field that is read here, so this fixed name is stored as
	 * their protocol.
	 */
	private static final String IGMP = "IGMP";

	public PolicyManagerServiceMapper() {
	}


	/**
	 * serviceType must name the runtime class of serviceEntryVendorObject, or the cast in its case
	 * throws ClassCastException. An unrecognised serviceType matches no case and leaves the
	 * Service untouched, although the log line is still written.
	 */
	public void map(Service service, Structure serviceEntryVendorObject, String serviceType) {
		logger.info("Mapping data from vendor object {} type {} " , service.getObjectGuid(), service.getEntityType());

		switch(serviceType){
			case "L4PortSetServiceEntry": {
				L4PortSetServiceEntry serviceEntry = (L4PortSetServiceEntry) serviceEntryVendorObject;
				service.setProtocol(serviceEntry.getL4Protocol());
				service.splitAndSetSrcPortData(getPortsAsString(serviceEntry.getSourcePorts()));
				service.splitAndSetTargetPortData(getPortsAsString(serviceEntry.getDestinationPorts()));
				service.setVendorId(serviceEntry.getId());
				break;
			}
			case "ALGTypeServiceEntry": {
				ALGTypeServiceEntry serviceEntry = (ALGTypeServiceEntry) serviceEntryVendorObject;
				service.setProtocol(serviceEntry.getAlg());
				service.splitAndSetSrcPortData(getPortsAsString(serviceEntry.getSourcePorts()));
				service.splitAndSetTargetPortData(getPortsAsString(serviceEntry.getDestinationPorts()));
				service.setVendorId(serviceEntry.getId());
				break;
			}
			// ICMP entries set only the protocol and vendor id; no port data is copied.
			case "ICMPTypeServiceEntry": {
				ICMPTypeServiceEntry serviceEntry = (ICMPTypeServiceEntry) serviceEntryVendorObject;
				service.setProtocol(serviceEntry.getProtocol());
				service.setVendorId(serviceEntry.getId());
				break;
			}
			case "IGMPTypeServiceEntry": {
				IGMPTypeServiceEntry serviceEntry = (IGMPTypeServiceEntry) serviceEntryVendorObject;
				service.setProtocol(IGMP);
				service.setVendorId(serviceEntry.getId());
				break;
			}
			case "IPProtocolServiceEntry": {
				IPProtocolServiceEntry serviceEntry = (IPProtocolServiceEntry) serviceEntryVendorObject;
				// Protocol numbers missing from IpProtocolMap leave the Service's protocol
				// unchanged, but the vendor id is still set.
				if(IpProtocolMap.containsKey(serviceEntry.getProtocolNumber())) {
					service.setProtocol(IpProtocolMap.get(serviceEntry.getProtocolNumber()));
				}
				service.setVendorId(serviceEntry.getId());
				break;
			}
		}
	}


	/**
	 * Joins the list with commas, so ["80", "443"] becomes "80,443". A null list gives null and an
	 * empty list gives an empty string.
	 */
	private String getPortsAsString(List<String> ports){
		if(ports != null){
			return String.join(",", ports);
		}
		return null;
	}

}

/*
 * Copies protocol and port data from an NSX service structure onto a Service model object. map
 * reads resource_type from the structure's raw data value, converts the structure to the matching
 * typed NSX binding, and sets the protocol. For port-set and ALG services it also sets source and
 * target ports as comma-joined strings. IP protocol numbers and ether types are turned into names
 * through lookup maps, and unrecognised types leave the Service unchanged. Any exception during
 * reading or conversion is caught and logged as a warning, so fields set before the failure stay
 * set.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.vmware.nsx.model.ALGTypeNSService;
import com.vmware.nsx.model.EtherTypeNSService;
import com.vmware.nsx.model.ICMPTypeNSService;
import com.vmware.nsx.model.IPProtocolNSService;
import com.vmware.nsx.model.L4PortSetNSService;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.model.core.Service;
import com.pelvanix.programs.store.vmware.nsx.utils.EtherProtocolMap;
import com.pelvanix.programs.store.vmware.nsx.utils.IpProtocolMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMapper {
    protected static final Logger logger = LoggerFactory.getLogger(ServiceMapper.class);
    /**
     * Key of the discriminator field in the raw NSX data; its value selects which typed binding
     * the structure is converted to.
     */
    private static final String RESOURCE_TYPE = "resource_type";

    private static final String IGMP = "IGMP";

    /**
     * Mapping data from Structure to DataObject for attributes of Service entity.
     */
    public void map(Service dataObj, Structure nsServiceElement) {

        logger.info("Mapping data from vendor object {} type {} ", dataObj.getObjectGuid(), dataObj.getEntityType());

        try {
            // The concrete service type is known only from this string, so it is read before any
            // conversion; a null value makes the switch throw NullPointerException, which the
            // catch below logs.
            String resourceType = nsServiceElement._getDataValue().getString(RESOURCE_TYPE);
            switch (resourceType) {
                case "L4PortSetNSService":
                    L4PortSetNSService service = (L4PortSetNSService) nsServiceElement._convertTo(L4PortSetNSService.class);
                    dataObj.setProtocol(service.getL4Protocol());
                    // Port lists are joined with commas, e.g. ["80","443-445"] becomes
                    // "80,443-445"; a null list passes null to the split setter.
                    dataObj.splitAndSetSrcPortData(getPortsAsString(service.getSourcePorts()));
                    dataObj.splitAndSetTargetPortData(getPortsAsString(service.getDestinationPorts()));
                    break;
                case "ALGTypeNSService":
                    ALGTypeNSService service1 = (ALGTypeNSService) nsServiceElement._convertTo(ALGTypeNSService.class);
                    dataObj.setProtocol(service1.getAlg());
                    dataObj.splitAndSetSrcPortData(getPortsAsString(service1.getSourcePorts()));
                    dataObj.splitAndSetTargetPortData(getPortsAsString(service1.getDestinationPorts()));
                    break;
                case "ICMPTypeNSService":
                    ICMPTypeNSService service2 = (ICMPTypeNSService) nsServiceElement._convertTo(ICMPTypeNSService.class);
                    // ICMP services carry no ports here, so only the protocol is set.
                    dataObj.setProtocol(service2.getProtocol());
                    break;
                case "IGMPTypeNSService":
                    // Value of Protocol attribute is IGMP if NS Service Type is IGMP
                    dataObj.setProtocol(IGMP);
                    break;
                case "IPProtocolNSService":
                    IPProtocolNSService service4 = (IPProtocolNSService) nsServiceElement._convertTo(IPProtocolNSService.class);
                    // In case of an IP we get the number, we should perform lookup to get
                    // the protocol name from number.
                    if (IpProtocolMap.containsKey(service4.getProtocolNumber())) {
                        dataObj.setProtocol(IpProtocolMap.get(service4.getProtocolNumber()));
                    }

                    break;
                case "EtherTypeNSService":
                    EtherTypeNSService service5 = (EtherTypeNSService) nsServiceElement._convertTo(EtherTypeNSService.class);
                    if (EtherProtocolMap.containsKey(service5.getEtherType())) {
                        dataObj.setProtocol(EtherProtocolMap.get(service5.getEtherType()));
                    }
                    break;
                // Any other resource type falls through without changing dataObj.
                default:
            }

        } catch (Exception e) {
            // The exception fills the second placeholder, so SLF4J logs only its string form and
            // no stack trace.
            logger.warn("Failed in mapping NSService {} : {}", dataObj.getObjectGuid(), e);
        }
    }


    /**
     * Returns null for a null list, while an empty list yields an empty string.
     */
    private String getPortsAsString(List<String> ports) {
        if (ports != null)
            return String.join(",", ports);
        else
            return null;
    }

}

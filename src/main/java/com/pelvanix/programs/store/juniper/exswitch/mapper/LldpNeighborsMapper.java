/*
 * Builds the neighbour list for an LLDP neighbour mapper from Junos XML output. getNeighbors()
 * selects every lldp-neighbor-information element and turns each into a DeviceNeighborInfo, trying
 * fallbacks for the local port, the neighbour port and the neighbour device. An entry is skipped
 * when any fallback chain runs out. isValidPort() decides which remote port strings are accepted.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.juniper.junos.LldpNeighborsInformation;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractCdpLldpNeighborsMapper;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;

public class LldpNeighborsMapper extends AbstractCdpLldpNeighborsMapper {

    public LldpNeighborsMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }
    
    public static String QFX_OS = "junos-qfx";

    @Override
    protected List<DeviceNeighborInfo> getNeighbors(String content) {
        logger.info("Processing lldp neighbors");
        List<DeviceNeighborInfo> neighbors = new ArrayList<DeviceNeighborInfo>();
        
        String lldpBaseXPath = "//*[name() = 'lldp-neighbor-information']";
        List<LldpNeighborsInformation.LldpNeighborInformation> lldpNeighborsInformation = XMLUtils.reflectAndPopulateAsList(LldpNeighborsInformation.LldpNeighborInformation.class, lldpBaseXPath, content, true);
                
        // Each entry has its own try, so one bad neighbour is logged and dropped while the rest
        // are still returned.
        for(LldpNeighborsInformation.LldpNeighborInformation lldpNeighborInformation : lldpNeighborsInformation){
            try{
                DeviceNeighborInfo deviceNeighborInfo = new DeviceNeighborInfo();
                // Local port: the local interface, else the local port id, else the entry is
                // dropped.
                if(NullOrEmpty.isFalse(lldpNeighborInformation.getLldpLocalInterface())) {
                	deviceNeighborInfo.setLocalPortId(lldpNeighborInformation.getLldpLocalInterface());
                }else if(NullOrEmpty.isFalse(lldpNeighborInformation.getLldpLocalPortId())){
                	logger.info("Using local port id instead of local interface");
                	deviceNeighborInfo.setLocalPortId(lldpNeighborInformation.getLldpLocalPortId());
                }else{
                    throw new RuntimeException("Missing Local Port info");
                }
                // Neighbour port: the remote port description, then the remote port id, each only
                // if isValidPort accepts it; for example the description "uplink to core" is
                // rejected and the port id is tried.
                if(NullOrEmpty.isFalse(lldpNeighborInformation.getLldpRemotePortDescription()) 
                		&& isValidPort(lldpNeighborInformation.getLldpRemotePortDescription())){
                	deviceNeighborInfo.setNeighborPortId(lldpNeighborInformation.getLldpRemotePortDescription());
                } else if(NullOrEmpty.isFalse(lldpNeighborInformation
                		.getLldpRemotePortId()) && isValidPort(lldpNeighborInformation.getLldpRemotePortId())) {
                    deviceNeighborInfo.setNeighborPortId(lldpNeighborInformation.getLldpRemotePortId());
                }else if(NullOrEmpty.isFalse(lldpNeighborInformation.getLldpRemoteChassisIdSubtype()) && 
                		("Mac address".equalsIgnoreCase(lldpNeighborInformation.getLldpRemoteChassisIdSubtype()) ||
                		"Interface name".equalsIgnoreCase(lldpNeighborInformation.getLldpRemoteChassisIdSubtype()))){
                	// Last resort: the chassis id stands in for the port only when its subtype is
                	// "Mac address" or "Interface name", ignoring case.
                	deviceNeighborInfo.setNeighborPortId(lldpNeighborInformation.getLldpRemoteChassisId());
                }else{
                    throw new RuntimeException("Missing Neighbor Port info for localPort -> "+lldpNeighborInformation.getLldpLocalInterface());
                }
                // Device id: the remote system name, else the chassis id, else the entry is
                // dropped.
                if(NullOrEmpty.isFalse(lldpNeighborInformation.getLldpRemoteSystemName())){
                    deviceNeighborInfo.setDeviceId(lldpNeighborInformation.getLldpRemoteSystemName());
                }else if(NullOrEmpty.isFalse(lldpNeighborInformation.getLldpRemoteChassisId())){
                    deviceNeighborInfo.setDeviceId(lldpNeighborInformation.getLldpRemoteChassisId());
                }else{
                    throw new RuntimeException("Missing Neighbor Device info for localPort -> "+lldpNeighborInformation.getLldpLocalInterface());
                }
                neighbors.add(deviceNeighborInfo);
            }catch(Exception e){
                //catching exception so that the rest of LLDP info is processed
                logger.error("Exception trying to process neighbor info", e);
            }
        }
        // Dropped entries are absent, so the list can be shorter than the XML or empty.
        return neighbors;
	}

	// Accepts only a single-word ethernet interface name
	private boolean isValidPort(String lldpRemotePortDescription) {
		// Null or empty is rejected before splitting.
		if(NullOrEmpty.isTrue(lldpRemotePortDescription)){
			return false;
		}
		// Splits on single spaces: a trailing space leaves one piece and passes, while a leading
		// or inner space gives two or more pieces and fails.
		String[] portId = lldpRemotePortDescription.split(" ");
		if(portId.length > 1){
			return false;
		}
		// A single-word value is finally judged by CiscoUtils.isEthernetInterface.
		return CiscoUtils.isEthernetInterface(lldpRemotePortDescription);
	}
}

/*
 * Builds a map from port name to the VLANs it belongs to, from Junos VLAN XML in either of two
 * formats chosen by a substring test for "<vlan>". Both branches walk each VLAN's members, strip
 * asterisks from member interface names, and append the VLANs that CiscoUtils.getVlans returns for
 * the VLAN tag to that port's list. A port that appears under several VLANs accumulates all of
 * them in one list. Port-channel recognition is delegated to the Juniper interface helper.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.juniper.junos.L2NgL2AldVlanInstanceInformation;
import com.pelvanix.model.juniper.junos.VlanInformation;
import com.pelvanix.model.juniper.utils.JuniperInterfaceMapperHelper;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractVlanMapper;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VlanMapper extends AbstractVlanMapper {
	
	public VlanMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	protected boolean isPortChannel(String portId) {
		return JuniperInterfaceMapperHelper.isPortChannel(portId);
	}	

	@Override
	protected Map<String, List<Vlan>> getPortVlansMap(String content) {
		logger.info("Getting portVlansMap");
		Map<String, List<Vlan>> portVlansMap = new HashMap<String, List<Vlan>>();
		// Only the literal "<vlan>" start tag selects the older format, so content without that
		// exact text falls through to the newer branch.
		if(content.contains("<vlan>")) {
			logger.info("API version is less than 15");
			String vlanBaseXPath = "//*[name() = 'vlan']";
			List<VlanInformation.Vlan> vlans = XMLUtils.reflectAndPopulateAsList(VlanInformation.Vlan.class, vlanBaseXPath, content, true);
			for(VlanInformation.Vlan vlan:vlans) {
				for (VlanInformation.Vlan.VlanDetail.VlanMemberList.VlanMember vlanMember: vlan.getVlanDetail().getVlanMemberList().getVlanMember()) {
					
					String port = vlanMember.getVlanMemberInterface();
					// Every asterisk is removed, so "ge-0/0/1.0*" and "ge-0/0/1.0" share one map
					// key.
					if (port.contains("*")) {
						port = port.replace("*", "");
					}
					String vlanTag = vlan.getVlanTag();
					// The list is created on first sight of a port and reused afterwards; addAll
					// does not remove duplicates, so a repeated port and tag pair adds its VLANs
					// again.
					List<Vlan> portVlans = portVlansMap.get(port);
					if (portVlans == null) {
						portVlans = new ArrayList<Vlan>();
						portVlansMap.put(port, portVlans);
					}
					portVlans.addAll(CiscoUtils.getVlans(vlanTag));
				}
			}
		} else {
			logger.info("API version is >= 15, using the newer XSD classes");
			String vlanBaseXPath = "//*[name() = 'l2ng-l2ald-vlan-instance-information']";
			List<L2NgL2AldVlanInstanceInformation> vlanFulList = XMLUtils.reflectAndPopulateAsList(L2NgL2AldVlanInstanceInformation.class, vlanBaseXPath, content, true);
			// No instance-information element yields an empty map; when there are several, only
			// the first one's groups are read.
			if (vlanFulList.isEmpty()) {
				return portVlansMap;
			}
			
			// Each group carries its own tag, and every member of the group receives the VLANs
			// parsed from that tag.
			for(L2NgL2AldVlanInstanceInformation.L2NgL2AldVlanInstanceGroup vlan:vlanFulList.get(0).getL2NgL2AldVlanInstanceGroup()) {
				for (L2NgL2AldVlanInstanceInformation.L2NgL2AldVlanInstanceGroup.L2NgL2RtbVlanMember vlanMember: vlan.getL2NgL2RtbVlanMember()) {
					
					String port = vlanMember.getL2NgL2RtbVlanMemberInterface();
					if (port.contains("*")) {
						port = port.replace("*", "");
					}
					String vlanTag = vlan.getL2NgL2RtbVlanTag();
					List<Vlan> portVlans = portVlansMap.get(port);
					if (portVlans == null) {
						portVlans = new ArrayList<Vlan>();
						portVlansMap.put(port, portVlans);
					}
					portVlans.addAll(CiscoUtils.getVlans(vlanTag));
				}
			}
			
		}
		
		logger.info("Found portVlansMap: {}", portVlansMap);
		return portVlansMap;
	}
	
}

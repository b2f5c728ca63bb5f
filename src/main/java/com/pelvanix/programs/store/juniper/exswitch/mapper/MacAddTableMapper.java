/*
 * Parses a Junos MAC address table XML reply into a list of row maps keyed "vlanId", "mac" and
 * "port", plus "activeSource" for the newer format, for the base mapper to consume. The XML format
 * is chosen by a substring test on the raw text, and each format is read into its own generated
 * model class through XMLUtils. Port names become entity ids through the Catalyst port-id helper.
 * Rows whose entity id starts with "vtep." or "esi." are then rejected on top of the base class
 * check.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.juniper.junos.EthernetSwitchingTableInformation;
import com.pelvanix.model.juniper.junos.L2NgL2AldRtbMacdb;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractMacAddTableMapper;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MacAddTableMapper extends AbstractMacAddTableMapper {
	public MacAddTableMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	protected String getPortEntityId(String port) {
		return CiscoUtils.getCiscoCatalystPortEntityId(port);
	}

	@Override
	protected List<Map> processContent(String content) throws Exception {
		logger.info("Processing Mac Address Info");
		List<Map> retVal = new ArrayList<Map>();
		// The format test is a plain substring search, so any occurrence of the older element name
		// selects the older branch; content must be non-null or contains throws.
		if(content.contains("ethernet-switching-table-information")) {
			logger.info("API version is less than 15");
			String macaddresstableBaseXPath = "//*[name() = 'mac-table-entry']";
			List<EthernetSwitchingTableInformation.EthernetSwitchingTable.MacTableEntry> macTableEntries = XMLUtils.reflectAndPopulateAsList(EthernetSwitchingTableInformation.EthernetSwitchingTable.MacTableEntry.class, macaddresstableBaseXPath, content, true);
			
			// Matching is an exact, case-sensitive comparison of the whole interface text, so only
			// entries reading exactly "All-members" or "Router" are dropped.
			List<String> ignoreMacInterfaces = Lists.newArrayList("All-members", "Router");
			for (EthernetSwitchingTableInformation.EthernetSwitchingTable.MacTableEntry macTableEntry : macTableEntries) {
				//Skip flood entries
				if ("Flood".equals(macTableEntry.getMacType())) {
					continue;
				}
				if(ignoreMacInterfaces.contains(macTableEntry.getMacInterfacesList().getMacInterfaces())) {
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				// Integer.valueOf throws NumberFormatException for a non-decimal tag, which ends
				// the whole parse because the method propagates exceptions.
				map.put("vlanId", Integer.valueOf(macTableEntry.getMacVlanTag()));
				map.put("mac", macTableEntry.getMacAddress());
				map.put("port", macTableEntry.getMacInterfacesList().getMacInterfaces());
				retVal.add(map);
			}
		} else {
			logger.info("API version is >= 15, using the newer XSD classes");
			String macaddresstableBaseXPath = "//*[name() = 'l2ng-mac-entry']";
			// This branch applies no Flood or interface filtering: every l2ng-mac-entry becomes a
			// row, and each row also carries the active source.
			List<L2NgL2AldRtbMacdb.L2NgL2AldMacEntryVlan.L2NgMacEntry> macTableEntries = XMLUtils.reflectAndPopulateAsList(L2NgL2AldRtbMacdb.L2NgL2AldMacEntryVlan.L2NgMacEntry.class, macaddresstableBaseXPath, content, true);
			
			for (L2NgL2AldRtbMacdb.L2NgL2AldMacEntryVlan.L2NgMacEntry macTableEntry : macTableEntries) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("vlanId", Integer.valueOf(macTableEntry.getMacVlanTag()));
				map.put("mac", macTableEntry.getL2NgL2MacAddress());
				map.put("port", macTableEntry.getL2NgL2MacLogicalInterface());
				map.put("activeSource", macTableEntry.getL2NgL2ActiveSource());
				retVal.add(map);
			}
		}
		logger.info("Retval is {}", retVal);
		return retVal;
	}

	@Override
	protected void addDeviceSpecificRules(TextProcessorBuilder tpBuilder) {
		// Always throws, so any call path that reaches rule building for this mapper fails with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("Operation not expected here");
	}

	/**
	 * Both checks must pass: an id such as "vtep.32769" or "esi.1760" is rejected even when the
	 * base class would accept it.
	 */
	@Override
	protected boolean shouldAddMacRow(String portEntityId) {
		/* Ignore vtep and esi endpoints */
		return super.shouldAddMacRow(portEntityId) && !portEntityId.startsWith("vtep.") && !portEntityId.startsWith("esi.");
	}
}

/*
 * Maps a switch's MAC address table from plain-text command output onto the device runtime object.
 * A TextProcessor runs one match-all rule on each line. Lines up to and including the first header
 * line are skipped, and each later line is split into fields, checked and turned into a
 * MacAddressRow, with static entries and unknown ports left out. Port references come from
 * model-key lookups cached in two maps for this call, and the finished table is stored on the
 * runtime as in the XML mapper.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.core.N5KDeviceRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class MacAddTableTXTMapper extends CiscoN5KEntityMapper<N5KEntity> {

	public MacAddTableTXTMapper(N5KEntity coreObj, ISession session,
			int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	/**
	 * map the info into l3 device runtime - macaddtable info
	 */
	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(), coreObj.getEntityType(),
				coreObj.getDataObject().getVendorId(),
				coreObj.getVendorObject().getEntityType());
		try {
			String l3DeviceGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), 
					coreObj.getVendorObject().getManagerId());

			N5KDeviceRuntime deviceRuntime = sessionUtils.getOrCreateObject(customerId, 
					l3DeviceGuid, ObjectType.CISCO_N5K_DEVICE, 
					BaseCoreEntity.PropertyName._runtime.name());
			MacAddressTable table = new MacAddressTable();

			String content =  coreObj.getVendorObject().getEntityData();
			String managerId = coreObj.getVendorObject().getManagerId();
			// Port keys whose model-key lookup returned null, so later lines on the same port skip
			// the session lookup.
			final Set<String> guidsWithNoModelKeys = new HashSet<>();
			// Holds port references already resolved, so each port is looked up at most once per
			// mapping.
			final Map<String, Reference> guidToPortRef = new HashMap<>();
			
			// A one-element array lets the anonymous Action change the flag, since captured locals
			// must be effectively final.
			final Boolean[] seenHeader = new Boolean[] {false};
			TextProcessor tp = new TextProcessorBuilder()
			.rule(new TextProcessorBuilder.Rule()
				.pattern(".*")
					.action(new Action(){
						@Override
						public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
							// Each line is tested until the header is found, and the header line
							// itself is returned without being processed.
							if (!seenHeader[0]) {
								seenHeader[0] = isHeader(LINE);
								return;
							}
							int offset = 0;
							// A leading marker shifts the columns by one; with offset 1, the vlan,
							// mac, type and port are read from fields 1, 2, 3 and 7 instead of 0,
							// 1, 2 and 6.
							if (LINE.startsWith("*") || LINE.startsWith("+")) {
								offset = 1;
							}
							// The port sits at field 6+offset, so at least seven fields, or eight
							// with a marker, are needed.
							if (FIELDS.length < 7+offset) {
								logger.info("Unexpected fields line {}", LINE);
								return;
							}
							String vlan = FIELDS[0+offset];
							String mac = FIELDS[1+offset];
							String type = FIELDS[2+offset];
							String port = FIELDS[6+offset];
							// Lines whose first column is not numeric, such as separator lines,
							// are skipped.
							if (!NumberUtils.isNumber(vlan)) {
								logger.info("Unexpected vlan {}", vlan);
								return;
							}
							// Entries of type static are dropped; every other type is kept.
							if ("static".equalsIgnoreCase(type)) {
								return;
							}
							boolean isPortChannel = CiscoUtils.isCiscoPortChannelPort(port);
							String portEntityId = CiscoUtils.getCiscoCatalystPortEntityId(port);
							if (portEntityId == null) {
								logger.error("Unaccepted port type {} ... not processing ", port);
								return;
							}
							String portGuid   = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), 
									portEntityId);  
							ObjectType objectType = isPortChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT;			
							// The key combines GUID and type number, so one GUID seen as both a
							// bundled and a plain port is cached twice.
							String portKey = portGuid + "-" + objectType.getNumber();
							if (guidsWithNoModelKeys.contains(portKey)) {
								logger.warn("Skip as no port for portKey {}", portKey);
								return;
							}
							
							Reference switchPort = guidToPortRef.get(portKey);
							
							if (null  == switchPort) {
								// A null model key means no stored port exists; the key is
								// remembered so that later lines on this port return early.
								ModelKey portMK = sessionUtils.getModelKey(customerId, portGuid, objectType);
								if (null == portMK) {
									guidsWithNoModelKeys.add(portKey);
									logger.warn("Port not found for portKey {}", portKey);
									return;
								}
								// The reference built here is cached and shared by every later row
								// on the same port.
								switchPort = new Reference(portMK);
								guidToPortRef.put(portKey, switchPort);
							}
							
							MacAddressRow mRow = new MacAddressRow();
							mRow.setMac(mac);
							mRow.setVlanId(VlanBridgingService.getBridgedVlan(Integer.parseInt(vlan), managerId));
							mRow.setSwitchPort(switchPort);
							table.addRow(mRow);
						}}))
			.build();
			
			// The processor runs over all the content before the table is set on the runtime and
			// stored.
			tp.process(new StringReader(content));

			deviceRuntime.setMacAddTable(table);
			session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(),
					deviceRuntime, debugContext);			
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format(
					"Error in mapping vendor type [%s] canonical type [l3 device runtime]",
					com.pelvanix.model.cisco.n5k.MacAddressTable.class);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}

	}

	/**
	 * Returns true only when the lowercased line contains all four header words; for example "VLAN
	 * MAC Address Type age Secure Ports" matches. A null or empty line returns false.
	 */
	private boolean isHeader(String LINE) {
		if (NullOrEmpty.isTrue(LINE)) {
			return false;
		}
		String line = LINE.toLowerCase();
		return line.contains("vlan") && 
				line.contains("mac address") && 
				line.contains("type") && 
				line.contains("age");
	}
}

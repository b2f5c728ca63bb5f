/*
 * Maps a switch's MAC address table, given as XML, onto the device runtime object. map finds or
 * creates the runtime for the vendor object's manager, and processRows parses the XML with a SAX
 * handler into Row records. map then keeps the rows that pass the static-flag and port-name test,
 * turns each into a MacAddressRow with a bridged VLAN and a switch-port reference, and stores the
 * new table on the runtime. Checked failures are wrapped in a RuntimeException, so nothing is
 * stored when parsing or lookup fails.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.core.N5KDeviceRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MacAddTableMapper extends CiscoN5KEntityMapper<N5KEntity> {

	/**
	 * Root node
	 */
	private static final String ROW_MAC_ADDRESS = "ROW_mac_address";
	
	/**
	 * Child nodes of a row
	 */
	private static final String DISP_IS_STATIC = "disp_is_static";
	private static final String DISP_MAC_ADDR = "disp_mac_addr";
	private static final String DISP_VLAN = "disp_vlan";
	private static final String DISP_PORT = "disp_port";
		
	public MacAddTableMapper(N5KEntity coreObj, ISession session,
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
			// The manager id serves as both parts of the GUID, so every vendor object from one
			// manager resolves to the same device runtime.
			String l3DeviceGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), 
					coreObj.getVendorObject().getManagerId());

			// The runtime is read and written under the _runtime property, the same name used by
			// the store call at the end of the try block.
			N5KDeviceRuntime deviceRuntime = sessionUtils.getOrCreateObject(customerId, 
					l3DeviceGuid, ObjectType.CISCO_N5K_DEVICE, 
					BaseCoreEntity.PropertyName._runtime.name());
			// A fresh table is filled and then set on the runtime, so rows from an earlier mapping
			// are not merged in.
			MacAddressTable table = new MacAddressTable();

			String content =  coreObj.getVendorObject().getEntityData();

			// The whole document is parsed before any row is filtered, so a parse error stops the
			// mapping before anything is stored.
			List<Row> rows = processRows(new InputSource(new StringReader(content)));
			for(Row row : rows) {
				// Only keep flagged entries whose port name doesn't start with "port"
				if (row.isStatic && !row.port.startsWith("port")) { 
					MacAddressRow mRow = new MacAddressRow();
					mRow.setMac(row.mac);
					String managerId = coreObj.getVendorObject().getManagerId();
					// The VLAN is translated per manager through VlanBridgingService before it is
					// stored.
					mRow.setVlanId(VlanBridgingService.getBridgedVlan(row.vlan, managerId));
					// The port-channel check decides below whether the reference is a bundled port
					// or a plain switch port.
					boolean isPortChannel = CiscoUtils.isCiscoPortChannelPort(row.port);
					String portEntityId = CiscoUtils.getCiscoCatalystPortEntityId(row.port);
					// A port name that cannot be turned into an entity id drops only this row; the
					// loop goes on with the remaining rows.
					if (portEntityId == null) {
						logger.error("Unaccepted port type {} ... not processing ", row.port);
						continue;
					}
					String portGuid   = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), 
							portEntityId);  
					ObjectType objectType = isPortChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT;
					Reference switchPort = sessionUtils.createRef(customerId, portGuid, objectType);					
					mRow.setSwitchPort(switchPort);
					// The object type is read back from the reference's model key only for the log
					// line.
					int portType = switchPort.getModelKey().getObjectType();
					logger.info("Mac GUID {} mac {} vlan {} sp {} sp type {}", 
									coreObj.getObjectGuid(), 
									mRow.getMac(), 
									mRow.getVlanId(), 
									switchPort.getObjectGuid(), 
									ObjectType.valueOf(portType));
					table.addRow(mRow);
				}
			}
			deviceRuntime.setMacAddTable(table);
			session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(),
					deviceRuntime, debugContext);			
		} catch (Exception e) {
			// RuntimeExceptions are rethrown as they are; checked exceptions, such as parser
			// configuration or SAX errors, are wrapped with a message naming the vendor table
			// class.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format(
					"Error in mapping vendor type [%s] canonical type [l3 device runtime]",
					com.pelvanix.model.cisco.n5k.MacAddressTable.class);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}

	}

	/**
	 * Holds one parsed ROW_mac_address element; any field whose child tag is missing keeps its
	 * default of 0, null or false.
	 */
	private static class Row {
		int vlan;
		String mac;
		String port;
		boolean isStatic;
	}


	/**
	 * Process the individual xml rows
	 * 	
	 * @param source
	 * @throws Exception
	 */
	private List<Row> processRows(InputSource source)
			throws Exception {
		// Create a new factory
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is specific to the Apache parser; setFeature throws when a parser does
		// not recognise a feature, and that exception reaches map's catch block.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Use the factory to create a SAXParser
		SAXParser saxParser = factory.newSAXParser();
		
		// The anonymous handler below appends to this list, and processRows returns it once parse
		// has finished.
		List<Row> rows = new ArrayList<>();
		// Create the handler
		DefaultHandler handler = new DefaultHandler() {
			// Stays true only between the opening and closing row tags, so field tags outside a
			// row are ignored.
			boolean startRow = false;
			// Holds the text collected since the most recent opening tag, which endElement reads.
			String content = "";
			Row row = null;
			
			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				if (qName.equalsIgnoreCase(ROW_MAC_ADDRESS)) {
					startRow = true;
					row = new Row();
				}
				// Text is reset at every opening tag, and characters appends to it, because the
				// parser may deliver one text node in several chunks.
				content = "";
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// End of a row: add it to the list and stop collecting fields
				if (qName.equalsIgnoreCase(ROW_MAC_ADDRESS)) {
					// Clearing the flag before the field check means the row's own closing tag is
					// never read as a field.
					startRow = false;
					rows.add(row);
				}
				// filter out the data and set it to corresponding model values
				if (startRow) {
					if (qName.equalsIgnoreCase(DISP_MAC_ADDR)) {
						row.mac = content.trim();
					} else if (qName.equalsIgnoreCase(DISP_IS_STATIC)) {
						// For example, the text "0" sets isStatic to true, and "1" or any other
						// text sets it to false.
						row.isStatic = content.trim().equals("0");
					} else if (qName.equalsIgnoreCase(DISP_VLAN)) {
						// A VLAN that is empty or not an integer makes parseInt throw, which
						// aborts the whole parse.
						row.vlan = Integer.parseInt(content.trim());
					} else if (qName.equalsIgnoreCase(DISP_PORT)) {
						row.port = content.trim();
					}
				}
			}

			// When the parser encounters plain text
			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// this is called for value of tag, so we get content and set this.
				content = content + new String(ch, start, length);
			}
		};

		// Parsing is synchronous, so rows holds every row in document order by the time parse
		// returns.
		saxParser.parse(source, handler);
		return rows;
	}

}

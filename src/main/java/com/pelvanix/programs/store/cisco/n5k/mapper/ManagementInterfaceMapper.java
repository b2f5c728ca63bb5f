/*
 * Maps one management interface, given as XML, onto a canonical SwitchPort. XMLUtils fills a
 * ManagementInterfaceInfo from the ROW_interface element under TABLE_interface. map then gets or
 * creates the switch port for the entity's GUID and sets its type, manager reference, name, MTU,
 * speed, status, duplex and access mode. It stores the port and then calls updateN5KPortRef, and
 * checked failures are wrapped in a RuntimeException.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.ManagementInterfaceInfo;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagementInterfaceMapper extends BaseEthernetInterfaceMapper {

	/**
	 * Group 1 is the first run of digits, and the rest of the text (any unit) is allowed after it.
	 */
	private static final Pattern BW_PATTERN = Pattern.compile("([0-9]+).*$");

	public ManagementInterfaceMapper(N5KEntity coreObj, ISession session,
			int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
		super(coreObj, session, customerId, executor, sdms);
	}

	/** 
	 * map the info into SwitchPort entity from the vendor physical if info
	 */
	@Override
	public void map() {
		final com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = coreObj.getVendorObject();
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(), coreObj.getEntityType(),
				coreObj.getDataObject().getVendorId(),
				vendorObject.getEntityType());
		try {
			String content =  vendorObject.getEntityData();
			final ManagementInterfaceInfo ifc = new ManagementInterfaceInfo();
			XMLUtils.reflectAndPopulate(ifc, 
					"//*[name() = 'TABLE_interface']/*[name() = 'ROW_interface']",
					content);

			// The port uses the vendor entity's own GUID under the _canonical property, so
			// repeated mappings update the same object.
			final SwitchPort sp = (SwitchPort) sessionUtils.getOrCreateObject(customerId, 
					coreObj.getObjectGuid(), ObjectType.SWITCH_PORT, 
					BaseCoreEntity.PropertyName._canonical.name());
			sp.setVendorId(coreObj.getDataObject().getVendorId());
			sp.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
			sp.setObjectSubTypesEnum(new ObjectType[] {ObjectType.STANDARD_SWITCH_PORT});
			updateManagerRef(sp, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
			sp.setName(ifc.getInterface());
			// The asset identifier copies the name set just above, which is the interface name.
			sp.setAssetIdentifier(sp.getName());
			sp.setPortKey(ifc.getInterface());
			sp.setMtu(ifc.getMtu());
			// Take the leading number of the bandwidth value and scale it by 1000
			final Matcher matcher = BW_PATTERN.matcher(ifc.getBandwidth());
			if (matcher.find()) {
				// For example, a bandwidth of "1000000 Kbit" gives 1000000 * 1000 = 1000000000.
				sp.setIfSpeed(Long.parseLong(matcher.group(1)) * 1000);
				sp.setIfSpeedStatus(IfSpeedStatus.SET);
			} else {
				// When no digits are found, the speed and its status keep whatever values the port
				// already had.
				logger.error("Unable to parse IF Speed {}", ifc.getBandwidth());
			}
			
			// Only the exact trimmed text "up" counts as up, and administrative status,
			// operational status and connected are all derived from that one value.
			boolean up = ifc.getState().trim().equals("up");
			sp.setAdministrativeStatus(up ? AdministrativeStatus.UP : AdministrativeStatus.DOWN);
			sp.setDuplex(CiscoUtils.getDuplexType(ifc.getDuplex()));
			sp.setOperationalStatus(up ? OperationalStatus.UP : OperationalStatus.DOWN);
			sp.setConnected(up);
			sp.setMode(SwitchPortMode.ACCESS);
			
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
			// The port is stored before updateN5KPortRef is called with it.
			updateN5KPortRef(sp, false);			
		} catch (Exception e) {
			// The error message names the vendor info class and the SwitchPort entity type.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format(
					"Error in mapping vendor type [%s] canonical type [%s]",
					ManagementInterfaceInfo.class, SwitchPort.ENTITY_TYPE);
			logger.error(msg);
			throw new RuntimeException(msg, e);
		}

	}

}

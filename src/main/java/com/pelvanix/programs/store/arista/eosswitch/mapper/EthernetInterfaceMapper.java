/*
 * Turns the text of an interface status dump into an EthernetInterfaceInfoHolder, and decides
 * which interfaces get routed-interface processing. processContent builds one TextProcessor whose
 * rule actions all write into the same holder, which is returned after the whole content has been
 * read. Member ports of a port channel are taken only after an "Active members in this channel"
 * line has been seen, so that line must come before the member lines. shouldProcessRI reads a
 * finished holder, so it depends on processContent having run first.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class EthernetInterfaceMapper extends AbstractEthernetInterfaceMapper{

	public EthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	protected EthernetInterfaceInfoHolder processContent(String content) {
		final EthernetInterfaceInfoHolder ethIntfInfoHolder = new EthernetInterfaceInfoHolder();
		// Port-channel status comes from the vendor entity id rather than from the parsed text, so
		// it is set before any line is read.
		ethIntfInfoHolder.isPortChannel = CiscoUtils.isCiscoPortChannelPort(coreObj.getVendorObject().getEntityId());
		// A one-element array lets the anonymous actions change the flag; once set to true it
		// stays true for the rest of the content.
		final Boolean[] processingPortChannelPorts = new Boolean[] {false};

		// "TenGigabitEthernet3/1 is down, line protocol is down (notconnect)
		TextProcessor tp = new TextProcessorBuilder()
				.rule(new TextProcessorBuilder.Rule()
						.pattern("line protocol")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								//TenGigabitEthernet3/1 is up, line protocol is down  (err-disabled)
								//GigabitEthernet0/1 is down, line protocol is down (notconnect)
								if(FIELDS.length < 7) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								// Each matching line overwrites the name and status, so if the
								// content holds several interfaces the last one wins.
								ethIntfInfoHolder.name = FIELDS[0];
								// Administrative status follows FIELDS[2]; operational status is UP only
								// when the line protocol (FIELDS[6]) is up too, so "is up, line protocol
								// is down" gives UP/DOWN.
								if(FIELDS[2].toLowerCase().startsWith("up")) {
									ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.UP;                                   

									ethIntfInfoHolder.operationalStatus = FIELDS[6].equalsIgnoreCase("up") ? OperationalStatus.UP : OperationalStatus.DOWN;
								} else {
									ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.DOWN;                                   

									ethIntfInfoHolder.operationalStatus = OperationalStatus.DOWN;
								}
								// isConnected follows only the line protocol and ignores the admin
								// state: "is down, line protocol is up" gives admin DOWN and
								// operational DOWN, yet connected true.
								ethIntfInfoHolder.isConnected = (FIELDS[6].equalsIgnoreCase("up"));
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("duplex")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								if(FIELDS.length < 1) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								// The duplex value is taken from the first token of any line
								// containing "duplex", whatever the rest of the line says.
								ethIntfInfoHolder.duplex = CiscoUtils.getDuplexType(FIELDS[0]);
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("MTU")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								if(FIELDS.length < 4) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								int mtu;
								try {
									// The MTU is the third token; if it is not an integer, the
									// catch below logs the line and neither the MTU nor the speed
									// is set.
									mtu = Integer.parseInt(FIELDS[2]);
									ethIntfInfoHolder.mtu = mtu;
									// Bandwidth is optional: only lines with at least seven tokens
									// are checked, first at FIELDS[6] and then at FIELDS[7].
									if(FIELDS.length >= 7) {
										// MTU 2000 bytes, BW 0 Kbit/sec,
										//MTU 9216 bytes, BW 10000000 Kbit/sec, 
										if(NumberUtils.isNumber(FIELDS[6])) {
											// Bandwidth is reported in Kbit/sec and stored in
											// bit/sec, so BW 10000000 Kbit/sec gives an ifSpeed of
											// 10,000,000,000; the product is a long because
											// parseLong returns a long.
											ethIntfInfoHolder.ifSpeed = 1000 * Long.parseLong(FIELDS[6]);
											ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.SET;
										} else if(FIELDS.length > 7 && NumberUtils.isNumber(FIELDS[7])) {
											ethIntfInfoHolder.ifSpeed = 1000 * Long.parseLong(FIELDS[7]);
											ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.SET;
										} else {
											logger.error("IfSpeed not available in line {}",LINE);
										}
									}
								} catch (NumberFormatException e) {
									// A speed parse failure happens after the MTU was stored, so
									// the MTU keeps its new value while ifSpeed is left untouched.
									logger.error(String.format("Error in parsing MTU/Speed - Line %s ",LINE),e);
								} 
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("Internet address is")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								if(FIELDS.length < 4) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								// Internet address is 10.104.33.5/32
								// Internet address is unassigned
								Set<IpAddress> ipAddresses = new HashSet<>();
								if(IpAddressUtils.isIPv4CIDR(FIELDS[3])) {
									 String[] parts = FIELDS[3].split("/");
									 ipAddresses.add(IpAddress.create(parts[0], Integer.parseInt(parts[1]), IPAddressType.ENDPOINT));	
								} else {
									ipAddresses.addAll(IpAddressUtils.parseNetworks(FIELDS[3], IPAddressType.ENDPOINT));
								}
								// When nothing could be parsed the set is empty; returning here
								// keeps the addresses from an earlier line instead of clearing
								// them.
								if(NullOrEmpty.isTrue(ipAddresses)) {
									logger.warn("Invalid Ip Address in line {}",LINE);
									return;
								}
								// A successful line replaces the earlier address set rather than
								// merging with it.
								ethIntfInfoHolder.ipAddresses = ipAddresses;
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("Management")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								// Any line containing "Management" marks the interface as access
								// mode; none of that line's fields are read.
								ethIntfInfoHolder.switchPortMode = SwitchPortMode.ACCESS;
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("VPN Routing/Forwarding")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								if(FIELDS.length < 3) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								// The VRF name is the third token with all double quotes removed,
								// so a quoted name is stored without its quotes.
								String vrfName = FIELDS[2].replaceAll("\"", "");
								ethIntfInfoHolder.vrfName = vrfName;
								logger.info("Interface {} belongs to vrf {}",ethIntfInfoHolder.name,vrfName);
							}

						}))
				/*
 Hardware is Ethernet, address is f0ce.ce30.3001 (bia 2cac.587c.6b95)
 Hardware is Gigabit Ethernet Port-Channel, address is 2ca0.4749.3ffc (bia 2ca0.4749.3ffc)
 Hardware is Gigabit Ethernet Adapter (GEN-1), address is 0800.2749.534d (bia 0800.2749.534d)
 Hardware is Ethernet SVI, address is 2ca0.4749.3f98 (bia 2ca0.4749.3f98)
 Hardware is Loopback, address is 0000.0000.0000 (bia 0000.0000.0000)
 Hardware is GigMgmt, address is 0800.2768.1455 (bia 0800.2768.1455)
				 */
				.rule(new TextProcessorBuilder.Rule()
						.pattern("Hardware is .* address is")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

								if(FIELDS.length < 6) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								// The loop stops two tokens short of the end so FIELDS[i+2] stays
								// in range; for "Hardware is Ethernet, address is f0ce.ce30.3001
								// (bia 2cac.587c.6b95)" the first "address is" pair yields
								// f0ce.ce30.3001, not the bia value.
								for(int i = 0 ; i < FIELDS.length -2  ; ++i) {
									if("address".equals(FIELDS[i]) && "is".equals(FIELDS[i+1])) {
										ethIntfInfoHolder.physicalAddress = FIELDS[i+2];
										break;
									}
								}
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("Active members in this channel")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								// No rule clears this flag, so every later line matching the
								// member pattern is treated as a member port.
								processingPortChannelPorts[0] = true;
							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("\\.\\.\\.")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								// member port lines follow the "Active members in this channel" line
								if(processingPortChannelPorts[0]) {
									logger.info("Found a member port for port channel:{} : {}", LINE, FIELDS[1]);
									// The second token is taken as the member port name and
									// converted into the entity id used in switch-port guids.
									String spEntityId = FIELDS[1];
									spEntityId = CiscoUtils.getCiscoCatalystPortEntityId(spEntityId);
									SwitchPort sp = null;
									try {
										// This blocks on the lookup future; any exception leaves
										// sp null, so the member is skipped instead of failing the
										// whole parse.
										sp = sessionUtils.<SwitchPort>get(customerId,
												CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(),spEntityId),
												ObjectType.SWITCH_PORT,BaseCoreEntity.PropertyName._canonical.name()).get();
									} catch (Exception e) {
										logger.info("Failed to find switchport {}",spEntityId,e);
									}
									// A member whose switch port is not stored yet is left out of
									// activePorts.
									if(sp == null) {
										logger.info("SwitchPort not arrived yet {}",CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(),spEntityId));
									} else {
										logger.info("Found a switch port, adding its reference");
										ethIntfInfoHolder.activePorts.add(Reference.createCanonicalRef(sp));
									}
								}
							}

						}))
				.build();
		// All rule actions run inside this call, so the holder is complete once it returns.
		tp.process(new StringReader(content));
		return ethIntfInfoHolder;
	}


	@Override
	protected boolean isManagementInterface(String interfaceName) {
		return CiscoUtils.isMgmtInterface(interfaceName);
	}

	@Override
	protected boolean shouldProcessRI(EthernetInterfaceInfoHolder ethIntfInfoHolder, String entityId) {
		//TODO: do we need to ignore VLAN whose names starts with VLAN<number>  ?
		if (((NullOrEmpty.isFalse(ethIntfInfoHolder.ipAddresses)) && (CiscoUtils.isEthernetInterface(entityId)|| 
				CiscoUtils.isCiscoPortChannelPort(entityId) || isLoopbackInterface(entityId))) || isManagementInterface(entityId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * return true if the given interface is a loopback interface.
	 */
	private boolean isLoopbackInterface(final String entityId) {
		// A null id is not a loopback; the test is a case-insensitive prefix match, so "Loopback0"
		// and "loopback1" both qualify.
		if (entityId != null) {
			return entityId.toLowerCase().startsWith("loopback");
		}
		return false;
	}

}

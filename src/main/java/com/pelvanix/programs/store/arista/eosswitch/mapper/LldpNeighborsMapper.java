/*
 * Parses LLDP neighbor table text into DeviceNeighborInfo entries, each holding a local port, a
 * neighbor device id and a neighbor port. getNeighbors uses two rules: one marks the header line
 * that starts with "Port", and a catch-all turns each later line into a neighbor, so lines before
 * the header are ignored. Port names pass through getPortEntityId, and an entry is dropped when
 * one of its ports cannot be converted.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractCdpLldpNeighborsMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class LldpNeighborsMapper extends AbstractCdpLldpNeighborsMapper{

	public LldpNeighborsMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	/**
	 * This is the only prefix tried by the fallback in getPortEntityId.
	 */
	private static final String[] portPrefixes = {"mgmt"};
	@Override
	protected List<DeviceNeighborInfo> getNeighbors(final String content) {
		final String[] PREV_LINE = new String[1];
		final Boolean[] seenHeader = new Boolean[] {false};
		final List<DeviceNeighborInfo> neighbors = new ArrayList<DeviceNeighborInfo>();        

		// Lines after the "Port ... Device ID ..." header are neighbor entries:
		// local port, device id, neighbor port, ...
		TextProcessor tp = new TextProcessorBuilder()
				.rule(new TextProcessorBuilder.Rule()
						.pattern(".*")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

								if(!seenHeader[0])
									return;
								// Each row needs at least four tokens, though only the first three
								// are read: local port, device id and neighbor port.
								if(FIELDS.length < 4) {
									logger.info("Unexpected fields line {}",LINE);
									return;
								}
								String localPort = getPortEntityId(FIELDS[0]);
								String deviceId = FIELDS[1];
								String neighborPort = getPortEntityId(FIELDS[2]);

								DeviceNeighborInfo neighbor = new DeviceNeighborInfo();
								neighbor.setDeviceId(deviceId);
								neighbor.setNeighborPortId(neighborPort);
								neighbor.setLocalPortId(localPort);

								// The entry is built before this check but added only when all
								// three ids exist; a null id means the port name could not be
								// converted.
								if(deviceId == null || neighborPort == null || localPort == null) {
									logger.warn("Invalid CDP neighbor {}",neighbor);
									return;
								}

								logger.info("Neighbor {} local port {} remote port {}",deviceId,neighbor.getLocalPortId(), neighborPort);
								neighbors.add(neighbor);

							}

						}))
				.rule(new TextProcessorBuilder.Rule()
						.pattern("^Port")
						.action(new Action() {
							@Override
							public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
								seenHeader[0] = true;
							}

						}))
				.build();

		tp.process(new StringReader(content));

		return neighbors;
	}

	private String getPortEntityId(String port) {
		// The catalyst port conversion is tried first. Only when it gives null and the port passes
		// checkPrefixes with portPrefixes is the prefix stripped instead. A null result makes
		// getNeighbors drop the row.
		String portEntityId = CiscoUtils.getCiscoCatalystPortEntityId(port);       
		if (portEntityId == null && CiscoUtils.checkPrefixes(port,portPrefixes )) {   
			portEntityId = CiscoUtils._stripCiscoPortPrefix(port,portPrefixes); 
		}
		return portEntityId;
	}
}

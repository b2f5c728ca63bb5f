/*
 * Turns LLDP neighbor command output into DeviceNeighborInfo entries for the shared neighbor
 * mapper. A rule on lines starting with Local sets a header flag. A catch-all rule reads rows only
 * once that flag is set, and builds each entry from the local port, the neighbor device id and the
 * neighbor port. An entry missing any of the three ids is logged as an error and left out of the
 * returned list.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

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

/**
 * Mapper for the LLDP neighbors command output
 *
 */
public class LldpNeighborsMapper extends AbstractCdpLldpNeighborsMapper {
	/**
	 * These are the extra port prefixes accepted by the local-port fallback when the catalyst
	 * conversion gives no id.
	 */
	private static final String[] portPrefixes = {"mgmt"};

	public LldpNeighborsMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	protected List<DeviceNeighborInfo> getNeighbors(String content) {
		final String[] PREV_LINE = new String[1];
		// One-element arrays let the anonymous actions change shared state, since locals captured
		// by them must be effectively final.
		final Boolean[] seenHeader = new Boolean[1];
		seenHeader[0] = false;
		final List<DeviceNeighborInfo> neighbors = new ArrayList<>();

		TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
			@Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

				if (!seenHeader[0]) {
					return;
				}
				// Rows after the header with fewer than four tokens are logged and skipped.
				if (FIELDS.length < 4) {
					logger.info("Unexpected fields line {}", LINE);
					return;
				}

				String localPort = getPortEntityId(FIELDS[0]);
				String deviceId = getNeighborDeviceId(FIELDS);
				String neighborPort = getNeighborPortId(FIELDS);

				DeviceNeighborInfo neighbor = new DeviceNeighborInfo();
				neighbor.setDeviceId(deviceId);
				neighbor.setNeighborPortId(neighborPort);
				neighbor.setLocalPortId(localPort);

				if (deviceId == null || neighborPort == null || localPort == null) {
					logger.error("Invalid CDP neighbor {}", neighbor);
				} else {
					logger.info("Neighbor {} local port {} remote port {}", deviceId, neighbor.getLocalPortId(), neighborPort);
					neighbors.add(neighbor);
				}

			}

		})).rule(new TextProcessorBuilder.Rule().pattern("^Local").action(new Action() {
			@Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
				seenHeader[0] = true;

			}
		})).build();

		tp.process(new StringReader(content));

		return neighbors;
	}

	private String getNeighborDeviceId(String[] FIELDS) {
		return null;
	}

	private String getNeighborPortId(String[] FIELDS) {
		return null;
	}

	/**
	 * The catalyst conversion is tried first. The prefix is stripped only when that yields null
	 * and checkPrefixes accepts the port against portPrefixes. A port that fits neither path
	 * returns null, and its row is then dropped.
	 */
	private String getPortEntityId(String port) {
		String portEntityId = CiscoUtils.getCiscoCatalystPortEntityId(port);
		if (portEntityId == null && CiscoUtils.checkPrefixes(port, portPrefixes)) {
			portEntityId = CiscoUtils._stripCiscoPortPrefix(port, portPrefixes);
		}
		return portEntityId;
	}

}

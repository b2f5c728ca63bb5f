/*
 * Links each L2 switch of one Cisco L3 switch device to a Layer2Network chosen by the switch's
 * VLAN, creating or reusing that network as needed. execute reads the device key from the message
 * and opens a session at the current time. It walks from the device through deviceSwitch and
 * deviceL2Switches, and for each L2 switch adds the missing references in both directions. It then
 * marks the network as physically discovered, applies user-defined subnets and stores the switch.
 * The networks it changed collect in networkMap, and storeL2Networks writes them once after the
 * loop. currentCustomerId and networkMap are instance state that init resets at the start of each
 * message, so storeL2Networks must run within the same execute call that filled them.
 */
package com.pelvanix.programs.layer2.cisco;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDeviceL2Switch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NetworkEntityDiscoverySource;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class CiscoL2CreationProgram extends BaseSDMProcessor {

	/**
	 * Customer id taken from the message key and used for every reference and store in the current
	 * message; it is 0 until a key has been parsed.
	 */
	protected int currentCustomerId = 0;
	/**
	 * Networks changed in the current message, keyed by VLAN; only networks whose links were
	 * updated are put here, so only those are written by storeL2Networks.
	 */
	protected Map<Vlan, Layer2Network> networkMap = new HashMap<>();

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {

		logger.info("L2 Computation Message Type {}", inputSDM.getType());
		// Exactly one payload is accepted; zero or several are logged and return absent before any
		// state is reset or read.
		if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
			logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
			return Optional.absent();
		}
		init();
		ByteString payload = inputSDM.getPayloads(0);

		try {
			KeyMessage keyMessage = KeyMessage.parseFrom(payload);
			final ModelKey modelKey = ModelKey.create(keyMessage.getKey());
			currentCustomerId = modelKey.getCustomerId();
			ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore, this.dataModel,
					Clock.instance().getCurrentTimeMillis(), this.changeEventQueue);
			logger.info("Processing CiscoL3SwitchDevice message key {} ts {}", modelKey.getKey(),
					session.getSessionInitTime());
			CiscoL3SwitchDevice ciscoDevice = (CiscoL3SwitchDevice) session.get(modelKey,
					BaseCoreEntity.PropertyName._canonical.name()).get();

			// A missing device is logged and ends the message with no output and nothing stored.
			if (null == ciscoDevice) {
				logger.error("No Device with modelKey {} found", modelKey);
				return Optional.absent();
			}

			logger.info("Processing device {}", ciscoDevice.getObjectGuid());
			ModelGraph graph = new ModelGraph(session, StoreProgramLibrary.schema);
			// The path goes device key, then deviceSwitch, then deviceL2Switches, so each vertex
			// yielded wraps a CiscoL3SwitchDeviceL2Switch.
			Processor<Vertex, Vertex> processor = new PathProcessorBuilder(graph).start
					(ciscoDevice.getModelKey()
					.getKey())
					// switches
					.rel("deviceSwitch")
					.rel("deviceL2Switches").build();
			while (processor.hasNext()) {

				final Vertex v = processor.next();
				final CiscoL3SwitchDeviceL2Switch l2Switch = (CiscoL3SwitchDeviceL2Switch) ((ModelVertex) v)
						.getRawElement();
				logger.info("Processing device l2 switch {} Vlan {}", l2Switch.getObjectGuid(), l2Switch.getVlan());

				// A network already changed earlier in this message for the same VLAN is reused,
				// so several switches on one VLAN add their references to one in-memory object
				// that is stored once.
				Layer2Network l2 = networkMap.get(l2Switch.getVlan());
				if (l2 == null) {
					l2 = Layer2Utils.getOrCreateVlanBasedL2(currentCustomerId, l2Switch.getVlan(), session);
				}
				Reference l2Ref = ProgramUtils.createCanonicalRef(configStore, currentCustomerId, l2.getObjectGuid(),
						l2.getEntityType());
				Reference dl2sRef = Reference.createCanonicalRef(l2Switch);
				// The update runs when either side lacks the link; when both already hold it,
				// nothing is changed or stored for this switch and the network is not queued.
				if (!l2.getDeviceL2Switches().contains(dl2sRef) || !l2Switch.getLayer2Networks().contains(l2Ref)) {
					l2.addDeviceL2Switch(dl2sRef);
					l2Switch.addLayer2Network(l2Ref);

					// The discovery sources are read, extended with PHYSICAL and written back onto
					// the network.
					Set<NetworkEntityDiscoverySource> discoverySrc = l2.getL2NetworkDiscoverySource();
					discoverySrc.add(NetworkEntityDiscoverySource.PHYSICAL);
					l2.setL2NetworkDiscoverySource(discoverySrc);

					Layer2Utils.setUserDefinedSubnetsIntoLayer2(currentCustomerId, session, l2);

					networkMap.put(l2Switch.getVlan(), l2);
					logger.debug("Storing updated l2 switch {}", l2Switch.getObjectGuid());
					// Each changed switch is stored at once, while its network waits for
					// storeL2Networks so a network shared by many switches is written only once.
					session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), l2Switch,
							DebugContext.create(this.getClass().getSimpleName()));
				}
			}
			storeL2Networks(session);
		} catch (Exception e) {
			String msg = String.format("Error in storage Error : [%s] ", e.getMessage());
			logger.error(msg, e);
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException(msg, e);
		}
		// No output messages are produced; the work is done through the stores.
		return Optional.absent();
	}

	/**
	 * Writes every network collected in networkMap under currentCustomerId, so it depends on
	 * execute having set both for the current message.
	 */
	protected void storeL2Networks(ISession session) throws Exception {
		for (Layer2Network l2 : networkMap.values()) {
			logger.info("Store VLAN based L2 network {}", l2.getObjectGuid());
			session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), l2,
					DebugContext.create(this.getClass().getSimpleName()));
		}
	}

	private void init() {
		currentCustomerId = 0;
		networkMap.clear();
	}
}

/*
 * Maps a Cisco L3 switch entity carrying trunked-interface text. map() skips empty content, then
 * passes the whole text to a TextProcessor that the subclass supplies. updatePortVlans replaces
 * the VLAN set of one stored switch port and saves it, for subclasses to use. The port is looked
 * up by the manager id and port id, as a bundled port for port channels and as a plain switch port
 * otherwise.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;

/**
 * Abstract implementation of Trunked InterfaceMapper
 */
public abstract class AbstractTrunkedInterfacesMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity>{


	public AbstractTrunkedInterfacesMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
			ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
	}

	@Override
	public void map() {
		logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
				coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
				coreObj.getVendorObject().getEntityType());

		String content = coreObj.getVendorObject().getEntityData();
		// Content that isEmpty rejects for this entity type and id ends mapping with nothing
		// stored and no exception.
		if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) {
			return;
		}
		try {
			processContent(content);

		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked exceptions are wrapped in a
			// RuntimeException that carries the vendor entity type.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
					coreObj.getVendorObject().getEntityType(), SwitchPort.ENTITY_TYPE);
			logger.error(msg);
			throw new RuntimeException(msg, e);

		}
	}

	private void processContent(String content) {
		TextProcessor tp = getTextProcessor();
		tp.process(new StringReader(content));
	}

	/**
	 * The returned processor consumes the entire content in one process call; it is obtained anew
	 * on each map() call.
	 */
	protected abstract TextProcessor getTextProcessor();

	protected void updatePortVlans(String portId, List<Vlan> vlans) throws Exception {
		// A port-channel id is stored as a bundled switch port, so the wrong type would look up a
		// different object and miss the port.
		boolean portChannel = CiscoUtils.isCiscoPortChannelPort(portId);
		SwitchPort sp = (SwitchPort)sessionUtils.get(customerId, CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), portId), portChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
		// A port not yet stored is skipped, and its VLAN data from this pass is dropped.
		if(sp == null) {
			logger.debug("SwitchPort not arrived yet {}", portId);
			return;
		}
		
		// The old VLAN set is discarded first, so the port ends up with exactly the given VLANs;
		// an empty list clears them.
		sp.setVlans(new HashSet<>());
		vlans.forEach(sp::addVlan);
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);

	}

}

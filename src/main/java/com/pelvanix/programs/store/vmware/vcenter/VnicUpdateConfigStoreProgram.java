/*
 * Applies guest interface name mappings to vnic objects that are already stored. Each payload of
 * the input message is parsed as a VnicGuestInterfaceNameMapping. The vnic's GUID is rebuilt from
 * the VM, manager and vnic ids. The existing vnic is then looked up, updated and stored back
 * through one session opened at the input message's timestamp. Vnics that are not known yet are
 * logged and skipped, and no output messages are produced.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.VnicGuestInterfaceNameMapping;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class VnicUpdateConfigStoreProgram extends BaseSDMProcessor {

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
	        throws Exception {
		int cid = inputSDM.getCustomerId();
		logger.info("VnicUpdateConfig program for  type={} for customerId={} at time={}", inputSDM.getType(),
		        cid, inputSDM.getTimestamp());

		List<SelfDescribingMessageDO> sdms = new ArrayList<>();
		long ts = inputSDM.getTimestamp();
		// One session serves every payload, so all updates from this message share the input
		// timestamp and the same change event queue.
		final ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, ts,
		        changeEventQueue);
		DebugContext debugContext = DebugContext.create(getClass().getName());

		// Payloads are handled one by one; a payload that fails to parse throws out of execute,
		// and the payloads after it are not applied.
		for (ByteString payload : inputSDM.getPayloadsList()) {
			VnicGuestInterfaceNameMapping message = VnicGuestInterfaceNameMapping.parseFrom(payload);

			String vmGuid = VMwareModelUtils.getObjectGuid(message.getVmId(), message.getManagerId());
			// Yields "<vmGuid>-[<vnicId>]", the same form StoreVnicToPnicMappingFromDVS uses for
			// vnic GUIDs, so the lookup can match vnics created from DVS data.
			String vnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(vmGuid, message.getVnicId());

			Long objectId = configStore.getObjectId(cid, vnicGuid).get();
			if (null != objectId) {
				ModelKey mk = ModelKey.create(cid, ObjectType.VNIC.getNumber(), objectId);
				// Only the canonical property of the vnic is read, changed and written back.
				Vnic vnic = (Vnic) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
				if (null != vnic) {
					logger.info("Updating guest interface name of vnic, mk {}, guid {}, guest interface name {}", mk,
					        vnicGuid, message.getGuestInterfaceName());
					vnic.setGuestInterfaceName(message.getGuestInterfaceName());
					session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), vnic, debugContext);
				} else {
					logger.info("Vnic mk {}, guid {} does not exist", mk, vnicGuid);
				}
			} else {
				logger.info("Vnic {} not created yet", vnicGuid);
			}
		}
		// Nothing is added to sdms, so the result is an empty list.
		return Optional.of(ImmutableList.copyOf(sdms));
	}
}

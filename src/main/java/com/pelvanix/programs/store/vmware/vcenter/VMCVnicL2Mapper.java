/*
 * Handles a message that moves one vnic from one L2 segment to another. It parses a
 * VMCVnicL2Mapping payload, loads the vnic's canonical view in a session opened at the message's
 * timestamp, and sets the new segment on the vnic through PolicyManagerSegmentVnicMappingUtils
 * before storing it. When an old segment key is present and differs from the new one, it then
 * removes the vnic from the old segment's id association. Every normal path returns absent, so no
 * follow-up messages are produced.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.VMCVnicL2Mapping;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerSegmentVnicMappingUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class VMCVnicL2Mapper extends BaseSDMProcessor {

	@Override
	public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
		logger.info("VMC vnic and L2 Computation Message Type {}", inputSDM.getType());

		// Exactly one payload is accepted. Zero payloads, or two or more, are logged and return
		// absent before any session is opened or anything is stored.
		if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
			logger.error("Unexpected payloads size {}", inputSDM.getPayloadsCount());
			return Optional.absent();
		}
		ByteString payload = inputSDM.getPayloads(0);
		try {
			long time = inputSDM.getTimestamp();

			// The session is opened at the message's own timestamp, so the vnic is read and
			// written as of the moment the mapping change happened rather than the processing
			// time.
			ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, time,
					changeEventQueue);
			Stopwatch stopwatch = Stopwatch.createStarted();
			VMCVnicL2Mapping vnicL2MappingMessage = VMCVnicL2Mapping.parseFrom(payload);
			logger.info("VMC VNIC L2 Mapping SDM Type : {}", inputSDM.getType());

			// The vnic key comes from the message. A vnic that is not in the store ends processing
			// quietly, with no segment update and no association cleanup.
			Vnic vnic = getVnic(ModelKey.create(vnicL2MappingMessage.getVnicModelKey()), session);

			if (vnic == null) {
				logger.info("Vnic {} not found. Nothing to do", vnicL2MappingMessage.getVnicModelKey());
				return Optional.absent();
			}

			// The vnic is stored with its new segment before the old association is touched. The
			// old key is passed as well, so setSegmentInVnic can see both the previous and the
			// next segment.
			updateL2InVnic(vnic, session, vnicL2MappingMessage.getOldL2ModelKey(),
					vnicL2MappingMessage.getNewL2ModelKey());
			// Cleanup runs only for a real change. For example, old "A" and new "B" removes the
			// vnic from A's association; old "A" and new "A" leaves it alone; an empty old key, as
			// on a first assignment, skips cleanup entirely.
			if (NullOrEmpty.isFalse(vnicL2MappingMessage.getOldL2ModelKey()) && vnicL2MappingMessage.getOldL2ModelKey().equals(vnicL2MappingMessage.getNewL2ModelKey()) == false) {
				PolicyManagerSegmentVnicMappingUtils.removeVnicFromOldL2IdAssociation(session, vnic.getModelKey(), vnicL2MappingMessage.getOldL2ModelKey(), logger);
			}

			logger.info("Time taken for nic update program is {} ms",
					stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			logger.error("Exception occurred", e);
			Throwables.propagate(e);
		}

		return Optional.absent();
	}

	/**
	 * Converts the string keys into model objects. An empty or null new key becomes a null
	 * reference and an empty or null old key becomes a null ModelKey, and both are handed to
	 * setSegmentInVnic as they are.
	 */
	private void updateL2InVnic(Vnic vnic, ISession session, String oldL2Mk, String newL2Mk) throws Exception {
		Reference newL2Ref = null;
		if (NullOrEmpty.isFalse(newL2Mk)) {
			newL2Ref = new Reference(ModelKey.create(newL2Mk));
		}
		if (vnic == null) {
			logger.info("Vnic {} does not exist", newL2Mk);
			return;
		}
		// Set L2 in the vnics canonical
		ModelKey oldL2 = NullOrEmpty.isTrue(oldL2Mk) ? null : ModelKey.create(oldL2Mk);

		// The segment change is applied to the vnic object in memory first and only takes effect
		// in the store once the store call below persists the canonical property.
		PolicyManagerSegmentVnicMappingUtils.setSegmentInVnic(vnic, oldL2, newL2Ref);

		// Store vnic
		session.store(vnic.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vnic,
				DebugContext.create(this.getClass().getName()));
		// The vnic is written under the customer id carried in its own model key, not one taken
		// from the message.
		logger.info("Associated Segment {} with VNIC {}", newL2Mk, vnic.getModelKey());
	}

	// Updates Segment basic info with VNic - Adds VNic to newL2 and removes Vnic
	// from old L2
	private void updateL2s(Reference vnicRef, Reference oldL2Ref, Reference newL2Ref, ISession session)
			throws Exception {
		if (null != newL2Ref) {
			PolicyManagerSegment newL2 = (PolicyManagerSegment) session.get(newL2Ref.getModelKey(),
					BaseCoreEntity.PropertyName._canonical.name()).get();
			if (null != newL2) {
				newL2.addNumberedNetworkInterface(vnicRef);
				logger.info("Updating and storing PolicyManager Segment:{} vnic to: {}", newL2Ref.getModelKey(),
						vnicRef.getModelKey());
				session.store(newL2Ref.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(),
						newL2, DebugContext.create(this.getClass().getCanonicalName()));
			}
		}
		if (null == oldL2Ref) {
			logger.info("No L2 already associated with Vnic {}. Nothing to do", vnicRef.getModelKey());
			return;
		}
		PolicyManagerSegment oldL2 = (PolicyManagerSegment) session.get(oldL2Ref.getModelKey(),
				BaseCoreEntity.PropertyName._canonical.name()).get();
		if (null == oldL2) {
			logger.info("Older L2 {} associated with the VNIC {} not found.", oldL2Ref.getModelKey(),
					vnicRef.getModelKey());
			return;
		}
		oldL2.removeNumberedNetworkInterface(vnicRef);
		logger.info("Removing Vnic {} from  PolicyManager Segment:{}", vnicRef.getModelKey(), oldL2Ref.getModelKey());
		session.store(oldL2Ref.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), oldL2,
				DebugContext.create(this.getClass().getCanonicalName()));
		return;
	}

	/**
	 * Reads the canonical property for the key and casts it to Vnic. The caller treats a null
	 * result as "vnic not found".
	 */
	private Vnic getVnic(ModelKey vnicMk, ISession session) throws Exception {
		Vnic vnic = (Vnic) session.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		return vnic;
	}
}

/*
 * Handles a message naming an N2K device and an N5K device by removing the N5K from the N2K's
 * uplink switches and storing the N2K. When no uplinks remain, it returns an inventory change
 * message listing the N2K as an old reference so the device can be removed. The session is opened
 * at the message's own timestamp. Errors are logged rather than thrown, and the result is always a
 * list, which is empty when nothing is queued.
 */
package com.pelvanix.programs.layer2.cisco;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cisco.DeleteN5KRefFromN2K;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Removes an N5K reference from an N2K device and marks the N2K for deletion
 * once it has no uplink switches left.
 */
public class N2KN5KDeletionHandler extends BaseSDMProcessor {

	@Override
	public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO inputSDM) {
		logger.info("L2 Interfaces Computation Message Type {}", inputSDM.getType());
		List<SelfDescribingMessageDO> sdms = new ArrayList<>();

		try {
			DebugContext debugContext = DebugContext.create(this.getClass().getName());
			// Only the first payload is parsed.
			DeleteN5KRefFromN2K deleteN5KRefFromN2K = DeleteN5KRefFromN2K.parseFrom(inputSDM.getPayloads(0));
			String n2kMKStr = deleteN5KRefFromN2K.getN2KModelKey();
			String n5kMKStr = deleteN5KRefFromN2K.getN5KModelKey();

			final ModelKey n5kMK = new ModelKey(n5kMKStr);
			// Reference to the N5K key used for the removal below; it only takes effect when it
			// equals an entry stored in the uplink set.
			Reference n5kReference = Reference.createRef(n5kMK, "");
			// The session reads and writes at the message timestamp under the SESSION_TIME policy,
			// not at the current time.
			ISession session = SessionFactory.getInstance().getSession(this.configStore, this.dataModel, inputSDM.getTimestamp(),
					ISession.SessionStorePolicy.SESSION_TIME, this.changeEventQueue);
			InventoryUtils inventoryUtils = new InventoryUtils(session);

			CiscoN2KDevice n2KDevice = (CiscoN2KDevice) session.get(new ModelKey(n2kMKStr), BaseCoreEntity.PropertyName._canonical.name())
					.get();
			if (null != n2KDevice) {
				Set<Reference> switchRefs = n2KDevice.getUplinkSwitches();
				if (null != switchRefs) {
					logger.info("switchrefs = {}", switchRefs.size());
					// The N5K reference is removed from the set the getter returned, and the N2K
					// is then stored under the customer id taken from the N5K key.
					switchRefs.remove(n5kReference);
					session.store(n5kMK.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), n2KDevice, debugContext);
				} else {
					logger.info("switchrefs is null");
				}

				// A null uplink set counts as empty, so an N2K with no uplink set at all is also
				// queued for deletion.
				if (CollectionUtils.emptyIfNull(switchRefs).size() == 0) {
					logger.info("Adding N2K {}, {} for deletion as it is not in use", n2KDevice.getObjectGuid(),
							n2KDevice.getModelKey());
					Set<Reference> oldN2kRefs = new HashSet<>();
					oldN2kRefs.add(Reference.createCanonicalRef(n2KDevice));
					// The N2K is listed as an old reference with an empty set of new ones; a null
					// result adds nothing to the output.
					SelfDescribingMessageDO invChangeSDM = inventoryUtils
							.getInventoryChangeSDM(oldN2kRefs, new HashSet<Reference>(), this.getClass().getName());
					if (null != invChangeSDM) {
						sdms.add(invChangeSDM);
					}
				}

			} else {
				logger.info("Unable to find n2k for {}", n2kMKStr);
			}

		} catch (InvalidProtocolBufferException e) {
			logger.error("Protobuf error", e);
		} catch (Exception e) {
			logger.error("Exception while handling deletion SDM", e);
		}
		return Optional.of(ImmutableList.copyOf(sdms));
	}
}

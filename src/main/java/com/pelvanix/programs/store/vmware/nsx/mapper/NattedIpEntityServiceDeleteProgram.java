/*
 * Removes one VRF from a stored NAT IP entity, as described by the single payload of an incoming
 * message, and deletes the entity once no VRF is left on it. The payload is parsed, the entity is
 * loaded by its NAT IP guid under the customer taken from the VRF model key, and then it is either
 * stored back or deleted. Every path that does not throw returns an absent result, so this program
 * emits no follow-up messages.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.flow.base.NattedIpEntityInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import javax.annotation.Nonnull;

public class NattedIpEntityServiceDeleteProgram extends BaseSDMProcessor {

   @Override
   protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
      // Exactly one payload is accepted; zero or several payloads are logged and the message is
      // dropped without touching storage.
      if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
         logger.error("Unexpected payloads size {}", inputSDM.getPayloadsCount());
         return Optional.absent();
      }
      ByteString payload = inputSDM.getPayloads(0);
      try {
         logger.info("NattedIpEntityInfo SDM Type : {}", inputSDM.getType());
         long time = inputSDM.getTimestamp();
         DebugContext debugContext = DebugContext.create(this.getClass().getName());
         // The session is opened at the message's own timestamp, so reads and writes below are
         // made as of that time.
         ISession session = SessionFactory.getInstance().getInitTimeSession(
                  configStore, dataModel, time, changeEventQueue);
         SessionUtils sessionUtils = new SessionUtils(session);
         NattedIpEntityInfo nattedIpEntityInfo = NattedIpEntityInfo.parseFrom(payload);
         final String natIpGuid = nattedIpEntityInfo.getNatIpGuid();
         // The customer id comes from the VRF model key inside the payload, not from the message
         // envelope.
         ModelKey vrfMk = ModelKey.create(nattedIpEntityInfo.getVrfMk());
         int customerId = vrfMk.getCustomerId();
         NattedIpEntity nattedIpEntity = (NattedIpEntity) sessionUtils
                  .get(customerId, natIpGuid, ObjectType.NAT_IP_ENTITY,
                           BaseCoreEntity.PropertyName._canonical.name()).get();
         if (nattedIpEntity == null) {
            logger.info("NatIpEntiy {} already deleted", natIpGuid);
         }
         // The null check runs first so removeVrfNatInfo is never called on a missing entity; when
         // removal reports false, nothing is stored or deleted.
         if (nattedIpEntity != null && nattedIpEntity.removeVrfNatInfo(vrfMk)) {
            ModelKey nattedIpMk = nattedIpEntity.getModelKey();
            logger.info("Successfully removed vrf {} from nattedIpEntity {}",
                     vrfMk, nattedIpMk);
            // Once the last VRF entry is gone, both the canonical object and its denormalized form
            // are deleted; otherwise the shrunk entity is stored again.
            if (NullOrEmpty.isTrue(nattedIpEntity.getVrfNatInfos())) {
               logger.info("Deleting NattedIpEntity {} :: No getNatIpEntityData present",
                        nattedIpMk);
               session.delete(nattedIpEntity, BaseCoreEntity.PropertyName._canonical.name(), debugContext);
               session.delete(nattedIpMk, BaseCoreEntity.PropertyName._denorm.name());
            } else {
               session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nattedIpEntity,
                        debugContext);
            }
         }
      } catch (Exception e) {
         CommonUtils.logException(logger, e, "Exception in deleting Natted Ip Entity");
         // Any failure is logged and then rethrown as an unchecked exception, so the caller sees
         // the error instead of an absent result.
         throw Throwables.propagate(e);
      }
      return Optional.absent();
   }
}

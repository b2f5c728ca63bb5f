/*
 * Handles the deletion of a security group or IP set by emitting change SDMs under the keys of the
 * managers the entity maps to. The change event is decoded from the input SDM's first payload, and
 * the entity's canonical form is read at the event timestamp. HashMKGeneratorForChangeRepublisher
 * then resolves the target manager keys. For a security group, GOIPTranslationStore deletes its
 * translation entries and appends SDMs. For an IP set, IPRangeDiffUtils diffs its numeric ranges
 * against an empty list. Every generated SDM goes into one shared list, so a null entity or any
 * other entity type yields an empty result.
 */
package com.pelvanix.programs.security.sdmpublisher;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class GODeleteIPTranslationPublisher extends BaseSDMProcessor {

    /**
     * Creates change SDMs for a deleted Security Group or IPSet, remapped to the model keys of its manager.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        List<SelfDescribingMessageDO> retSDMs = new ArrayList<>();

        final ChangeEvent deleteEvent = getChangeEvent(inputSDM);
        ModelKey gomk = new ModelKey(deleteEvent.getModelKey());

        // The session is pinned to the event timestamp so that the deleted entity is read as it
        // stood when the event fired.
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, deleteEvent.getEvtTimestamp());
        IEntity entity = (IEntity) session.get(gomk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (entity != null) {
            ModelKey managerMk = entity.getManager().getModelKey();
            // Manager keys are resolved at the current clock time, not at the event time, so the
            // remapping follows today's manager associations.
            Set<ModelKey> managerMks = HashMKGeneratorForChangeRepublisher.getMksForSDMRemapping(configStore, managerMk, Clock.instance().getCurrentTimeMillis(),
                    BaseCoreEntity.PropertyName._canonical.name());

            if (entity instanceof SecurityGroup) {
                GOIPTranslationStore translationStore = new GOIPTranslationStore(configStore.getKeyValStore());
                logger.info("Delete Processing for securitygroup mk {}", gomk);
                // The store appends its SDMs straight into retSDMs and tags them with this class's
                // simple name.
                translationStore.delete(gomk, inputSDM.getTimestamp(), managerMks, this.getClass().getSimpleName(), retSDMs);
            } else if (entity instanceof IPSet) {
                IPSet ipSet = (IPSet) entity;
                logger.info("Delete Processing for ipset mk {}", gomk);
                // The set's ranges are passed as one side of the diff and an empty list as the
                // other.
                IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), ipSet.getModelKey(), managerMks, ipSet.getNumericRanges(), new ArrayList<>(), this.getClass().getSimpleName(), retSDMs);
            }
        } else {
            logger.info("Delete Processing observed null entity for mk {}", gomk);
        }
        // The Optional is always present, even when no SDM was produced.
        return Optional.of(ImmutableList.copyOf(retSDMs));
    }

    private ChangeEvent getChangeEvent(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        // Only payload index 0 is decoded, so an SDM with no payloads fails here with an
        // exception.
        return ChangeEvent.newBuilder().mergeFrom(inputSDM.getPayloads(0)).build();
    }
}

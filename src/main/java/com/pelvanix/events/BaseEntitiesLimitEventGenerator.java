/*
 * Turns an entity count into open or close custom-event messages for configured entity limits. The
 * map-based processEntityCount picks the limit info for an object type and fills in a default
 * bookmark key. The other overload checks that this generator class is listed for the limit and
 * builds a ThresholdDescriptor from the info. It then calls generateLimitEvents, which compares
 * the count against each configured threshold. Messages are built through NSXTSdmUtils around the
 * anchor entity's model key, and open messages carry an EntityLimitExceededEventPayload.
 */
package com.pelvanix.events;

import com.google.common.base.Preconditions;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Attribute;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.EntityLimitExceededEventPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseEntitiesLimitEventGenerator implements IEntityLimitEventsGenerator {
    private static final Logger logger = LoggerFactory.getLogger(BaseEntitiesLimitEventGenerator.class.getName());
    protected final IReadSession session;

    public BaseEntitiesLimitEventGenerator(IReadSession session) {
        this.session = session;
    }

    public List<SelfDescribingMessageDO> processEntityCount(long entityCount, IEntity anchorEntity, ObjectType ot, Map<ObjectType, EntityLimitEventInfo> limitInfos, String bookMarkKey) throws Exception {
        // A missing entry for ot means no limit is configured for that type, so nothing is
        // emitted.
        EntityLimitEventInfo limitEventInfo = limitInfos.getOrDefault(ot, null);
        if(limitEventInfo == null) {
            return Collections.emptyList();
        } else if(!this.shouldProcess(anchorEntity, ot, limitEventInfo)) {
            return Collections.emptyList();
        } else {
            if(NullOrEmpty.isTrue(bookMarkKey)) {
                // The default key joins the limit id and the anchor's model key with a dash, e.g.
                // id "L1" and key "k9" give "L1-k9". Repeated calls for the same limit and anchor
                // therefore reuse one key.
                bookMarkKey = String.format("%s-%s", new Object[]{limitEventInfo.getId(), anchorEntity.getModelKey().getKey()});
            }

            return this.processEntityCount(entityCount, anchorEntity, limitEventInfo, bookMarkKey);
        }
    }

    public List<SelfDescribingMessageDO> processEntityCount(long entityCount, IEntity anchorEntity, EntityLimitEventInfo limitEventInfo, String bookMarkKey) throws Exception {
        // The object type here comes from the anchor's own model key, not from a caller argument.
        // shouldProcess is checked again so that direct callers of this public overload pass the
        // same gate.
        ObjectType ot = ObjectType.valueOf(anchorEntity.getModelKey().getObjectType());
        if(!this.shouldProcess(anchorEntity, ot, limitEventInfo)) {
            return Collections.emptyList();
        } else {
            IEntityLimitEventsGenerator.ThresholdDescriptor limitsDescriptor = this.getLimitsDescriptorForObjectType(limitEventInfo);
            logger.info("Limiteventinfo {}, ot {}, severity {}", new Object[]{limitEventInfo, limitEventInfo.getSupportedEntityType(), limitEventInfo.getThresholdSeverity()});
            return this.generateLimitEvents(entityCount, anchorEntity, limitEventInfo.getType(), limitsDescriptor, bookMarkKey);
        }
    }

    public boolean shouldProcess(IEntity anchorEntity, ObjectType ot, EntityLimitEventInfo limitEventInfo) throws Exception {
        // Only the runtime class name counts. A subclass runs only when its own fully qualified
        // name is in the limit's generator class id list; the anchor and ot arguments are not
        // consulted.
        Set<String> limitEventGeneratorIds = new HashSet(limitEventInfo.getEventGeneratorClassIdList());
        return limitEventGeneratorIds.contains(this.getClass().getName());
    }

    public List<SelfDescribingMessageDO> generateLimitEvents(long entityCount, IEntity anchorEntity, ObjectType eventOt, IEntityLimitEventsGenerator.ThresholdDescriptor limitsDescriptor, String bookMarkKey) throws Exception {
        logger.info("Threshold descriptor for manager {}, event ot {} - {}", new Object[]{anchorEntity.getModelKey(), eventOt.name(), limitsDescriptor});
        List<SelfDescribingMessageDO> customEventSdms = new ArrayList();
        logger.info("Processing entity count {} for manager {} and event object type {}", new Object[]{Long.valueOf(entityCount), anchorEntity.getModelKey(), eventOt.name()});
        // An effective threshold of Long.MAX_VALUE is treated as absent, the same value
        // getLimitsDescriptorForObjectType uses for a bound that is not set. Each present side
        // adds exactly one message: OPEN when the count is above it, CLOSE otherwise. For example,
        // with an effective upper of 100 and no lower, a count of 120 gives one OPEN and a count
        // of 100 gives one CLOSE.
        if(9223372036854775807L != limitsDescriptor.getEffectiveUpperThreshold()) {
            if(entityCount > limitsDescriptor.getEffectiveUpperThreshold()) {
                logger.info("Generating limit exceeded event => EventObjectType {}, Manager {}", eventOt.name(), anchorEntity.getModelKey());
                customEventSdms.add(this.generateOpenEventSdm(anchorEntity, eventOt, this.generateOpenEventPayload(entityCount, limitsDescriptor), bookMarkKey));
            } else {
                customEventSdms.add(this.generateCloseEventSdm(anchorEntity, eventOt, bookMarkKey));
            }
        }

        // The lower side follows the same rule, also opening when the count is above the threshold
        // and reusing the same bookmark key. With both thresholds set, the list holds two
        // messages.
        if(9223372036854775807L != limitsDescriptor.getEffectiveLowerThreshold()) {
            if(entityCount > limitsDescriptor.getEffectiveLowerThreshold()) {
                logger.info("Generating limit exceeded event => EventObjectType {}, Manager {}", eventOt.name(), anchorEntity.getModelKey());
                customEventSdms.add(this.generateOpenEventSdm(anchorEntity, eventOt, this.generateOpenEventPayload(entityCount, limitsDescriptor), bookMarkKey));
            } else {
                customEventSdms.add(this.generateCloseEventSdm(anchorEntity, eventOt, bookMarkKey));
            }
        }

        return customEventSdms;
    }

    public EntityLimitExceededEventPayload generateOpenEventPayload(long entityCount, IEntityLimitEventsGenerator.ThresholdDescriptor limitsDescriptor) {
        // Reports the raw thresholds and absolute limit from the descriptor, not the effective
        // values used for comparison. An unset threshold therefore appears here as Long.MAX_VALUE.
        EntityLimitExceededEventPayload.Builder b = EntityLimitExceededEventPayload.newBuilder();
        b.setCurrentValue(entityCount);
        b.setLimit(limitsDescriptor.getAbsoluteLimit());
        b.setUpperThreshold(limitsDescriptor.getUpperThreshold());
        b.setLowerThreshold(limitsDescriptor.getLowerThreshold());
        b.setIsPercentageBasedLimit(limitsDescriptor.isPercentage());
        b.setSeverity(limitsDescriptor.getSeverity());
        return b.build();
    }

    public List<ModelKey> getRelatedEntities(IEntity anchorEntity) throws Exception {
        // By default only the anchor itself is related; an override can attach more entities to
        // every generated message.
        return Collections.singletonList(anchorEntity.getModelKey());
    }

    protected IEntity getManagerEntity(IEntity anchorEntity) throws Exception {
        IEntity managerEntity = null;
        // Returns null when the anchor has no manager; otherwise it blocks on the session read of
        // the manager's canonical form.
        if(null != anchorEntity.getManager()) {
            managerEntity = (IEntity)this.session.get(anchorEntity.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        }

        return managerEntity;
    }

    public SelfDescribingMessageDO generateOpenEventSdm(IEntity anchorEntity, ObjectType eventOt, EntityLimitExceededEventPayload payload, String bookMarkKey) throws Exception {
        return this.getSelfDescribingMessageDO(anchorEntity, eventOt, CustomEventInfo.OperationType.OPEN, payload, bookMarkKey);
    }

    public SelfDescribingMessageDO generateCloseEventSdm(IEntity anchorEntity, ObjectType eventOt, String bookMarkKey) throws Exception {
        return this.getSelfDescribingMessageDO(anchorEntity, eventOt, CustomEventInfo.OperationType.CLOSE, (EntityLimitExceededEventPayload)null, bookMarkKey);
    }

    public IEntityLimitEventsGenerator.ThresholdDescriptor getLimitsDescriptorForObjectType(EntityLimitEventInfo limitEventInfo) {
        // Each failed check throws IllegalArgumentException. The info needs a threshold with a
        // type and at least one bound, and a severity with at least one level.
        Preconditions.checkArgument(limitEventInfo.hasThreshold());
        Preconditions.checkArgument(limitEventInfo.getThreshold().hasLower() || limitEventInfo.getThreshold().hasUpper());
        Preconditions.checkArgument(limitEventInfo.getThreshold().hasType());
        Preconditions.checkArgument(limitEventInfo.hasThresholdSeverity());
        Preconditions.checkArgument(limitEventInfo.getThresholdSeverity().hasLower() || limitEventInfo.getThresholdSeverity().hasUpper());
        // Long.MAX_VALUE stands for an absent bound, and generateLimitEvents tests for exactly
        // this value.
        long upperThreshold = 9223372036854775807L;
        long lowerThreshold = 9223372036854775807L;
        Threshold threshold = limitEventInfo.getThreshold();
        Threshold.Type thresholdType = limitEventInfo.getThreshold().getType();
        if(threshold.hasUpper()) {
            upperThreshold = threshold.getUpper();
        }

        if(threshold.hasLower()) {
            lowerThreshold = threshold.getLower();
        }

        ObjectType objectType = limitEventInfo.getSupportedEntityType();
        String eventId = limitEventInfo.getId();
        List description = limitEventInfo.getDescriptionList();
        List additionalInfo = limitEventInfo.getAdditionalInfoList();
        String severity = null;
        // The upper severity is used only when both an upper threshold and an upper severity are
        // present; otherwise the lower severity is read.
        if(threshold.hasUpper() && limitEventInfo.getThresholdSeverity().hasUpper()) {
            severity = limitEventInfo.getThresholdSeverity().getUpper();
        } else {
            severity = limitEventInfo.getThresholdSeverity().getLower();
        }

        // isPercentage is true only for the PERCENTAGE threshold type.
        return new IEntityLimitEventsGenerator.ThresholdDescriptor(limitEventInfo.getLimit(), upperThreshold, lowerThreshold, Threshold.Type.PERCENTAGE.equals(thresholdType), objectType, eventId, description, additionalInfo, severity);
    }

    private SelfDescribingMessageDO getSelfDescribingMessageDO(IEntity managerEntity, ObjectType eventOt, CustomEventInfo.OperationType op, EntityLimitExceededEventPayload payload, String bookMarkKey) throws Exception {
        // CLOSE messages carry a null payload and take the variant without one. The anchor's model
        // key fills both model-key arguments, and each message is stamped with the Clock time when
        // it is created.
        Object sdm = payload == null?NSXTSdmUtils.createCustomEventSDM(eventOt, managerEntity.getModelKey(), this.getRelatedEntities(managerEntity), managerEntity.getModelKey(), op, Clock.instance().getCurrentTimeMillis(), bookMarkKey):NSXTSdmUtils.createCustomEventSDMWithByteStringPayload(eventOt, managerEntity.getModelKey(), this.getRelatedEntities(managerEntity), managerEntity.getModelKey(), op, Clock.instance().getCurrentTimeMillis(), payload.toByteString(), bookMarkKey);
        return (SelfDescribingMessageDO)sdm;
    }

    public List<Attribute> getAdditionalAttributesForAnchorEntity(IEntity anchorEntity) throws Exception {
        return Collections.emptyList();
    }
}

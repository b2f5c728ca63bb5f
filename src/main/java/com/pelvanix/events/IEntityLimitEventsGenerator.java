/*
 * Sets out the contract for turning an entity count for an anchor entity into limit-event
 * messages: the open or close event messages, their payload, and related entities and attributes.
 * It also carries ThresholdDescriptor, an immutable holder for one object type's limit settings.
 * ThresholdDescriptor is the only code here; it works out its effective thresholds once, when it
 * is built.
 */
package com.pelvanix.events;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Attribute;
import com.pelvanix.model.protobufs.EntityLimitExceededEventPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.List;
import java.util.Map;

public interface IEntityLimitEventsGenerator {


     /**
      * Process the count for an anchor entity and generate the appropriate events if necessary
      * @param count
      * @param anchorEntity
      * @param objectType
      * @param updateMap
      * @param idempotencyKey
      * @return
      * @throws Exception
      */
     List<SelfDescribingMessageDO> processEntityCount(long count, IEntity anchorEntity, ObjectType objectType,
            Map<ObjectType, EntityLimitEventInfo> updateMap, String idempotencyKey) throws Exception;

     /**
      * Process the entity count for a particular object type
      * @param count
      * @param anchorEntity
      * @param limitEventInfo
      * @param idempotencyKey
      * @return
      * @throws Exception
      */
     List<SelfDescribingMessageDO> processEntityCount(long count, IEntity anchorEntity, EntityLimitEventInfo limitEventInfo, String idempotencyKey)
            throws Exception;


     /**
      * Based on anchor entity, checks if the object type should be processed or not
      * @param entity Anchor entity
      * @param objectType  object type
      * @param limitEventInfo
      * @return true or false based on the change
      * @throws Exception
      */
     boolean shouldProcess(IEntity entity, ObjectType objectType, EntityLimitEventInfo limitEventInfo) throws Exception;

     /**
      * The returned message is built for the given anchor entity and object type and carries the
      * supplied payload and idempotency key.
      */
     SelfDescribingMessageDO generateOpenEventSdm(IEntity anchorEntity, ObjectType objectType,
            EntityLimitExceededEventPayload payload,
            String idempotencyKey) throws Exception;


     /**
      * Takes no payload, unlike generateOpenEventSdm; only the entity, object type and idempotency
      * key are supplied.
      */
     SelfDescribingMessageDO generateCloseEventSdm(IEntity anchorEntity, ObjectType objectType, String idempotencyKey) throws Exception;


     ThresholdDescriptor getLimitsDescriptorForObjectType(EntityLimitEventInfo eventInfo);

     /**
      * Receives the count together with a ThresholdDescriptor, the type defined below, which holds
      * both the raw and the effective thresholds.
      */
     List<SelfDescribingMessageDO> generateLimitEvents(long count, IEntity anchorEntity, ObjectType objectType,
            ThresholdDescriptor descriptor, String idempotencyKey) throws Exception;

     EntityLimitExceededEventPayload generateOpenEventPayload(long count, ThresholdDescriptor thresholdDescriptor);

     List<ModelKey> getRelatedEntities(IEntity entity) throws Exception;

     List<Attribute> getAdditionalAttributesForAnchorEntity(IEntity anchorEntity) throws Exception;


     /**
      * All fields are final and set only by the constructor; the description and additionalInfo
      * lists are kept as the references passed in.
      */
     final class ThresholdDescriptor {
         private final long absoluteLimit;
         private final long upperThreshold;
         private final long lowerThreshold;
         private final boolean isPercentage;
         /**
          * The effective thresholds are the configured thresholds converted to absolute counts
          * when isPercentage is set; otherwise they equal the raw values.
          */
         private final long effectiveUpperThreshold;
         private final long effectiveLowerThreshold;
         private final ObjectType objectType;
         private final String eventId;
         private final List<String> description;
         private final List<String> additionalInfo;
         private final String severity;

        public ThresholdDescriptor(long absoluteLimit, long upperLimit, long lowerLimit, boolean isPercentage,
                ObjectType objectType, String eventId, List<String> description, List<String> additionalInfo,
                String severity){
            this.absoluteLimit = absoluteLimit;
            this.upperThreshold = upperLimit;
            this.lowerThreshold = lowerLimit;
            this.isPercentage = isPercentage;
            // For percentages, the effective value is limit/100 times absoluteLimit, truncated
            // toward zero. For example, upper 80 with absoluteLimit 500 gives 400, and upper 33
            // with absoluteLimit 10 gives 3.3, then 3. Long.MAX_VALUE passes through unconverted.
            this.effectiveUpperThreshold =
                this.isPercentage && upperLimit != Long.MAX_VALUE ? new Double(((upperLimit / 100.0) * absoluteLimit)).intValue() : upperLimit;
            // The same conversion applies to the lower threshold, e.g. lower 70 with absoluteLimit
            // 500 gives 350.
            this.effectiveLowerThreshold =
                this.isPercentage && lowerLimit != Long.MAX_VALUE ? new Double(((lowerLimit / 100.0) * absoluteLimit)).intValue() : lowerLimit;
            this.objectType = objectType;
            this.eventId = eventId;
            this.description = description;
            this.additionalInfo = additionalInfo;
            this.severity = severity;
        }

         public long getAbsoluteLimit() {
             return absoluteLimit;
         }

         public long getUpperThreshold() {
             return upperThreshold;
         }

         public long getLowerThreshold() {
             return lowerThreshold;
         }

         public boolean isPercentage() {
             return isPercentage;
         }

         public long getEffectiveUpperThreshold() {
             return effectiveUpperThreshold;
         }

         public long getEffectiveLowerThreshold() {
             return effectiveLowerThreshold;
         }

         public ObjectType getObjectType() {
             return objectType;
         }

         public String getEventId() {
             return eventId;
         }

         public List<String> getDescription() {
             return description;
         }

         public List<String> getAdditionalInfo() {
             return additionalInfo;
         }

         public String getSeverity() {
             return severity;
         }

         /**
          * Prints both the raw and the effective thresholds, so one log line shows the configured
          * percentages next to the counts they became.
          */
         @Override public String toString() {
             final StringBuilder sb = new StringBuilder("ThresholdDescriptor{");
             sb.append("absoluteLimit=").append(absoluteLimit);
             sb.append(", upperThreshold=").append(upperThreshold);
             sb.append(", lowerThreshold=").append(lowerThreshold);
             sb.append(", isPercentage=").append(isPercentage);
             sb.append(", effectiveUpperThreshold=").append(effectiveUpperThreshold);
             sb.append(", effectiveLowerThreshold=").append(effectiveLowerThreshold);
             sb.append(", objectType=").append(objectType);
             sb.append(",eventId=").append(eventId);
             sb.append(",description=").append(description);
             sb.append(",additionalInfo=").append(additionalInfo);
             sb.append(",severity=").append(severity);
             sb.append('}');
             return sb.toString();
         }
     }

}

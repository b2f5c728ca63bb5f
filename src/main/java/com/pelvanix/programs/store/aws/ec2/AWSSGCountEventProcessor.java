/*
 * Raises and clears warning events when AWS security group counts approach their limits. For each
 * payload in an incoming message, the processor parses an AWS entity and reads three maps:
 * security groups per VPC, inbound rules per security group and outbound rules per security group.
 * It sums the VPC counts into a region total. Each count is compared with a warning threshold,
 * which is a policy-set percentage of a policy-set limit. A count at or above the threshold opens
 * an event anchored on its parent entity, and a count below it closes any event at the same guid.
 * doStart must run before execute because it creates the event manager and close strategy, and
 * execute sets the customer id, timestamp and session fields that the helper methods read.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSSGCountExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.AWSEntityLimitEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class AWSSGCountEventProcessor extends BaseSDMProcessor {

  /**
   * The same namespace is passed when opening and when closing, so closeEvent can only find events
   * that openAWSEntityLimitEvent opened.
   */
  public static final String AWS_SG_EVENT_NAMESPACE = AWSSGCountEventProcessor.class.getSimpleName();
  /**
   * Each message template takes three arguments in order: the entity id, its current count and the
   * remaining headroom, which is clamped at zero.
   */
  private static final String REGION_SG_LIMIT_MSG
      = "AWS Region %s, configured with %s Security Groups, %s more Security Group(s) available.";
  private static final String VPC_SG_LIMIT_MSG
      = "AWS VPC %s, configured with %s Security Groups, %s more Security Group(s) available.";
  private static final String SG_INBOUND_RULE_LIMIT_MSG = "AWS Security Group %s, configured with %s Inbound Rules, "
      + "%s more Inbound Rule(s) available.";
  private static final String SG_OUTBOUND_RULE_LIMIT_MSG = "AWS Security Group %s, configured with %s Outbound rules,"
      + " %s more Outbound Rule(s) available.";
  private EventManager eventManager;
  private String accountId;
  private String regionSGLimitParId;
  /**
   * Holds the timestamp of the message being processed; it stamps opened events and is also the
   * cutoff handed to the close strategy.
   */
  protected long currentTime;
  private ISession session;
  private SessionUtils sessionUtils;
  private EventManager.CloseStrategy closeStrategy;
  /**
   * Holds the customer id for the current message; getValueFromPolicy reads this field, so it must
   * be set before any policy lookup.
   */
  private int cid;

  @Override
  public boolean doStart() {
    boolean retVal = super.doStart();

    // If the base start fails, no event manager is created, so execute cannot open or close
    // events.
    if (retVal == false) {
      return false;
    }

    eventManager = new EventManager(configStore);

    // Selects only open events stamped strictly before the given time. An event whose timestamp
    // equals the current message time stays open, so an event opened while handling this message
    // is not closed by a close for the same message.
    closeStrategy = new EventManager.CloseStrategy() {
      @Override
      public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
        List<EventKeyV2> ret = Lists.newArrayList();
        for ( EventKeyV2 e : openEvents ) {
          if ( e.getTimestamp() < currentTime ) {
            ret.add(e);
          }
        }
        return ret;
      }
    };
    return true;
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws
      Exception {
    logger.info("Received SDM type {}, Hash {}", inputSDM.getType(), inputSDM.getHashKey());
    // The customer id is assigned first because the policy lookups below depend on it.
    cid = inputSDM.getCustomerId();
    currentTime = inputSDM.getTimestamp();

    // A new session is built for every message, pinned to the message timestamp, and the
    // parent-entity lookups go through it.
    session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
    sessionUtils = new SessionUtils(session);

    String canonicalPropName = BaseCoreEntity.PropertyName._canonical.name();
    int LIMIT_WARNING_PERCENTAGE
        = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_LIMITS_WARNING_THRESHOLD.value, 90);
    int REGION_SG_LIMIT = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_REGION_SG_LIMIT.value, 5000);
    // The float product is truncated toward zero. With the defaults of 5000 and 90 percent, 5000 *
    // 0.9 gives 4500, so a region with 4500 groups already triggers a warning. With a limit of 50
    // and 95 percent, 47.5 becomes 47.
    int REGION_SG_WARN_LIMIT = (int)(REGION_SG_LIMIT * (LIMIT_WARNING_PERCENTAGE / 100.0F));

    int VPC_SG_LIMIT = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_VPC_SG_LIMIT.value, 500);
    int VPC_SG_WARN_LIMIT = (int)(VPC_SG_LIMIT * (LIMIT_WARNING_PERCENTAGE / 100.0F));

    int SG_INBOUND_RULE_LIMIT
        = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_SG_INBOUND_RULE_LIMIT.value, 50);
    int SG_INBOUND_RULE_WARN_LIMIT = (int)(SG_INBOUND_RULE_LIMIT * (LIMIT_WARNING_PERCENTAGE / 100.0F));

    int SG_OUTBOUND_RULE_LIMIT
        = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_SG_OUTBOUND_RULE_LIMIT.value, 50);
    int SG_OUTBOUND_RULE_WARN_LIMIT = (int)(SG_OUTBOUND_RULE_LIMIT * (LIMIT_WARNING_PERCENTAGE / 100.0F));

    for (ByteString payload : inputSDM.getPayloadsList()) {
      // The region total restarts for every payload, so it covers only the VPCs listed in that
      // payload's map.
      int regionSGCount = 0;
      AWSEntity entity = (AWSEntity) CommonUtils.parseObject(payload.toByteArray(), AWSEntity.class);
      AWSSGCountExtended awssgCountExtended = com.pelvanix.model.aws.AWSUtils.getAWSSGCount(entity.getEntityData());
      accountId = entity.getAccountId();
      // This id has the form "[account]-[region]" and keys the region event. The same string is
      // used for opening and closing, so both operations reach the same event guid.
      regionSGLimitParId = String.format("[%s]-[%s]", accountId, awssgCountExtended.getRegion());

      Map<String, Integer> vpcSGCountMap = awssgCountExtended.getVpcSGCountMap();
      Map<String, Integer> sgInboundRuleCountMap = awssgCountExtended.getSgInboundRuleCountMap();
      Map<String, Integer> sgOutboundRuleCountMap = awssgCountExtended.getSgOutboundRuleCountMap();

      for (Map.Entry<String, Integer> vpcSGCount : vpcSGCountMap.entrySet()) {
        // The count is added to the region total before the threshold check, so a VPC that is
        // skipped below for a missing parent still counts toward the region.
        regionSGCount += vpcSGCount.getValue();
        if (vpcSGCount.getValue() >= VPC_SG_WARN_LIMIT) {
          int remainingGroups = VPC_SG_LIMIT - vpcSGCount.getValue();
          // When the count exceeds the limit, the difference goes negative and is shown as zero.
          // For example, 520 groups against a limit of 500 gives -20, which is reported as 0.
          remainingGroups = remainingGroups > 0 ? remainingGroups : 0;
          String eventMsg = String.format(VPC_SG_LIMIT_MSG, vpcSGCount.getKey(), vpcSGCount.getValue(), remainingGroups);
          String vpcGuid = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC, vpcSGCount
              .getKey());
          logger.info("CID {}, VPC {}, exceeds SG count limit", cid, vpcSGCount.getKey());
          // A null result means the VPC is not stored yet. In that case the event is neither
          // opened nor closed for this VPC, and it is retried on a later message.
          AWSVPC parentEntity = (AWSVPC) (sessionUtils.get(cid, vpcGuid, ObjectType.AWS_VPC, canonicalPropName).get());
          if (parentEntity == null) {
            logger.info("Skip opening event {}, as parent entity not available yet", eventMsg);
            continue;
          }
          openAWSEntityLimitEvent(eventMsg, LIMIT_WARNING_PERCENTAGE, vpcSGCount.getKey(), vpcGuid,
              parentEntity.getName(), ObjectType.AWS_VPC, ObjectType.AWSVPCSGLimitEvent, ObjectType.AWS_SECURITY_GROUP);
        } else {
          // The guid is built from the event type name, the VPC id and the counted type name. This
          // is the same recipe openAWSEntityLimitEvent uses, so this close targets exactly the
          // event opened for this VPC.
          closeEvent(cid, com.pelvanix.model.aws.AWSUtils.getLimitEventGuid(ObjectType.AWSVPCSGLimitEvent.name(), vpcSGCount.getKey
              (), ObjectType.AWS_SECURITY_GROUP.name()));
        }
      }

      // The region event is anchored on the account manager guid, which is built with no entity
      // id. Unlike the VPC and security group events, it has no existence check before opening.
      if (regionSGCount >= REGION_SG_WARN_LIMIT) {
        String accountGuid = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null);
        int remainingGroups = REGION_SG_LIMIT - regionSGCount;
        remainingGroups = remainingGroups > 0 ? remainingGroups : 0;
        String eventMsg = String.format(REGION_SG_LIMIT_MSG, awssgCountExtended.getRegion(), regionSGCount,
            remainingGroups);
        logger.info("CID {}, Region {}, exceeds SG count limit", cid, awssgCountExtended.getRegion());
        openAWSEntityLimitEvent(eventMsg, LIMIT_WARNING_PERCENTAGE, regionSGLimitParId, accountGuid,
            awssgCountExtended.getRegion(), ObjectType.AWS_ACCOUNT_MANAGER, ObjectType.AWSRegionSGLimitEvent,
            ObjectType.AWS_SECURITY_GROUP);
      } else {
        closeEvent(cid, com.pelvanix.model.aws.AWSUtils.getLimitEventGuid(ObjectType.AWSRegionSGLimitEvent.name(), regionSGLimitParId,
            ObjectType.AWS_SECURITY_GROUP.name()));
      }

      for (Map.Entry<String, Integer> sgInboundRuleCount : sgInboundRuleCountMap.entrySet()) {
        if (sgInboundRuleCount.getValue() >= SG_INBOUND_RULE_WARN_LIMIT) {
          // Inbound rule warnings are anchored on the security group itself and count
          // firewall-rule entities. The skip-if-missing rule is the same as for VPCs.
          String sgGuid = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SECURITY_GROUP, sgInboundRuleCount.getKey());
          int remainingRules = SG_INBOUND_RULE_LIMIT - sgInboundRuleCount.getValue();
          remainingRules = remainingRules > 0 ? remainingRules : 0;
          String eventMsg = String.format(SG_INBOUND_RULE_LIMIT_MSG, sgInboundRuleCount.getKey(),
              sgInboundRuleCount.getValue(), remainingRules);
          logger.info("CID {}. AWS SG {}, exceeds Inbound Rule count limit", cid, sgInboundRuleCount.getKey());
          AWSSecurityGroup parentEntity = (AWSSecurityGroup) (sessionUtils.get(cid, sgGuid,
              ObjectType.AWS_SECURITY_GROUP, canonicalPropName).get());
          if (parentEntity == null) {
            logger.info("Skip opening event {}, as parent entity not available yet", eventMsg);
            continue;
          }
          openAWSEntityLimitEvent(eventMsg, LIMIT_WARNING_PERCENTAGE, sgInboundRuleCount.getKey(), sgGuid,
              parentEntity.getName(), ObjectType.AWS_SECURITY_GROUP, ObjectType.AWSSGInboundRuleLimitEvent,
              ObjectType.AWS_FIREWALL_RULE);
        } else {
          closeEvent(cid, com.pelvanix.model.aws.AWSUtils.getLimitEventGuid(ObjectType.AWSSGInboundRuleLimitEvent.name(),
              sgInboundRuleCount.getKey(), ObjectType.AWS_FIREWALL_RULE.name()));
        }
      }

      for (Map.Entry<String, Integer> sgOutboundRuleCount : sgOutboundRuleCountMap.entrySet()) {
        if (sgOutboundRuleCount.getValue() >= SG_OUTBOUND_RULE_WARN_LIMIT) {
          // Outbound rules follow the same pattern as inbound rules, but use their own limit and
          // event type, so the two warnings open and close independently.
          String sgGuid = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SECURITY_GROUP, sgOutboundRuleCount
              .getKey());
          int remainingRules = SG_OUTBOUND_RULE_LIMIT - sgOutboundRuleCount.getValue();
          remainingRules = remainingRules > 0 ? remainingRules : 0;
          String eventMsg = String.format(SG_OUTBOUND_RULE_LIMIT_MSG, sgOutboundRuleCount.getKey(),
              sgOutboundRuleCount.getValue(), remainingRules);
          logger.info("CID {}, AWS SG {}, exceeds Outbound Rule count limit", cid, sgOutboundRuleCount.getKey());
          AWSSecurityGroup parentEntity = (AWSSecurityGroup) (sessionUtils.get(cid, sgGuid,
              ObjectType.AWS_SECURITY_GROUP, canonicalPropName).get());
          if (parentEntity == null) {
            logger.info("Skip opening event {}, as parent entity not available yet", eventMsg);
            continue;
          }
          openAWSEntityLimitEvent(eventMsg, LIMIT_WARNING_PERCENTAGE, sgOutboundRuleCount.getKey(), sgGuid,
              parentEntity.getName(), ObjectType.AWS_SECURITY_GROUP, ObjectType.AWSSGOutboundRuleLimitEvent,
              ObjectType.AWS_FIREWALL_RULE);
        } else {
          closeEvent(cid, com.pelvanix.model.aws.AWSUtils.getLimitEventGuid(ObjectType.AWSSGOutboundRuleLimitEvent.name(),
              sgOutboundRuleCount.getKey(), ObjectType.AWS_FIREWALL_RULE.name()));
        }
      }
    }
    // Nothing is emitted downstream; the only effects of this processor are the events opened or
    // closed through the event manager.
    return Optional.absent();
  }

  private int getValueFromPolicy(String key, int defaultValue) {
    // The policy value is converted to a string and parsed, so a stored value that is not an
    // integer throws NumberFormatException and aborts execute.
    return Integer.parseInt(policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.AWS.value, key, defaultValue)
        .toString());
  }

  private void openAWSEntityLimitEvent(String msg, int thresholdPercentage, String parentId, String parentGuid, String
      parentName, ObjectType parentObjectType, ObjectType entityType, ObjectType countEntity) throws Exception {

    logger.info("Opening event {}, type {}", msg, ObjectType.ALERT);
    AWSEntityLimitEvent event = new AWSEntityLimitEvent(entityType);

    // The event guid combines the event type, the parent id and the counted type, which lets
    // closeEvent rebuild it from the same three inputs.
    String objectGuid = AWSUtils.getLimitEventGuid(entityType.name(), parentId, countEntity.name());
    event.setEventSeverity(Severity.WARNING.getName());
    event.setEventType(ObjectType.PROBLEM);
    event.setEntityType(entityType);
    event.setObjectGuid(objectGuid);
    // The event takes the message time. Under the close strategy, a later message with a
    // below-threshold count is needed to close it.
    event.setTimestampInMs(currentTime);

    // Setup PropertyBag
    PropertyBag pb = new PropertyBag();
    PropertyValue pv1 = new PropertyValue();
    pv1.setPropertyValue("thresholdPercentage", Integer.toString(thresholdPercentage));

    PropertyValue pv2 = new PropertyValue();
    pv2.setPropertyValue("parentName", parentName);

    pb.addPropertyValue(pv1);
    pb.addPropertyValue(pv2);
    event.setPropertyBag(pb);

    // Setup anchor and related entity
    Reference anchorEntity = sessionUtils.createRef(cid, parentGuid, parentObjectType);

    Set<Reference> anchorEntities = new HashSet<>();
    anchorEntities.add(anchorEntity);
    event.setAnchorEntities(anchorEntities);
    // A single parent reference serves as both the anchor and the related entity.
    event.setRelatedEntities(anchorEntities);

    // Failures while opening an event are logged and swallowed, so the remaining counts in the
    // loop are still processed.
    try {
      boolean opened = eventManager.openEvent(cid, AWS_SG_EVENT_NAMESPACE, objectGuid, event, true);
      if (opened)
        logger.info("Publishing AWS Open Event {} anchors {}", objectGuid, event.getAnchorEntities());
    } catch (Exception ex) {
      String errMsg = String.format("Exception in opening event for MK %s anchor %s", event.getModelKey().getKey(),
          event.getAnchorEntities());
      logger.error(errMsg, ex);
    }
  }

  private void closeEvent(int customerId, String objectGuid) throws Exception {
    logger.debug("Attempting to close event at bookmark {}", objectGuid);
    // Only events under this namespace and guid that the close strategy selects, meaning those
    // stamped before currentTime, are closed.
    Collection<EventKeyV2> closed = eventManager.closeEvents(customerId, AWS_SG_EVENT_NAMESPACE, objectGuid,
        currentTime, closeStrategy, true);
    if (closed.size() > 0) {
      logger.info("Closed event {} count {}", objectGuid, closed.size());
    }
  }
}

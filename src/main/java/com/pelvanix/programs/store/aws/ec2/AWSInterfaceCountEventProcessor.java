/*
 * Turns the per-interface security-group counts carried in incoming AWS entity messages into
 * warning events that are opened or closed. doStart creates the event manager and the rule that
 * decides which open events a close call ends. For each message, execute reads the warning
 * percentage and the per-interface limit from policy. It then opens an event for every interface
 * at or above the warning level and closes the matching event for every interface below it. The
 * fields cid, currentTime, session and sessionUtils are reset by execute for each message and read
 * by the helper methods, so those helpers only work once execute has set them.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSInterfaceCountExtended;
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

public class AWSInterfaceCountEventProcessor extends BaseSDMProcessor {

    /**
     * Every event opened or closed here uses this namespace, so a close call finds the events that
     * an earlier open call created.
     */
    public static final String AWS_INTERFACE_EVENT_NAMESPACE = AWSInterfaceCountEventProcessor.class.getSimpleName();
    /**
     * The format arguments are the interface id, its current security-group count and the count
     * still available.
     */
    private static final String INTERFACE_SG_LIMIT_MSG = "AWS Interface %s, configured with %s Security Groups, %s more Security Group(s) available. ";
    private EventManager eventManager;
    private String accountId;
    /**
     * This is the timestamp of the message being handled. It serves as both the event timestamp
     * and the cutoff used when closing events.
     */
    protected long currentTime;
    private ISession session;
    private SessionUtils sessionUtils;
    private EventManager.CloseStrategy closeStrategy;
    /**
     * This is the customer id of the current message, which getValueFromPolicy also reads.
     */
    private int cid;

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        // The event manager is built only after the base start succeeds, because it needs
        // configStore.
        eventManager = new EventManager(configStore);

        // An open event is closed only if it is strictly older than the close time. For example,
        // an event stamped 1000 survives a close at 1000 but is closed at 1001.
        closeStrategy = (openEvents, currentTime) -> {
            List<EventKeyV2> ret = Lists.newArrayList();
            for (EventKeyV2 e : openEvents) {
                if (e.getTimestamp() < currentTime) {
                    ret.add(e);
                }
            }
            return ret;
        };

        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Received SDM type {}, Hash {}", inputSDM.getType(), inputSDM.getHashKey());
        // cid must be assigned before the policy lookups below, because getValueFromPolicy passes
        // it to the policy manager.
        cid = inputSDM.getCustomerId();
        currentTime = inputSDM.getTimestamp();
        // A fresh session is opened for each message, at that message's timestamp.
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        String canonicalPropName = BaseCoreEntity.PropertyName._canonical.name();
        int LIMIT_THRESHOLD_PERCENTAGE = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_LIMITS_WARNING_THRESHOLD.value, 90);
        int INTERFACE_SG_LIMIT = getValueFromPolicy(IPolicyManager.PROPERTY.AWS_INTERFACE_SG_LIMIT.value, 5);
        // Dividing by 100f avoids integer division, and the cast then truncates. With a limit of 5
        // and 90 percent, 5 * 0.9 = 4.5 becomes 4, so an interface with 4 groups already warns.
        int INTERFACE_SG_WARN_LIMIT = (int) (INTERFACE_SG_LIMIT * (LIMIT_THRESHOLD_PERCENTAGE / 100f));
        for (ByteString payload : inputSDM.getPayloadsList()) {
            AWSEntity entity = (AWSEntity) CommonUtils.parseObject(payload.toByteArray(), AWSEntity.class);
            AWSInterfaceCountExtended awsInterfaceCountExtended = AWSUtils.getAWSInterfaceCount(entity.getEntityData());
            accountId = entity.getAccountId();
            Map<String, Integer>  interfaceSGCountMap = awsInterfaceCountExtended.getInterfaceSGCountMap();
            Map<String, String> interfaceInstanceMap = awsInterfaceCountExtended.getInterfaceInstanceMap();

            for (Map.Entry<String, Integer> interfaceSGCount : interfaceSGCountMap.entrySet()) {
                // At or above the warning level an event is opened; below it, any open event for
                // the interface is closed.
                if (interfaceSGCount.getValue() >= INTERFACE_SG_WARN_LIMIT) {
                    // The interface guid is built from the instance id mapped to this interface
                    // and the interface id, joined by a comma.
                    String interfaceGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INTERFACE,
                            Joiner.on(",").join(interfaceInstanceMap.get(interfaceSGCount.getKey()), interfaceSGCount.getKey()));

                    int remainingCount = INTERFACE_SG_LIMIT - interfaceSGCount.getValue();
                    // A negative remainder is clamped to zero. For example, a limit of 5 with 7
                    // groups gives -2, which is reported as 0.
                    remainingCount = (remainingCount > 0) ? remainingCount : 0;
                    String eventMsg = String.format(INTERFACE_SG_LIMIT_MSG, interfaceSGCount.getKey(),
                            interfaceSGCount.getValue(), remainingCount);

                    logger.info("CID {}, Interface {}, exceeds SG count limit", cid, interfaceSGCount.getKey());
                    // The stored interface is loaded from the canonical property, and only its
                    // name is used, for the event's parentName.
                    AwsInterface parentEntity = (AwsInterface) sessionUtils.get(cid, interfaceGuid, ObjectType.AWS_INTERFACE, canonicalPropName).get();
                    // Skipping here moves on to the next interface, so the remaining
                    // interfaces and payloads in this message are still evaluated.
                    if (parentEntity == null) {
                        logger.info("Skip opening event, {}, as parent entity not available yet", eventMsg);
                        continue;
                    }

                    // The interface id becomes the parentId in the event guid, and security groups
                    // are named as the counted entity.
                    openAWSEntityLimitEvent(eventMsg, LIMIT_THRESHOLD_PERCENTAGE, ObjectType.ALERT, interfaceSGCount.getKey(), interfaceGuid,
                            parentEntity.getName(), ObjectType.AWS_INTERFACE, ObjectType.AWSInterfaceSGLimitEvent, ObjectType.AWS_SECURITY_GROUP);
                } else {
                    // This guid is built the same way as in openAWSEntityLimitEvent (event type,
                    // interface id, counted type), so it targets the event opened for this
                    // interface.
                    closeEvent(cid, currentTime, AWSUtils.getLimitEventGuid(ObjectType.AWSInterfaceSGLimitEvent.name(),
                            interfaceSGCount.getKey(), ObjectType.AWS_SECURITY_GROUP.name()));
                }
            }
        }

        return Optional.absent();
    }

    private int getValueFromPolicy(String key, int defaultValue) {
        // The policy value is turned into a string and parsed, so a value that is not an integer
        // throws NumberFormatException.
        return Integer.parseInt(policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.AWS.value, key, defaultValue).toString());
    }

    private void openAWSEntityLimitEvent(String msg, int thresholdPercentage, ObjectType eventType,
                                        String parentId, String parentGuid, String parentName,
                                        ObjectType parentObjectType, ObjectType entityType,
                                        ObjectType countEntity) throws Exception {
        logger.info("Opening event {}, type {}", msg, eventType);
        AWSEntityLimitEvent event = new AWSEntityLimitEvent(entityType);
        // The guid depends only on the event type, the parent id and the counted type. Repeated
        // opens for the same interface therefore share one guid, and closeEvent can rebuild it.
        String objectGuid = AWSUtils.getLimitEventGuid(entityType.name(), parentId, countEntity.name());
        event.setEventSeverity(Severity.WARNING.getName());
        event.setEventType(eventType);
        event.setEntityType(entityType);
        event.setObjectGuid(objectGuid);
        event.setTimestampInMs(currentTime);
        PropertyBag pb = new PropertyBag();
        PropertyValue pv1 = new PropertyValue();
        // The threshold is stored as a string property next to the parent's display name.
        pv1.setPropertyValue("thresholdPercentage", Integer.toString(thresholdPercentage));
        PropertyValue pv2 = new PropertyValue();
        pv2.setPropertyValue("parentName", parentName);
        pb.addPropertyValue(pv1);
        pb.addPropertyValue(pv2);
        event.setPropertyBag(pb);

        Reference anchorEntitiy = sessionUtils.createRef(cid, parentGuid, parentObjectType);
        Set<Reference> anchorEntities = new HashSet<>();
        anchorEntities.add(anchorEntitiy);
        event.setAnchorEntities(anchorEntities);
        // The same single-reference set serves as both the anchor entities and the related
        // entities.
        event.setRelatedEntities(anchorEntities);

        try {
            logger.info("Call openEvent guid {}", objectGuid);
            // A false result only skips the log line below.
            boolean opened = eventManager.openEvent(cid, AWS_INTERFACE_EVENT_NAMESPACE, objectGuid, event, true);
            if (opened) {
                logger.info("Publishing AWS Open Event {} anchors {}", objectGuid, event.getAnchorEntities());
            }
        } catch (Exception ex) {
            String errMsg = String.format("Exception in opening event for MK %s anchor %s", event.getModelKey().getKey(),
                    event.getAnchorEntities());
            logger.error(errMsg, ex);
        }
    }

    /**
     * The currentTime parameter shadows the field of the same name, and the only caller passes
     * that field.
     */
    private void closeEvent(int customerId, long currentTime, String objectGuid) throws Exception {

        logger.debug("Attempting to close event at bookmark {}", objectGuid);

        // closeStrategy limits the close to events older than currentTime, and the returned
        // collection holds the events that were closed.
        Collection<EventKeyV2> closed = eventManager.closeEvents(customerId, AWS_INTERFACE_EVENT_NAMESPACE, objectGuid,
                currentTime, closeStrategy, true);

        if (closed.size() > 0) {
            logger.info("Closed event {} count {}", objectGuid, closed.size());
        }
    }

}

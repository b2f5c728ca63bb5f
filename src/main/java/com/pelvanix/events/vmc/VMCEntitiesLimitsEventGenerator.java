/*
 * Decides whether entity-count limit events apply to a VMC manager and builds their messages.
 * shouldProcess runs the base class check first, then accepts only NSX policy managers and vCenter
 * managers whose SDDC type is VMC and whose SDDC reference is set. generateLimitEvents compares a
 * count against the descriptor's upper and lower thresholds and emits an open or close message for
 * each enabled threshold. An open payload is built in order by generateOpenEventPayload,
 * getDescriptionAndAdditionalInfo and addAdditionalAttributes; the last step reads the SDDC
 * through the session to add its vendor id and org id.
 */
package com.pelvanix.events.vmc;

import com.pelvanix.events.BaseEntitiesLimitEventGenerator;
import com.pelvanix.events.EntityLimitEventInfo;
import com.pelvanix.events.IEntityLimitEventsGenerator;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Attribute;
import com.pelvanix.model.protobufs.EntityLimitExceededEventPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.model.vmware.vmc.core.Sddc;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMCEntitiesLimitsEventGenerator extends BaseEntitiesLimitEventGenerator {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(VMCEntitiesLimitsEventGenerator.class.getName());

    /**
     * @brief Instance constructor initializing the session
     *
     * @param session
     */
    public VMCEntitiesLimitsEventGenerator(IReadSession session) {
        super(session);
    }


    @Override
    public boolean shouldProcess(IEntity anchorEntity, ObjectType ot, EntityLimitEventInfo limitEventInfo) throws Exception {

        // The base class check runs first, so a manager of the right type is still skipped when
        // that check fails.
        if (!super.shouldProcess(anchorEntity, ot, limitEventInfo)) {
            return false;
        }
        // Only NSX policy manager (929) and vCenter manager (8) anchors raise these events
        int managerOt = anchorEntity.getModelKey().getObjectType();
        // Any other object type is rejected here, before the casts below, which would otherwise
        // fail with a ClassCastException.
        if (ObjectType.NSX_POLICY_MANAGER_VALUE != managerOt && ObjectType.VC_MANAGER_VALUE != managerOt) {
            return false;
        }

        if (ObjectType.NSX_POLICY_MANAGER_VALUE == managerOt) {
            // should be a VMC policy manager and SDDC should be set
            NSXPolicyManager policyManager = (NSXPolicyManager)anchorEntity;
            // A matching manager type whose SDDC type is not VMC falls through to the final return
            // false; a VMC manager is accepted only once its SDDC reference is set.
            if (policyManager.getSddcType().equals(PolicyManagerSddcType.VMC)) {
                if (policyManager.getSddc() == null) {
                    logger.info("Not raising an event yet since VMC NSX Manager SDDC is not set");
                    return false;
                }
                logger.info("shouldProcess : true; Manager: {}", anchorEntity.getModelKey());
                return true;
            }
        } else if (ObjectType.VC_MANAGER_VALUE == managerOt) {
            // should be a VMC VCenter manager and SDDC should be set
            VCManager vcManager = (VCManager)anchorEntity;
            if (vcManager.getSddcType().equals(VCenterSddcType.VMC)) {
                if (vcManager.getSddc() == null) {
                    logger.info("Not raising an event yet since VMC VCenter SDDC is not set");
                    return false;
                }
                logger.info("shouldProcess : true; Manager: {}", anchorEntity.getModelKey());
                return true;
            }
        }

        // If we reach here then it is not a VMC manager. So do not raise this event.
        return false;
    }

    /**
     * Puts the SDDC key first when the anchor is a VMC manager with an SDDC set, followed by
     * whatever the base class returns; for other anchors only the base entries appear.
     */
    @Override
    public List<ModelKey> getRelatedEntities(IEntity anchorEntity) throws Exception {
        List<ModelKey> relatedEntities = new ArrayList<>();

        int managerOt = anchorEntity.getModelKey().getObjectType();

        if (ObjectType.NSX_POLICY_MANAGER_VALUE == managerOt) {
            // should be a VMC policy manager and SDDC should be set
            NSXPolicyManager policyManager = (NSXPolicyManager)anchorEntity;
            if (policyManager.getSddcType().equals(PolicyManagerSddcType.VMC)) {
                if (null != policyManager.getSddc()) {
                    relatedEntities.add(policyManager.getSddc().getModelKey());
                }
            }
        }
        else if (ObjectType.VC_MANAGER_VALUE == managerOt) {
            // should be a VMC VCenter manager and SDDC should be set
            VCManager vcManager = (VCManager)anchorEntity;
            if (vcManager.getSddcType().equals(VCenterSddcType.VMC)) {
                if (null != vcManager.getSddc()) {
                    relatedEntities.add(vcManager.getSddc().getModelKey());
                }
            }
        }

        relatedEntities.addAll(super.getRelatedEntities(anchorEntity));

        return relatedEntities;
    }

    /**
     * The upper and lower thresholds are checked independently, and a threshold equal to
     * Long.MAX_VALUE is skipped, so the result holds zero, one or two messages. Example: upper
     * 100, lower 80 and count 90 give a close message for the upper check and an open one for the
     * lower. Count 120 gives two open messages, and both thresholds at Long.MAX_VALUE give an
     * empty list.
     */
    @Override
    public List<SelfDescribingMessageDO> generateLimitEvents(long entityCount, IEntity anchorEntity, ObjectType eventOt, IEntityLimitEventsGenerator.ThresholdDescriptor limitsDescriptor, String bookMarkKey) throws Exception {

        logger.info("Threshold descriptor for manager {}, event ot {} - {}", anchorEntity.getModelKey(), eventOt.name(), limitsDescriptor);
        List<SelfDescribingMessageDO> customEventSdms = new ArrayList<>();

        logger.info("Processing entity count {} for manager {} and event object type {}", entityCount, anchorEntity.getModelKey(), eventOt.name());
        if (Long.MAX_VALUE != limitsDescriptor.getEffectiveUpperThreshold()) {
            // The comparison is strict: a count equal to the threshold, such as 100 against 100,
            // produces a close message.
            if (entityCount > limitsDescriptor.getEffectiveUpperThreshold()) {
                logger.info("Generating limit exceeded event => EventObjectType {}, Manager {}", eventOt.name(), anchorEntity.getModelKey());
                // The payload steps run in this order, and each returns a newly built payload
                // copied from the previous one.
                EntityLimitExceededEventPayload vmcPayload = generateOpenEventPayload(entityCount, limitsDescriptor);
                vmcPayload = this.getDescriptionAndAdditionalInfo(vmcPayload, limitsDescriptor);
                vmcPayload = addAdditionalAttributes(vmcPayload, anchorEntity);
                customEventSdms.add(generateOpenEventSdm(anchorEntity, eventOt, vmcPayload, bookMarkKey));
            } else {
                customEventSdms.add(generateCloseEventSdm(anchorEntity, eventOt, bookMarkKey));
            }
        }

        // Same handling as above with the lower threshold; both messages share the event object
        // type and bookmark key.
        if (Long.MAX_VALUE != limitsDescriptor.getEffectiveLowerThreshold()) {
            if (entityCount > limitsDescriptor.getEffectiveLowerThreshold()) {
                logger.info("Generating limit exceeded event => EventObjectType {}, Manager {}", eventOt.name(), anchorEntity.getModelKey());
                EntityLimitExceededEventPayload vmcPayload = generateOpenEventPayload(entityCount, limitsDescriptor);
                vmcPayload = this.getDescriptionAndAdditionalInfo(vmcPayload, limitsDescriptor);
                vmcPayload = addAdditionalAttributes(vmcPayload, anchorEntity);
                customEventSdms.add(generateOpenEventSdm(anchorEntity, eventOt, vmcPayload, bookMarkKey));
            } else {
                customEventSdms.add(generateCloseEventSdm(anchorEntity, eventOt, bookMarkKey));
            }
        }
        return customEventSdms;
    }


    /**
     * Starts from the base class payload, overwrites its object type and event id with the
     * descriptor's values, and sets its entity count to the given count.
     */
    @Override
    public EntityLimitExceededEventPayload generateOpenEventPayload(long entityCount, IEntityLimitEventsGenerator.ThresholdDescriptor limitsDescriptor) {

        EntityLimitExceededEventPayload payload = super.generateOpenEventPayload(entityCount, limitsDescriptor);
        EntityLimitExceededEventPayload.Builder vmcPayload = EntityLimitExceededEventPayload.newBuilder(payload);

        vmcPayload.setObjectType(limitsDescriptor.getObjectType());
        vmcPayload.setEventId(limitsDescriptor.getEventId());
        vmcPayload.setEntityCount(entityCount);

        return vmcPayload.build();

    }

    /**
     * Returns the SDDC vendor id under VMCSddcId and the org id under VMwareOrgId, in that order.
     * The list is empty when the anchor is not a VMC manager with an SDDC reference.
     */
    @Override
    public List<Attribute> getAdditionalAttributesForAnchorEntity(IEntity anchorEntity) throws Exception {

        int managerOt = anchorEntity.getModelKey().getObjectType();
        Sddc sddc = null;
        if (ObjectType.NSX_POLICY_MANAGER_VALUE == managerOt) {
            // should be a VMC policy manager and SDDC should be set
            NSXPolicyManager policyManager = (NSXPolicyManager)anchorEntity;
            if (policyManager.getSddcType().equals(PolicyManagerSddcType.VMC)) {
                if (null != policyManager.getSddc()) {
                    // The reference on the manager is used only for its key; the SDDC's canonical
                    // property is loaded, and the call waits on get() until the read finishes.
                    sddc = (Sddc) session.get(policyManager.getSddc().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                }
            }
        }
        else if (ObjectType.VC_MANAGER_VALUE == managerOt) {
            // should be a VMC VCenter manager and SDDC should be set
            VCManager vcManager = (VCManager)anchorEntity;
            if (vcManager.getSddcType().equals(VCenterSddcType.VMC)) {
                if (null != vcManager.getSddc()) {
                    sddc = (Sddc) session.get(vcManager.getSddc().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                }
            }
        }

        List<Attribute> attributes = new ArrayList<>();
        // A null SDDC here, whether from an unset reference or a read that returned null, leaves
        // the list empty.
        if (null != sddc) {
            String orgId   = sddc.getOrgId();
            String sddcId  = sddc.getVendorId();

            Attribute sddcid = Attribute.newBuilder().setKey("VMCSddcId").setValue(sddcId).build();
            attributes.add(sddcid);

            Attribute orgid = Attribute.newBuilder().setKey("VMwareOrgId").setValue(orgId).build();
            attributes.add(orgid);
        }
        return attributes;
    }

    /**
    * Add additional attributes required for a vmc manager.
    * @param eventPayload Event payload to add attributes to
    * @param anchorEntity Anchor entity that is the key for this event
    * @return Modified event payload
    * @throws Exception
    */
    private EntityLimitExceededEventPayload addAdditionalAttributes(EntityLimitExceededEventPayload eventPayload, IEntity anchorEntity) throws Exception {

        // Attributes are appended in the order returned; any key other than VMCSddcId or
        // VMwareOrgId is dropped by the switch's empty default.
        List<Attribute> attributes = getAdditionalAttributesForAnchorEntity(anchorEntity);

        EntityLimitExceededEventPayload.Builder vmcPayload = EntityLimitExceededEventPayload.newBuilder(eventPayload);

        for (Attribute attribute : attributes) {
            switch (attribute.getKey()) {
            case "VMCSddcId":
                vmcPayload.addAdditionalAttributes(attribute);
                break;
            case "VMwareOrgId":
                vmcPayload.addAdditionalAttributes(attribute);
                break;
            default:
            }
        }
        return vmcPayload.build();
    }

    /**
     * Appends every description as a description reference and every additional-info string, in
     * descriptor order, after any entries the payload already holds. Empty descriptor lists leave
     * the payload unchanged.
     */
    private EntityLimitExceededEventPayload getDescriptionAndAdditionalInfo(EntityLimitExceededEventPayload eventPayload, IEntityLimitEventsGenerator.ThresholdDescriptor limitsDescriptor) throws Exception {
        EntityLimitExceededEventPayload.Builder vmcPayload = EntityLimitExceededEventPayload.newBuilder(eventPayload);

        for (String description : limitsDescriptor.getDescription()) {
            vmcPayload.addDescriptionRef(description);
        }

        for (String info : limitsDescriptor.getAdditionalInfo()) {
            vmcPayload.addAdditionalInfo(info);
        }

        return vmcPayload.build();
    }
}

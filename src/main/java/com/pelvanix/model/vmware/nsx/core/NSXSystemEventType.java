package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * The kinds of event the NSX system events are turned into, each with the object type of its
 * event entity. GENERIC_NSX_SYSTEM_EVENT and OTHER_CRITICAL_NSX_EVENT take the events of no other kind.
 */
public enum NSXSystemEventType {
    APPLY_RULE_TO_VNIC_FAILED_EVENT(ObjectType.ApplyRuleToVnicFailedEvent),
    CONTAINER_CONFIG_UPDATE_ON_VNIC_FAILED_EVENT(ObjectType.ContainerConfigUpdateOnVnicFailedEvent),
    SPOOFGUARD_APPLY_TO_VNIC_FAILED_EVENT(ObjectType.SpoofguardApplyToVnicFailedEvent),
    FILTER_CONFIG_APPLY_ON_HOST_FAILED_EVENT(ObjectType.FilterConfigApplyOnHostFailedEvent),
    RULESET_LOAD_ON_HOST_FAILED_EVENT(ObjectType.RulesetLoadOnHostFailedEvent),
    CONFIG_UPDATE_ON_HOST_FAILED_EVENT(ObjectType.ConfigUpdateOnHostFailedEvent),
    SPOOFGUARD_CONFIG_UPDATE_ON_HOST_FAILED_EVENT(ObjectType.SpoofguardConfigUpdateOnHostFailedEvent),
    HOST_MESSAGING_CONFIGURATION_FAILED_EVENT(ObjectType.HostMessagingConfigurationFailedEvent),
    HOST_MESSAGING_CONNECTION_RECONFIGURATION_FAILED_EVENT(ObjectType.HostMessagingConnectionReconfigurationFailedEvent),
    HOST_MESSAGING_CONFIGURATION_FAILED_NOTIFICATION_SKIPPED_EVENT(ObjectType.HostMessagingConfigurationFailedNotificationSkippedEvent),
    HOST_MESSAGING_INFRASTRUCTURE_DOWN_EVENT(ObjectType.HostMessagingInfrastructureDownEvent),
    EDGE_VM_NOT_RESPONDING_EVENT(ObjectType.EdgeVMNotRespondingEvent),
    EDGE_UNHEALTHY_EVENT(ObjectType.EdgeUnhealthyEvent),
    EDGE_VM_COMMUNICATION_FAILURE_EVENT(ObjectType.EdgeVMCommunicationFailureEvent),
    GENERIC_NSX_SYSTEM_EVENT(ObjectType.GenericNSXSystemEvent),
    OTHER_CRITICAL_NSX_EVENT(ObjectType.OtherCriticalNSXEvent);

    private final ObjectType objectType;

    NSXSystemEventType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /** @return whether events of this object type are NSX system events */
    public static boolean isNsxSystemEventType(ObjectType objectType) {
        for (NSXSystemEventType type : values()) {
            if (type.objectType == objectType) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kind an NSX system event is turned into. No event code maps to one
     * of the specific kinds, so an event is a critical one (OTHER_CRITICAL_NSX_EVENT) when its
     * severity is CRITICAL or HIGH, and a generic one otherwise.
     */
    public static NSXSystemEventType getNSXSystemEventsType(Integer eventCode, Severity severity) {
        if (severity == Severity.CRITICAL || severity == Severity.HIGH) {
            return OTHER_CRITICAL_NSX_EVENT;
        }
        return GENERIC_NSX_SYSTEM_EVENT;
    }
}

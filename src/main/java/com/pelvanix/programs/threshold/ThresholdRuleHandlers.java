/*
 * Returns a fresh, stateless handler for an event object type, choosing how rule applicability and
 * the threshold value are decided. Unlisted types get the default handler, which accepts every
 * anchor and uses the rule's own threshold.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.model.protobufs.ObjectType;

class ThresholdRuleHandlers {

    static DefaultThresholdRuleHandler getHandler(ObjectType eventObjectType) {
        switch (eventObjectType) {
            case ServiceVMHighCPUUsageEvent:
            case ServiceVMHighMemoryUsageEvent:
            case ServiceVMHighDiskUsageEvent:
                return new ServiceVMThresholdRuleHandler();

            case NSXControllerFSAvailableThresholdRecededEvent:
                return new NSXControllerFSThresholdHandler();

            case ManagementHostHighCPUUsageEvent:
            case ManagementHostHighCPUUsageCriticalEvent:
                return new ManagementHostThresholdRuleHandler();

            case SwitchPortRxNetworkUsageThresholdExceededEvent:
            case SwitchPortRxNetworkUsageThresholdExceededCriticalEvent:
            case SwitchPortTxNetworkUsageThresholdExceededEvent:
            case SwitchPortTxNetworkUsageThresholdExceededCriticalEvent:
            // Both ManagementHostPnic drop events share the switch port handler, so their anchors
            // must be SwitchPort entities or the cast fails.
            case ManagementHostPnicRxPacketDropEvent:
            case ManagementHostPnicTxPacketDropEvent:
                return new SwitchPortNetworkUsageThresholdHandler();

            case EdgeVmVnicRxPacketDropEvent:
            case EdgeVmVnicTxPacketDropEvent:
                return new EdgeInterfaceThresholdRuleHandler();

            default:
                return new DefaultThresholdRuleHandler();
        }
    }
}

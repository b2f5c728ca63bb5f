/*
 * Routes a threshold-crossing event message to a handler chosen by its event object type. execute
 * parses the first payload of the incoming self-describing message into a
 * ThresholdExceededEventMessage. It asks getHandler for a freshly built handler and calls
 * doProcess with the message, the config store and the incoming message's timestamp. No output
 * messages are produced. Any failure, including an unsupported type, is logged and rethrown.
 */
package com.pelvanix.events.change;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;

import javax.annotation.Nonnull;

public class ThresholdExceededEventMessageProcessor extends BaseSDMProcessor {

    /**
     * Returns an Optional holding an empty list after a successful dispatch, so this processor
     * emits nothing downstream. Its effect comes entirely from what the handler's doProcess does.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        try {
            // Only payload 0 is read, and any further payloads are ignored. A message with no
            // payloads makes the protobuf getter throw, which lands in the catch below.
            ThresholdExceededEventMessage.Builder builder = ThresholdExceededEventMessage.newBuilder()
                    .mergeFrom(inputSDM.getPayloads(0));
            ThresholdExceededEventMessage msg = builder.build();
            // The timestamp handed to the handler comes from the wrapping message, not from the
            // parsed payload.
            getHandler(msg.getEventObjectType()).doProcess(msg, configStore, inputSDM.getTimestamp());
            return Optional.of(ImmutableList.of());
        } catch (Exception e) {
            String msg = String.format("Error in processing threshold exceeded event message : [%s] ", e.getMessage());
            logger.error(msg, e);
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
            // in a RuntimeException. Either way the caller sees the failure after it is logged.
            throw Throwables.propagate(e);
        }
    }


    /**
     * Builds a new handler on every call, so handlers keep no state between messages. Several
     * event types share one handler class.
     */
    private IThresholdExceededEventMessageHandler getHandler(ObjectType eventType) {
        switch (eventType) {
            case SwitchPortUptimeThresholdRecededEvent:
                return new SwitchPortGenericThresholdBreachedMessageHandler();
            case SwitchPortPacketDropEvent:
                return new SwitchPortPacketDropThresholdExceededMessageHandler();
            case ManagementHostPnicRxPacketDropEvent:
            case ManagementHostPnicTxPacketDropEvent:
                // The paired Rx and Tx types go to one handler class that receives eventType, so
                // that handler can tell the direction itself.
                return new ManagementHostPnicPacketDropMessageHandler(eventType);
            case EdgeVmVnicRxPacketDropEvent:
            case EdgeVmVnicTxPacketDropEvent:
                return new EdgeVmVnicPacketDropMessageHandler(eventType);
            case VeloCloudEdgeL7ApplicationLostPacketEvent:
            case VeloCloudEdgeL7ApplicationRetransmittedPacketEvent:
            case VeloCloudLinkLostPacketEventTx:
            case VeloCloudLinkLostPacketEventRx:
            case VeloCloudLinkDegradedVoiceQoeEvent:
            case VeloCloudLinkDegradedVideoQoeEvent:
            case VeloCloudLinkDegradedTransQoeEvent:
            case VeloCloudEdgeDegradedVoiceQoeEvent:
            case VeloCloudEdgeDegradedVideoQoeEvent:
            case VeloCloudEdgeDegradedTransQoeEvent:
            case VeloCloudTunnelDegradedVoiceQoeEvent:
            case VeloCloudTunnelDegradedVideoQoeEvent:
            case VeloCloudTunnelDegradedTransQoeEvent:
                // This is the only branch that builds a MetricsHelper. It wires in the processor's
                // dataModel, metricStore, configStore and schema, and it also passes
                // policyManager.
                return new VeloCloudThresholdExceedMessageHandler(new MetricsHelper(dataModel, metricStore, configStore, schema), policyManager, dataModel);
            case ServiceVMHighCPUUsageEvent:
            case ServiceVMHighMemoryUsageEvent:
            case ServiceVMHighDiskUsageEvent:
                return new ServiceVMThresholdExceededMessageHandler();
            case SwitchPortBufferThresholdExceededEvent:
                return new SwitchPortBufferThresholdExceededEventMessageHandler();
            case SwitchPortRxNetworkUsageThresholdExceededEvent:
            case SwitchPortTxNetworkUsageThresholdExceededEvent:
            case SwitchPortRxNetworkUsageThresholdExceededCriticalEvent:
            case SwitchPortTxNetworkUsageThresholdExceededCriticalEvent:
                return new SwitchPortThresholdExceededEventMessageHandler(dataModel);
            case RouterInterfaceBufferThresholdExceededEvent:
                return new RouterInterfaceBufferThresholdExceededEventMessageHandler();
            case NSXTLogicalPortReceivedPacketDropEvent:
            case NSXTLogicalPortTransmittedPacketDropEvent:
            case NSXTLogicalSwitchReceivedPacketDropEvent:
            case NSXTLogicalSwitchTransmittedPacketDropEvent:
            case NSXTTxPacketDropOnNicEvent:
            case NSXTRxPacketDropOnNicEvent:
                return new NSXTEntitiesThresholdEventHandler();
            case ThresholdExceededEventDataSourceTemperature:
                return new DeviceTempThresholdExceededMessageHandler();
            case ThresholdExceededEventDataSourceCpuUsage:
                return new DeviceCpuThresholdExceededMessageHandler();
            case ThresholdExceededEventDataSourceMemoryUsage:
                return new DeviceMemoryThresholdExceededMessageHandler();
            case ManagementHostHighCPUUsageEvent:
            case ManagementHostHighCPUUsageCriticalEvent:
                return new ManagementHostEventThresholdMessageHandler(dataModel);
            case NSXControllerFSAvailableThresholdRecededEvent:
                return new NSXControllerFSEventThresholdHandler(dataModel);
            // Any type without a case ends here. The RuntimeException is caught by execute, logged
            // a second time and propagated.
            default:
                logger.error("Unsupported event type {}", eventType.name());
                throw new RuntimeException(String.format("Unsupported event type %s", eventType.name()));
        }
    }
}

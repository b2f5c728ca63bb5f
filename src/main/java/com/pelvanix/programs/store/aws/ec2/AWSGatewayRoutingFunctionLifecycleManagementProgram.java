/*
 * Takes single-payload change messages about VPCs, VPN connections and tunnel port configs and
 * hands each to AWSGatewayRoutingFunctionService. execute checks that there is exactly one
 * payload. It then opens a session fixed at the message timestamp and builds a new service for
 * that customer. It dispatches on the message type string, passing the model key decoded from the
 * payload. The session and service fields are replaced on every call, so they always belong to the
 * message being processed at that moment.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Subscribes to
 * "com.pelvanix.model.change.AwsVpcCreateChange",
 * "com.pelvanix.model.change.AwsVpcVpnGatewayChange",
 * "com.pelvanix.model.change.AwsVpnConnectionCreate",
 * "com.pelvanix.model.change.AwsVpnConnectionUpdate",
 * "com.pelvanix.model.change.AwsTunnelPortConfigUpdate"
 * Reads the information + config store to  create AWS Gateway routing function.
 * Creates AWSGatewayRoutingFunction entity in the configuration store
 */
public class AWSGatewayRoutingFunctionLifecycleManagementProgram extends BaseSDMProcessor {
    /**
     * Overwritten at the start of each execute call that gets past the payload check; nothing
     * carries over between messages.
     */
    private ISession session;
    private AWSGatewayRoutingFunctionService awsGatewayRoutingFunctionService;

    @Override
    protected boolean doStart() {
        return super.doStart();
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        final String type = inputSDM.getType();
        logger.info("AWSGatewayRoutingFunctionLifecycleManagementProgram Message Type {}", type);
        // Zero or several payloads are logged and answered with an absent result, before any
        // session or service is created.
        if(inputSDM.getPayloadsCount()!=1)
        {
            logger.error("Payloads size unexpected {}",inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        final List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
        final ByteString payload = inputSDM.getPayloads(0);
        // The session reads the store as of the message timestamp, so the service sees state as of
        // the change.
        session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
                awsGatewayRoutingFunctionService = new AWSGatewayRoutingFunctionService(inputSDM.getCustomerId(), session);
        switch (type) {
            case "com.pelvanix.model.change.AwsVpcCreateChange": {
                final ModelKey vpcMk = getMKFromPayload(payload);
                logger.info("Processing VPC {} Create  - Creating Gateway router", vpcMk);
                awsGatewayRoutingFunctionService.createGatewayRoutingFunction(vpcMk);
                break;
            }
            case "com.pelvanix.model.change.AwsVpcVpnGatewayChange": {
                final ModelKey vpcMk = getMKFromPayload(payload);
                logger.info("Processing VPN gateway change for VPC {}", vpcMk);
                awsGatewayRoutingFunctionService.updateGatewayRoutingFunction(vpcMk);
                break;
            }
            // Creation and update of a VPN connection share one handler. Both refresh the routing
            // function from the connection's model key.
            case "com.pelvanix.model.change.AwsVpnConnectionCreate":
            case "com.pelvanix.model.change.AwsVpnConnectionUpdate": {
                final ModelKey awsVPNConnectionMk = getMKFromPayload(payload);
                logger.info("Updating gateway router for vpn connection {}",awsVPNConnectionMk);
                awsGatewayRoutingFunctionService.updateGatewayRoutingFunctionForVPN(awsVPNConnectionMk);
                break;
            }
            case "com.pelvanix.model.change.AwsTunnelPortConfigUpdate": {
                final ModelKey awsTunnelPortConfigMk = getMKFromPayload(payload);
                logger.info("Processing AWS Tunnel port config {} Update",awsTunnelPortConfigMk);
                awsGatewayRoutingFunctionService.updateGatewayRoutingFunctionForTunnelPortConfig(awsTunnelPortConfigMk);
                break;
            }
            // Unknown types are only logged; execution still reaches the normal return below.
            default:
               logger.error("Sdm type {} not supported by {}", type, this.getClass().getName());
        }

        // The returned list is an immutable copy of retSdms.
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    /**
     * The payload must be a serialized ChangeEvent. A parse failure throws out of execute, and the
     * key it carries becomes the ModelKey handed to the service.
     */
    private ModelKey getMKFromPayload(ByteString payload) throws Exception {
        ChangeEvent changeEvent = ChangeEvent.parseFrom(payload);
        return ModelKey.create(changeEvent.getModelKey());
    }
}

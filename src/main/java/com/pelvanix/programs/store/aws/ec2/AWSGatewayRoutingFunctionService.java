/*
 * Maintains one AWSGatewayRoutingFunction entity per AWS VPC in the session store, built from the
 * VPC, its VPN gateway, the gateway's VPN connections and their tunnel port configs. The entity is
 * fetched or created by a GUID computed from the VPC's account id and vendor id. It is filled with
 * references to a VRF, an IPSec VPN service and the account manager, given routes, and stored back
 * under the canonical property group. Three entry points start from a VPC, a VPN connection or a
 * tunnel port config; the last two share one private path that rewrites only the affected
 * connection's routes. A static helper builds a serialized change message announcing a VPN gateway
 * create.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSGatewayRoutingFunction;
import com.pelvanix.model.aws.core.AWSTunnelPortConfig;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.GatewayRoute;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.layer3.AWSFlowContextService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to the customerId and session given to its constructor, and every read
 * and store in this class goes through them.
 */
public class AWSGatewayRoutingFunctionService {

    private static final Logger logger = LoggerFactory.getLogger(AWSFlowContextService.class);

    /**
     * Customer scope passed to every GUID-based lookup, reference creation and store below.
     */
    private final int customerId;

    private final ISession session;

    /**
     * Helper used for GUID-based references and lookups, as opposed to the model-key lookups done
     * directly on the session.
     */
    private final SessionUtils sessionUtils;

    /**
     * Named after the runtime class and passed along with each store call.
     */
    private final DebugContext debugContext;

    public AWSGatewayRoutingFunctionService(int customerId, ISession session) {
        this.customerId = customerId;
        this.session = session;
        // The helper is built over the same session passed in, so both lookup styles work against
        // one session.
        this.sessionUtils = new SessionUtils(session);
        this.debugContext = DebugContext.create(this.getClass().getName());
    }

    /**
     * Create AWSGatewayRoutingFunction Entity based on aws VPC
     *
     * @param vpcMk ModelKey of the VPC
     * @throws Exception Exception
     */
    @VisibleForTesting
    public void createGatewayRoutingFunction(final ModelKey vpcMk) throws Exception {

        logger.info("Creating AWS Gateway Router for VPC {}", vpcMk);
        try {
            // A null result means the VPC could not be fetched; the method then returns without
            // storing anything.
            AWSVPC awsvpc = session.<AWSVPC>get(vpcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsvpc == null) {
                logger.error("Could not fetch AWS VPC {}, Skip Gateway router Create/Update", vpcMk);
                return;
            }
            // The account id is resolved from the VPC through the session and is the first input
            // to every GUID computed below.
            String accountId = AWSUtils.getVpcAccountId(session, awsvpc);
            final AWSGatewayRoutingFunction awsGatewayRoutingFunction = getAwsGatewayRoutingFunction(awsvpc.getVendorId(),
                    accountId);
            // Only this creation path sets the VPC back-reference and the asset identifier; the
            // update path leaves whatever is already stored.
            awsGatewayRoutingFunction.setVpc(new Reference(vpcMk));
            // The VRF GUID is computed with the AWS_VRF type, while the reference built from it is
            // typed LOGICAL_ROUTER; that VRF becomes the sole directly connected gateway,
            // replacing any earlier set.
            String awsVRFGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VRF, AWSUtils.getAWSVRFId(awsvpc.getVendorId()));
            awsGatewayRoutingFunction.setAssetIdentifier(awsvpc.getVendorId());

            Reference awsVRF = sessionUtils.createRef(customerId, awsVRFGuid, ObjectType.LOGICAL_ROUTER);
            Set<Reference> directlyConnectedGateways = new HashSet<>();
            directlyConnectedGateways.add(awsVRF);
            awsGatewayRoutingFunction.setDirectlyConnectedGateways(directlyConnectedGateways);

            /*
             Set manager
             */
            awsGatewayRoutingFunction.setManager(sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null),
                    ObjectType.AWS_ACCOUNT_MANAGER));

            // Without a VPN gateway the entity is still stored, with no IPSec service and no new
            // routes; unlike the update path, routes already on a fetched entity are not cleared
            // here.
            if (awsvpc.getVpnGateway() != null) {
                Reference awsVpnGatewayRef = awsvpc.getVpnGateway();
                AWSVpnGateway awsVpnGateway = session.<AWSVpnGateway>get(awsVpnGatewayRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (awsVpnGateway != null) {
                    // The IPSec VPN service is never fetched; its reference is built from a GUID
                    // of the account and an id derived from the gateway's vendor id.
                    String awsIPSecVPNServiceId = AWSUtils.getAWSIPSecVPNServiceId(awsVpnGateway.getVendorId());
                    Reference serviceRef = sessionUtils.createRef(customerId,
                            AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_IPSEC_VPN_SERVICE, awsIPSecVPNServiceId),
                            ObjectType.AWS_IPSEC_VPN_SERVICE);
                    awsGatewayRoutingFunction.setIpsecVPNService(serviceRef);
                    // Populate routes
                    populateRoutesForVPNGateway(awsGatewayRoutingFunction, awsVpnGateway, accountId);
                }
            }
            // The entity is written only after all references and routes are set, so a failure
            // earlier leaves the stored copy unchanged.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), awsGatewayRoutingFunction, debugContext);
            return;
        } catch (Exception e) {
            logger.error("Error creating AWS VPN Gateway routing function for VPN Gateway {}", vpcMk, e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException, so callers get an unchecked exception after the error is
            // logged.
            throw Throwables.propagate(e);
        }
    }


    /**
     * Update GatewayRoutingFunction when VPN connection is updated
     * @param awsVPNConnectionMk Model Key of AWS VPN Connection
     * @throws Exception Exception
     */
    void updateGatewayRoutingFunctionForVPN(ModelKey awsVPNConnectionMk) throws Exception {
        try {
            // A connection that cannot be fetched is logged and ignored rather than treated as a
            // failure.
            AWSVpnConnection awsVpnConnection = session.<AWSVpnConnection>get(awsVPNConnectionMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsVpnConnection == null) {
                logger.error("Cannot fetch AWS VPN Connection {}, skip Gateway routing function update", awsVPNConnectionMk);
                return;
            }
            // Shares the per-connection path with the tunnel-port-config entry point.
            updateGatewayRoutingFunctionForVPNConnection(awsVpnConnection);
            return;
        } catch (Exception e) {
            logger.error("Error while updating Gateway routing function for AWS VPN Connection {}", awsVPNConnectionMk, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Update GatewayRoutingFunction when tunnel port config is updated
     * @param awsTunnelPortConfigMk Model Key of AWS Tunnel Port Config
     * @throws Exception Exception
     */
    void updateGatewayRoutingFunctionForTunnelPortConfig(ModelKey awsTunnelPortConfigMk) throws Exception {
        try {
            AWSTunnelPortConfig awsTunnelPortConfig = session.<AWSTunnelPortConfig>get(awsTunnelPortConfigMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsTunnelPortConfig == null) {
                logger.error("Could not fetch aws tunnel port config {}, skip gateway routing function update", awsTunnelPortConfigMk);
                return;
            }
            // The config points back to its VPN connection, which is then handled exactly as in
            // the VPN connection entry point.
            Reference awsVPNConnectionRef = awsTunnelPortConfig.getAwsVPNConnection();
            AWSVpnConnection awsVpnConnection = session.<AWSVpnConnection>get(awsVPNConnectionRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsVpnConnection == null) {
                logger.error("Could not fetch aws vpn connection {}, skip gateway routing function update", awsVPNConnectionRef.getModelKey());
                return;
            }
            updateGatewayRoutingFunctionForVPNConnection(awsVpnConnection);
            return;
        } catch (Exception e) {
            logger.error("Error while updating Gateway routing function for AWS Tunnel port config {}", awsTunnelPortConfigMk, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Update AWSGatewayRoutingFunction based on aws VPC
     *
     * @param vpcMk ModelKey of the VPC
     * @throws Exception Exception
     */
    public void updateGatewayRoutingFunction(final ModelKey vpcMk) throws Exception {

        logger.info("Updating AWS Gateway routing function for VPC {}", vpcMk);
        try {
            // Same lookup as creation; a missing VPC is logged and nothing is stored.
            AWSVPC awsvpc = session.<AWSVPC>get(vpcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsvpc == null) {
                logger.error("Could not fetch AWS VPC {}, Skip Gateway routing function update", vpcMk);
                return;
            }
            String accountId = AWSUtils.getVpcAccountId(session, awsvpc);
            // Resolves to the same entity as creation, since its GUID depends only on the account
            // id and the VPC vendor id.
            final AWSGatewayRoutingFunction awsGatewayRoutingFunction = getAwsGatewayRoutingFunction(awsvpc.getVendorId(),
                    accountId);
            String awsVRFGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VRF, AWSUtils.getAWSVRFId(awsvpc.getVendorId()));
            // We wont have model key of VRF
            Reference awsVRF = sessionUtils.createRef(customerId, awsVRFGuid, ObjectType.LOGICAL_ROUTER);
            Set<Reference> directlyConnectedGateways = new HashSet<>();
            directlyConnectedGateways.add(awsVRF);
            awsGatewayRoutingFunction.setDirectlyConnectedGateways(directlyConnectedGateways);
            // Routes are cleared before repopulating, so routes of connections no longer on the
            // gateway disappear; if the gateway reference or gateway is missing, the entity is
            // stored with no routes at all.
            awsGatewayRoutingFunction.setRoutes(Collections.emptySet());
            Reference awsVPNGatewayRef = awsvpc.getVpnGateway();
            if (awsVPNGatewayRef != null) {

                AWSVpnGateway awsVpnGateway = session.<AWSVpnGateway>get(awsVPNGatewayRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (awsVpnGateway != null) {
                    String awsIPSecVPNServiceId = AWSUtils.getAWSIPSecVPNServiceId(awsVpnGateway.getVendorId());
                    Reference serviceRef = sessionUtils.createRef(customerId,
                            AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_IPSEC_VPN_SERVICE, awsIPSecVPNServiceId),
                            ObjectType.AWS_IPSEC_VPN_SERVICE);
                    // Only this branch writes the IPSec service reference, so a reference set
                    // earlier stays in place when the gateway cannot be fetched.
                    awsGatewayRoutingFunction.setIpsecVPNService(serviceRef);
                    // Populate routes
                    populateRoutesForVPNGateway(awsGatewayRoutingFunction, awsVpnGateway, accountId);
                } else {
                    logger.warn("Could not fetch aws VPN Gateway for VPC {}, skip route update for gateway routing function", vpcMk);
                }
            } else {
                logger.warn("VPN gateway not set for VPC {}, skip route update for gateway routing function", vpcMk);
            }
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), awsGatewayRoutingFunction, debugContext);
            return;
        } catch (Exception e) {
            logger.error("Error while updating Gateway routing function for AWS VPC {}", vpcMk, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Update Routes based on VPN connection
     *
     * @param awsVpnConnection vpn connection
     * @throws Exception Exception
     */
    private void updateGatewayRoutingFunctionForVPNConnection(AWSVpnConnection awsVpnConnection) throws Exception {
        // Walks connection to gateway to VPC to find which routing function owns the connection;
        // any link that cannot be fetched is logged and the method returns without storing.
        Reference awsVPNGateWayRef = awsVpnConnection.getVpnGateWay();
        AWSVpnGateway awsVPNGateway = session.<AWSVpnGateway>get(awsVPNGateWayRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awsVPNGateway == null) {
            logger.error("Could not fetch aws vpn gateway {}, for vpn connection {}, skip gateway routing function update",
                    awsVPNGateWayRef.getObjectGuid(), awsVpnConnection.getModelKey());
            return;
        }
        Set<Reference> vpcs = awsVPNGateway.getVpcs();
        if (NullOrEmpty.isTrue(vpcs)) {
            logger.error("VPN Gateway {}, not attached to any VPC. Skip gateway routing function update",
                    awsVPNGateWayRef.getModelKey());
            return;
        }
        // Only the first VPC yielded by the set's iterator is used; when several VPCs are
        // attached, which one that is depends on the set's iteration order.
        ModelKey vpcMk = vpcs.iterator().next().getModelKey();
        AWSVPC awsvpc = session.<AWSVPC>get(vpcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (awsvpc == null) {
            logger.error("Could not fetch AWS VPC {}, skip gateway routing function update", vpcMk);
            return;
        }
        String accountId = AWSUtils.getVpcAccountId(session, awsvpc);

        // No route clearing happens here, so routes from the gateway's other connections stay and
        // only this connection's routes are replaced.
        final AWSGatewayRoutingFunction awsGatewayRoutingFunction = getAwsGatewayRoutingFunction(awsvpc.getVendorId(),
                accountId);
        // Populate routes for VPN Connection
        populateRoutesForVPNConnection(awsGatewayRoutingFunction, awsVpnConnection, accountId);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), awsGatewayRoutingFunction, debugContext);
    }

    private AWSGatewayRoutingFunction getAwsGatewayRoutingFunction(String awsVPCId, String accountId) throws Exception {
        // For account a and VPC vendor id v, both the vendor id and the GUID are pure functions of
        // a and v, so the creation path and both update paths address the same entity on every
        // call.
        String awsGatewayRoutingFunctionId = AWSUtils.getAWSGatewayRoutingFunctionId(awsVPCId);
        // Calculate the GUID based on the account Id and Vendor Id.
        String awsGatewayRoutingFunctionGuid =
                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_GATEWAY_ROUTING_FUNCTION, awsGatewayRoutingFunctionId);
        // Fetch the existing entity or create a new one
        final AWSGatewayRoutingFunction awsGatewayRoutingFunction = (AWSGatewayRoutingFunction) sessionUtils.getOrCreateObject(customerId,
                awsGatewayRoutingFunctionGuid,
                ObjectType.AWS_GATEWAY_ROUTING_FUNCTION,
                BaseCoreEntity.PropertyName._canonical.name());

        // The vendor id is written on every fetch, so a newly created object gets it and an
        // existing one keeps it in step with the VPC.
        awsGatewayRoutingFunction.setVendorId(awsGatewayRoutingFunctionId);
        return awsGatewayRoutingFunction;
    }

    /**
     * Populate routes for VPN gateway
     *
     * @param awsGatewayRoutingFunction gateway routing function
     * @param awsVpnGateway             vpn gateway
     * @param accountId                 aws account id
     */
    private void populateRoutesForVPNGateway(AWSGatewayRoutingFunction awsGatewayRoutingFunction,
                                             AWSVpnGateway awsVpnGateway, String accountId) throws Exception {
        // Routes are built per VPN connection of the gateway
        for (Reference awsVPNConnectionRef : awsVpnGateway.getVpnConnections()) {
            // A connection that cannot be fetched skips only itself; the remaining connections
            // still contribute routes.
            AWSVpnConnection awsVpnConnection = session.<AWSVpnConnection>get(awsVPNConnectionRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsVpnConnection == null) {
                logger.error("Could not fetch aws vpn connection {}, skip route update", awsVPNConnectionRef.getModelKey());
                continue;
            }

            populateRoutesForVPNConnection(awsGatewayRoutingFunction, awsVpnConnection, accountId);
        }
    }

    /**
     * Populate routes for VPN Connection: one route per tunnel port config subnet,
     * with the VPN connection as route source and its VPN sessions as next hops.
     *
     * @param awsGatewayRoutingFunction gateway routing function
     * @param awsVpnConnection          vpn connection
     * @param accountId                 aws account id
     * @throws Exception Exception
     */
    private void populateRoutesForVPNConnection(AWSGatewayRoutingFunction awsGatewayRoutingFunction,
                                                AWSVpnConnection awsVpnConnection,
                                                String accountId) throws Exception {
        // The tunnel port config is located by a GUID derived from the account and the
        // connection's vendor id, not through a reference held by the connection.
        String awsTunnelPortConfigId = AWSUtils.getAWSTunnelPortConfigId(awsVpnConnection.getVendorId());
        AWSTunnelPortConfig awsTunnelPortConfig =
                (AWSTunnelPortConfig) sessionUtils.get(customerId,
                        AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_TUNNEL_PORT_CONFIG, awsTunnelPortConfigId),
                        ObjectType.AWS_TUNNEL_PORT_CONFIG, BaseCoreEntity.PropertyName._canonical.name()).
                        get();
        // Returning here leaves the entity's routes untouched, so any earlier routes of this
        // connection remain.
        if (awsTunnelPortConfig == null) {
            logger.warn("Could not fetch aws tunnel port config for vpn connection {}, skip route update",
                    awsVpnConnection.getModelKey());
            return;
        }
        final Reference vpnConnectionRef = new Reference(awsVpnConnection.getModelKey());
        // Routes are grouped by source: every route whose source equals this connection's
        // reference is dropped and all others are kept. Example: routes {R1 from c1, R2 from c2}
        // updated for c1 with subnets s1 and s2 become {R2, c1 to s1, c1 to s2}.
        Set<GatewayRoute> routesToKeep = awsGatewayRoutingFunction.getRoutes().stream()
                .filter(r -> !vpnConnectionRef.equals(r.getRouteSource()))
                .collect(Collectors.toSet());

        // One route per tunnel subnet, each with this connection as source, the subnet as network
        // and the connection's IPSec VPN sessions as its next hops.
        Set<GatewayRoute> newRoutes = new HashSet<>();
        for (IpAddress subnet : awsTunnelPortConfig.getSubnets()) {
            final GatewayRoute gatewayRoute = new GatewayRoute();
            gatewayRoute.setRouteSource(vpnConnectionRef);
            gatewayRoute.setNetworkIp(subnet);
            gatewayRoute.setNextHopRefs(awsVpnConnection.getAwsIPSecVPNsessions());
            newRoutes.add(gatewayRoute);
        }
        // With no subnets nothing is added, yet the filtered set is still written below, so the
        // connection's earlier routes are removed.
        if (NullOrEmpty.isFalse(newRoutes)) {
            logger.info("Updating routes {} for vpn connection {}", newRoutes, awsVpnConnection.getModelKey());
            routesToKeep.addAll(newRoutes);
        }
        // The entity gets a new set object rather than having its existing set edited in place.
        awsGatewayRoutingFunction.setRoutes(routesToKeep);
    }


    /**
     * Helper function to create a change notification for VPN gateway create.
     *
     * @param vpnGatewayRef vpn gateway reference
     * @param customerId    customer id
     * @param source        source id
     * @param timestamp     event timestamp
     * @return change message
     */
    static SelfDescribingMessageDO getAWSVPNGatewayCreateChangeSDM(Reference vpnGatewayRef,
                                                                   int customerId,
                                                                   String source,
                                                                   long timestamp) {
        // The event and new timestamps both take the given timestamp; the model key is carried in
        // string form and the property group is the canonical one.
        ChangeEvent event = ChangeEvent.newBuilder().setEventType(ChangeEventType.CREATE)
                .setEvtTimestamp(timestamp)
                .setNewTimestamp(timestamp)
                .setModelKey(vpnGatewayRef.getModelKey().toString())
                .setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name())
                .build();
        // The serialized change event is the message's single payload; the type and hash key are
        // fixed strings set on every message built here.
        return SelfDescribingMessageDO.newBuilder()
                .setSourceId(source)
                .setCustomerId(customerId)
                .setTimestamp(timestamp)
                .setType("com.pelvanix.model.change.AwsVpnGatewayCreateChange")
                .setHashKey("L3GraphTrigger")
                .addPayloads(ByteString.copyFrom(event.toByteArray())).build();
    }
}

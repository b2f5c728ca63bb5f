/*
 * Turns one AWS VPN connection record, held as serialized entity data on the core object's vendor
 * entity, into model objects for the storage session. map fills the connection data object with
 * identity, state, manager and gateway references and customer gateway details. It then links flow
 * contexts found for the customer gateway IP to the flow contexts of the VPCs behind the VPN
 * gateway. getAWSIPSecEntities parses the tunnel XML in the customer gateway configuration and
 * builds endpoints and route-based IPSec sessions for each tunnel, appending tunnel SDMs to the
 * shared sdms list and collecting session references in a field along the way.
 * getAWSTunnelPortEntities builds the tunnel port config that those sessions reference, and GUIDs
 * derived from the account id and AWS-derived ids let entities built in separate calls point at
 * each other.
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.CustomerGateway;
import com.amazonaws.services.ec2.model.VpnConnection;
import com.amazonaws.services.ec2.model.VpnStaticRoute;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSFlowContext;
import com.pelvanix.model.aws.core.AWSIPSecVPNLocalEndpoint;
import com.pelvanix.model.aws.core.AWSIPSecVPNPeerEndpoint;
import com.pelvanix.model.aws.core.AWSRouteBasedIPSecVPNSession;
import com.pelvanix.model.aws.core.AWSTunnelPortConfig;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.aws.core.AwsCustomerGateWay;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnConnectionEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnConnectionExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.elasticsearch.common.Strings;
import org.w3c.dom.Node;

/**
 * The core object, session, customer id and sdms list come through the superclass; the reference
 * set below grows with each call and is never cleared, so one instance reports sessions from all
 * its calls.
 */
public class AWSVpnConnectionMapper extends AbstractAWSMapper<AWSVpnConnectionEntity> {

    private final Layer3DomainUtils l3DUtils;
    /**
     * Writes association records keyed by a name and a flow context GUID; only
     * storeL3DomainAWSFlowContextAssociationEntity uses it.
     */
    private final IEntityAssociationService.EntityMap entityAssociationService;
    /**
     * Timestamp passed into every tunnel SDM this mapper creates.
     */
    private final long currentTime;
    /**
     * Read from the vendor entity in the constructor; every GUID built outside map uses it, and
     * map reads the same value into a local.
     */
    private final String accountId;
    /**
     * Empty until getAWSIPSecEntities runs; createAWSRouteBasedIPSecVPNSession adds to it as a
     * side effect.
     */
    private final Set<Reference> awsRouteBasedIPSecVPNSessionRefs = new HashSet<>();

    /**
     * XPath evaluated against the customer gateway configuration; each match is one tunnel node
     * that the two paths below are evaluated against.
     */
    private static final String VPN_IPSEC_TUNNEL = "vpn_connection/ipsec_tunnel";
    private static final String CG_TUNNEL_OUTSIDE_IP =
            "customer_gateway/tunnel_outside_address/ip_address";
    private static final String VPG_TUNNEL_OUTSIDE_IP =
            "vpn_gateway/tunnel_outside_address/ip_address";

    /**
     * Only compared against for a log message; any other tunnel count is still mapped.
     */
    private static final int TUNNEL_COUNT = 2;
    private static final int IP_COUNT = 1;
    /**
     * Tunnel outside addresses and the customer gateway address are all stored as single-host /32
     * addresses.
     */
    private static final int IP_PREFIX = 32;
    private static final int ZERO_INDEX = 0;

    /**
     * The vendor object must be an AWSEntity, otherwise the cast that reads the account id throws
     * ClassCastException during construction.
     */
    public AWSVpnConnectionMapper(AWSVpnConnectionEntity coreObj, ISession session,
            int customerId, ListeningExecutorService executor,
            DomainUniqueIdService domainUniqueIdService,
            List<SelfDescribingMessageDO> sdms, long currentTime) {
        super(coreObj, session, customerId, executor, sdms);
        l3DUtils = new Layer3DomainUtils(customerId, session, domainUniqueIdService);
        entityAssociationService = new EntityAssociationService.EntityMap(session);
        this.currentTime = currentTime;
        accountId = ((AWSEntity) coreObj.getVendorObject()).getAccountId();
    }

    /**
     * Fills the data object in place. Any failure, including parsing the entity data, is rethrown
     * unchecked through Throwables.propagate, unlike the other public methods, which log and
     * return what they have.
     */
    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(),
                coreObj.getEntityType());
        AWSEntity vendorObj = (AWSEntity) coreObj.getVendorObject();
        AWSVpnConnection dataObj = (AWSVpnConnection) coreObj.getDataObject();
        try {
            AWSVpnConnectionExtended vpnConnectionExtended = AWSUtils
                    .getAWSVpnConnection(vendorObj.getEntityData());
            VpnConnection vpnConnection = vpnConnectionExtended.getVpnConnection();
            dataObj.setVendorId(vpnConnection.getVpnConnectionId());
            AWSUtils.setAWSTagsAndName(dataObj, vpnConnection.getVpnConnectionId(),
                    vpnConnection.getTags(), session, customerId, logger);
            // Shadows the field; both are read from the same vendor entity, so they hold the same
            // value.
            String accountId = vendorObj.getAccountId();
            dataObj.setObjectGuid(AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPN_CONNECTION,
                    vpnConnection.getVpnConnectionId()));
            dataObj.setAssetIdentifier(vpnConnection.getVpnConnectionId());
            dataObj.setState(vpnConnection.getState());
            // The manager GUID is built with a null id, so every connection of one account points
            // at the same account manager.
            dataObj.setManager(sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null),
                    ObjectType.AWS_ACCOUNT_MANAGER));
            // The gateway is referenced by GUID only here;
            // storeL3DomainAWSFlowContextAssociationEntity later fetches it from the session.
            String awsVpnGatewayGuid = AWSUtils.getAWSEntityGuid(accountId,
                    ObjectType.AWS_VPN_GATEWAY, vpnConnection.getVpnGatewayId());
            dataObj.setVpnGateWay(
                    sessionUtils.createRef(customerId, awsVpnGatewayGuid, ObjectType.AWS_VPN_GATEWAY));
            // Null when the extended record has no customer gateway; the association step below
            // then fails inside its own try and only logs.
            AwsCustomerGateWay customerGateWay = getCustomerGateway(vpnConnectionExtended.getCustomerGateway());
            dataObj.setCustomerGateWay(customerGateWay);

            // Runs last so the customer gateway built above can supply the IP; its failures are
            // logged inside and never abort map.
            storeL3DomainAWSFlowContextAssociationEntity(accountId, vpnConnection, customerGateWay);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }


    /**
     * Returns the endpoints and sessions of every tunnel that mapped; on a parse failure it logs
     * and returns what it had, possibly an empty set. It also replaces the data object's tunnel
     * references and adds SDMs and session refs as side effects.
     */
    public Set<IEntity> getAWSIPSecEntities() {
        AWSEntity vendorObj = (AWSEntity) coreObj.getVendorObject();
        AWSVpnConnection awsVpnConnection = (AWSVpnConnection) coreObj.getDataObject();
        Set<IEntity> entitySet = new HashSet<>();
        try {
            AWSVpnConnectionExtended vpnConnectionExtended = AWSUtils
                    .getAWSVpnConnection(vendorObj.getEntityData());
            VpnConnection vpnConnection = vpnConnectionExtended.getVpnConnection();
            List<Node> ipSecTunnelList = XMLUtils.getNodeList(VPN_IPSEC_TUNNEL,
                    vpnConnection.getCustomerGatewayConfiguration());
            // AWS normally issues two tunnels per connection; other counts are logged and still
            // mapped.
            if (ipSecTunnelList.size() != TUNNEL_COUNT) {
                logger.info("Generally two tunnels are present for AWS VPN. " +
                                "Here, customer id is {} and the number of tunnels are {}", customerId,
                        ipSecTunnelList.size());
            }
            // Per-tunnel failures are caught inside this call, so one bad tunnel does not discard
            // the others.
            entitySet.addAll(getAWSIPSecVPNSessions(ipSecTunnelList, awsVpnConnection, vpnConnection));
        } catch (Exception e) {
            logger.error("Error in creating IPSec Entities for customer Id {}", customerId, e);
        }
        return entitySet;
    }

    /**
     * Returns a set with the one tunnel port config for this connection, or an empty set if
     * building it failed before the object existed.
     */
    public Set<IEntity> getAWSTunnelPortEntities() {
        AWSEntity vendorObj = (AWSEntity) coreObj.getVendorObject();
        Set<IEntity> iEntitySet = new HashSet<>();
        try {
            AWSVpnConnectionExtended vpnConnectionExtended = AWSUtils
                    .getAWSVpnConnection(vendorObj.getEntityData());
            VpnConnection vpnConnection = vpnConnectionExtended.getVpnConnection();
            // addEntity drops a null result, which is how a failed build leaves the set empty.
            IEntity iEntity = createAWSTunnelPortConfig(vpnConnection);
            iEntitySet = addEntity(iEntitySet, iEntity);
        } catch (Exception e) {
            logger.error("Error in creating TunnelPort Config for customer Id {}", customerId, e);
        }
        return iEntitySet;
    }

    // Adds the tunnel port config and IPSec VPN service references to the RouteBasedIPSecVPN session
    @Nullable
    private AWSRouteBasedIPSecVPNSession addTunnelPortsAndVPNService(String vpnConnectionId,
                                                                     String awsVPNGatewayId,
                                                                     AWSRouteBasedIPSecVPNSession awsRouteBasedIPSecVPNSession) {

        try {
            // Derived from the connection id exactly as in createAWSTunnelPortConfig, so this
            // reference resolves to the config that method builds.
            String awsTunnelPortConfigId = AWSUtils.getAWSTunnelPortConfigId(vpnConnectionId);
            awsRouteBasedIPSecVPNSession.setTunnelPorts(sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId,
                            ObjectType.AWS_TUNNEL_PORT_CONFIG, awsTunnelPortConfigId),
                    ObjectType.AWS_TUNNEL_PORT_CONFIG));

            // The service id comes from the VPN gateway id, so sessions of all connections on one
            // gateway share one service reference.
            String ipsecVPNServiceId = AWSUtils.getAWSIPSecVPNServiceId(awsVPNGatewayId);
            Reference ipSecVPNServiceRef = sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId,
                            ObjectType.AWS_IPSEC_VPN_SERVICE, ipsecVPNServiceId),
                    ObjectType.AWS_IPSEC_VPN_SERVICE);
            awsRouteBasedIPSecVPNSession.setIpsecVPNService(ipSecVPNServiceRef);
        } catch (Exception e) {
            // If the service step fails, the tunnel port reference already set stays on the
            // session, which is returned either way.
            logger.error("Error in adding references to AWSRouteBasedIPSecVPNSession " +
                            "for VPN Connection {} with customer Id {}", vpnConnectionId, customerId, e);
        }
        return awsRouteBasedIPSecVPNSession;
    }


    @Nullable
    private IEntity createAWSTunnelPortConfig(VpnConnection vpnConnection) {
        AWSTunnelPortConfig awsTunnelPortConfig = null;
        try {
            String awsTunnelPortConfigId = AWSUtils
                    .getAWSTunnelPortConfigId(vpnConnection.getVpnConnectionId());
            // Keyed by the connection-derived id, so mapping the same connection again targets the
            // same GUID.
            awsTunnelPortConfig = (AWSTunnelPortConfig) sessionUtils.getOrCreateObject(customerId,
                    AWSUtils.getAWSEntityGuid(accountId,
                            ObjectType.AWS_TUNNEL_PORT_CONFIG, awsTunnelPortConfigId),
                    ObjectType.AWS_TUNNEL_PORT_CONFIG, BaseCoreEntity.PropertyName._canonical.name());

            Set<IpAddress> subnets = new HashSet<>();
            for (VpnStaticRoute vpnStaticRoute : vpnConnection.getRoutes()) {
                IpAddress ipAddress = IpAddress.createFromCidr(vpnStaticRoute.getDestinationCidrBlock());
                subnets.add(ipAddress);
            }

            String awsVPNConnectionGuid = AWSUtils.getAWSEntityGuid(accountId,
                    ObjectType.AWS_VPN_CONNECTION, vpnConnection.getVpnConnectionId());
            Reference awsVPNConnectionRef = sessionUtils.createRef(customerId, awsVPNConnectionGuid,
                    ObjectType.AWS_VPN_CONNECTION);

            awsTunnelPortConfig.setAwsVPNConnection(awsVPNConnectionRef);

            // With no static routes setSubnets is not called, leaving the object's existing
            // subnets untouched.
            if (NullOrEmpty.isFalse(subnets)) {
                awsTunnelPortConfig.setSubnets(subnets);
            }
        } catch (Exception e) {
            // A failure after the object was obtained still returns it, partly filled; null comes
            // back only when obtaining it failed.
            logger.error("Error in creating AWSTunnelPortConfig for VPN Connection {}" +
                            " with customer Id {}", vpnConnection.getVpnConnectionId(), customerId, e);
        }
        return awsTunnelPortConfig;
    }

    private Set<IEntity> getAWSIPSecVPNSessions(List<Node> ipSecTunnelList,
                                                AWSVpnConnection awsVpnConnection,
                                                VpnConnection vpnConnection) {
        Set<IEntity> iEntitySet = new HashSet<>();
        Set<String> peerIpSet = new HashSet<>();
        Set<Reference> vpnTunnelSet = new HashSet<>();
        for (Node ipSecTunnel : ipSecTunnelList) {
            // Each tunnel has its own try, so a bad tunnel is logged and skipped while the rest
            // still map.
            try {
                // getIpAddress returns null when the path finds nothing; the dereference below
                // then throws and the catch skips this tunnel.
                IpAddress localIpAddress = getIpAddress(VPG_TUNNEL_OUTSIDE_IP, ipSecTunnel);
                String localId = localIpAddress.getNetworkAddress();
                IpAddress peerIpAddress = getIpAddress(CG_TUNNEL_OUTSIDE_IP, ipSecTunnel);
                String peerId = peerIpAddress.getNetworkAddress();
                IEntity entity = createAWSIPSecVPNLocalEndpoint(localId, localIpAddress);
                iEntitySet = addEntity(iEntitySet, entity);
                // Both tunnels of a connection usually end on the same customer gateway address,
                // so the peer endpoint is built once per IP; local endpoints are not deduplicated
                // here.
                if (!peerIpSet.contains(peerId)) {
                    peerIpSet.add(peerId);
                    IEntity endpointEntity = createAWSIPSecVPNPeerEndpoint(peerId, peerIpAddress);
                    iEntitySet = addEntity(iEntitySet, endpointEntity);
                }
                IEntity sessionEntity = createAWSRouteBasedIPSecVPNSession(vpnConnection.getVpnConnectionId(),
                        vpnConnection.getVpnGatewayId(), localId, peerId);
                iEntitySet = addEntity(iEntitySet, sessionEntity);
                createIPSecVPNTunnelSDM(localId, peerId);
                // Same tunnel GUID as the one set on the session, so the connection and its
                // session name the same tunnel.
                vpnTunnelSet.add(sessionUtils.createRef(customerId,
                        GuidUtils.getIpSecVpnTunnelGuid(localId, peerId), ObjectType.IPSEC_VPN_TUNNEL));
            } catch (Exception e) {
                logger.error("Error in retrieving the IP Sec information with customer Id {}",
                        customerId, e);
            }
        }
        // Replaces the connection's tunnel set, with an empty set when every tunnel failed.
        awsVpnConnection.setAwsIPSecVPNTunnels(vpnTunnelSet);
        return iEntitySet;
    }

    /**
     * Drops the nulls that the builders return on failure and hands back the same set, so callers
     * can reassign it.
     */
    private Set<IEntity> addEntity(Set<IEntity> entitySet, IEntity entity) {
        if (null != entity) {
            entitySet.add(entity);
        }
        return entitySet;
    }

    /**
     * The session reference uses the same id and GUID scheme as
     * createAWSRouteBasedIPSecVPNSession, so the tunnel SDM points at that session. The SDM goes
     * into the shared sdms list rather than being returned.
     */
    private void createIPSecVPNTunnelSDM(String localId, String peerId) {
        String awsIPSecVPNSessionId = AWSUtils.getAWSRouteBasedIPSecVPNSessionId(localId, peerId);
        Reference awsRouteBasedIPSecVPNSessionRef =
                sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId,
                        ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION, awsIPSecVPNSessionId),
                        ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION);

        SelfDescribingMessageDO tunnelSdm = new IPSecVpnHelper().getIpSecTunnelSdm(localId,
                peerId, awsRouteBasedIPSecVPNSessionRef, getClass().getName(), customerId, currentTime);
        logger.info("Created an IPSec VPN tunnel SDM for customer {} with tunnel guid {} as hash key",
                customerId, tunnelSdm.getHashKey());
        sdms.add(tunnelSdm);
    }

    /**
     * The session id comes from the local/peer pair, so the same pair always maps to the same
     * session GUID. The endpoint ids are recomputed from the same strings used when
     * getAWSIPSecVPNSessions built the endpoints, so these references match those entities.
     */
    @Nullable
    private IEntity createAWSRouteBasedIPSecVPNSession(String vpnConnectionId,
                                                       String awsVPNGatewayId, String localId,
                                                       String peerId) {
        AWSRouteBasedIPSecVPNSession awsRouteBasedIPSecVPNSession = null;
        try {
            String awsIPSecVPNSessionId = AWSUtils.getAWSRouteBasedIPSecVPNSessionId(localId, peerId);
            String awsipSecVPNLocalEndpointId = AWSUtils.getAWSIPSecVPNLocalEndpointId(localId);
            String awsipSecVPNPeerEndpointId = AWSUtils.getAWSIPSecVPNPeerEndpointId(peerId);

            awsRouteBasedIPSecVPNSession =
                    (AWSRouteBasedIPSecVPNSession) sessionUtils
                            .getOrCreateObject(customerId, AWSUtils.getAWSEntityGuid(accountId,
                                    ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION, awsIPSecVPNSessionId), ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION, BaseCoreEntity.PropertyName._canonical.name());
            Reference awsRouteBasedIPSecVPNSessionRef = sessionUtils.createRef(customerId, awsRouteBasedIPSecVPNSession.getObjectGuid(), ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION);
            // The reference is built from the session's GUID and kept on the
            // mapper. Refs from every call accumulate in this set, which
            // getAwsRouteBasedIPSecVPNSessionRefs exposes.
            awsRouteBasedIPSecVPNSessionRefs.add(awsRouteBasedIPSecVPNSessionRef);

            Reference localEndpoint = sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId,
                            ObjectType.AWS_IPSEC_VPN_LOCAL_ENDPOINT, awsipSecVPNLocalEndpointId),
                    ObjectType.AWS_IPSEC_VPN_LOCAL_ENDPOINT);
            Reference peerEndpoint = sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId,
                            ObjectType.AWS_IPSEC_VPN_PEER_ENDPOINT, awsipSecVPNPeerEndpointId),
                    ObjectType.AWS_IPSEC_VPN_PEER_ENDPOINT);
            // The tunnel GUID comes from the local/peer pair alone, without the account id, and
            // matches the reference added to the connection's tunnel set.
            Reference ipSecVPNTunnel = sessionUtils.createRef(customerId,
                    GuidUtils.getIpSecVpnTunnelGuid(localId, peerId), ObjectType.IPSEC_VPN_TUNNEL);
            awsRouteBasedIPSecVPNSession.setLocalEndpoint(localEndpoint);
            awsRouteBasedIPSecVPNSession.setPeerEndpoint(peerEndpoint);
            awsRouteBasedIPSecVPNSession.setIpSecVPNTunnel(ipSecVPNTunnel);
            // Its return value is ignored because it fills this same session object.
            addTunnelPortsAndVPNService(vpnConnectionId, awsVPNGatewayId, awsRouteBasedIPSecVPNSession);
        } catch (Exception e) {
            // Logged only; a session that was already obtained is still returned, possibly missing
            // later references.
            logger.error("Error in creating AWSVPNSession for local ID {} and peer ID {}" +
                    " with customer Id {}", localId, peerId, customerId, e);
        }
        return awsRouteBasedIPSecVPNSession;
    }

    /**
     * localIp is the network address of localIpAddress, so both arguments name the same host.
     */
    @Nullable
    private IEntity createAWSIPSecVPNLocalEndpoint(String localIp, IpAddress localIpAddress) {
        AWSIPSecVPNLocalEndpoint awsipSecVPNLocalEndpoint = null;
        try {
            // The endpoint id depends only on the IP, so tunnels sharing a local IP share one
            // endpoint GUID.
            String awsIPSecVPNLocalEndopintId = AWSUtils.getAWSIPSecVPNLocalEndpointId(localIp);
            awsipSecVPNLocalEndpoint =
                    (AWSIPSecVPNLocalEndpoint) sessionUtils
                            .getOrCreateObject(customerId, AWSUtils.getAWSEntityGuid(accountId,
                                    ObjectType.AWS_IPSEC_VPN_LOCAL_ENDPOINT, awsIPSecVPNLocalEndopintId),
                                    ObjectType.AWS_IPSEC_VPN_LOCAL_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());
            awsipSecVPNLocalEndpoint.setNetworkAddress(localIpAddress);
            awsipSecVPNLocalEndpoint.setLocalId(localIpAddress.getNetworkAddress());
        } catch (Exception e) {
            logger.error("Error in creating AWSVPNLocalEndpoint for IP {} with customer Id {}",
                    localIp, customerId, e);
        }
        return awsipSecVPNLocalEndpoint;
    }

    @Nullable
    private IEntity createAWSIPSecVPNPeerEndpoint(String peerIp, IpAddress peerIpAddress) {
        AWSIPSecVPNPeerEndpoint awsipSecVPNPeerEndpoint = null;
        try {
            // The endpoint id depends only on the IP; the caller's peerIpSet keeps this from being
            // built twice for one address.
            String awsIPSecVPNPeerEndopintId = AWSUtils.getAWSIPSecVPNPeerEndpointId(peerIp);
            awsipSecVPNPeerEndpoint =
                    (AWSIPSecVPNPeerEndpoint) sessionUtils
                            .getOrCreateObject(customerId, AWSUtils.getAWSEntityGuid(accountId,
                                    ObjectType.AWS_IPSEC_VPN_PEER_ENDPOINT, awsIPSecVPNPeerEndopintId),
                                    ObjectType.AWS_IPSEC_VPN_PEER_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());
            awsipSecVPNPeerEndpoint.setNetworkAddress(peerIpAddress);
            awsipSecVPNPeerEndpoint.setPeerId(peerIpAddress.getNetworkAddress());
        } catch (Exception e) {
            logger.error("Error in creating AWSVPNPeerEndpoint for IP {} with customer Id {}",
                    peerIp, customerId, e);
        }
        return awsipSecVPNPeerEndpoint;
    }

    @Nullable
    private IpAddress getIpAddress(String xPath, Node node) {
        List<String> ipAddressList = XMLUtils.getAsStringList(xPath, node);
        if (NullOrEmpty.isTrue(ipAddressList)) {
            logger.info("No IP Address retrieved for {} with customer Id {}", xPath, customerId);
            return null;
        } else if (ipAddressList.size() > IP_COUNT) {
            logger.info("More than one IP Address retrieved for {} with customer Id {}", xPath, customerId);
        }
        return IpAddress.create(ipAddressList.get(ZERO_INDEX), IP_PREFIX);
    }

    /**
     * Links each flow context that l3DUtils finds for the customer gateway IP to the flow context
     * of each VPC attached to the VPN gateway, under the name "vpn-associated-contexts". Any
     * exception, such as a missing gateway or a null customer gateway or IP, ends the whole method
     * after logging, so VPCs not yet reached get no association.
     */
    private void storeL3DomainAWSFlowContextAssociationEntity(
            String accountId, VpnConnection vpnConnection, AwsCustomerGateWay customerGateWay) {
        String awsVpnGatewayGuid = AWSUtils.getAWSEntityGuid(
                accountId, ObjectType.AWS_VPN_GATEWAY, vpnConnection.getVpnGatewayId());
        try {
            AWSVpnGateway awsVpnGateway = (AWSVpnGateway) sessionUtils
                    .get(customerId, awsVpnGatewayGuid, ObjectType.AWS_VPN_GATEWAY, BaseCoreEntity.PropertyName._canonical.name()).get();
            Set<Reference> awsVpcs = awsVpnGateway.getVpcs();
            for (Reference vpcRef : awsVpcs) {
                AWSVPC awsVpc = (AWSVPC) sessionUtils
                        .get(customerId, vpcRef.getObjectGuid(), ObjectType.AWS_VPC, BaseCoreEntity.PropertyName._canonical.name()).get();

                // A VPC's account can differ from the connection's, so the flow context GUID is
                // built from the VPC's own account id and vendor id.
                String vpcAccountId = AWSUtils.getVpcAccountId(session, awsVpc);
                // A missing account id skips only this VPC; the remaining VPCs are still
                // associated.
                if (Strings.isNullOrEmpty(vpcAccountId)) {
                    logger.error("Unable to fetch AWS Vpc:{} Account ID, skipping storing L3Domain - AWSFlowContext association entity", awsVpc.getModelKey());
                    // Only this VPC is skipped; the remaining VPCs are still associated.
                    continue;
                }

                AWSFlowContext awsFlowContext = (AWSFlowContext) sessionUtils
                        .get(customerId, GuidUtils.getAwsFlowContextGuid(vpcAccountId, awsVpc.getVendorId()),
                                ObjectType.AWS_FLOW_CONTEXT, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Looked up inside the VPC loop, so the same entries are fetched again for each
                // VPC and each is linked to every VPC's flow context.
                String ip = customerGateWay.getIp().getIpAddress();
                Set<LookupEntry> vpnConnectionLookupEntries = l3DUtils.getLookupEntriesForVPN(ip);
                for (LookupEntry le : vpnConnectionLookupEntries) {
                    // Resolves the entry's flow context customer and object ids to GUIDs; only the
                    // first is used, and an empty result makes next() throw
                    // NoSuchElementException, ending the method.
                    Iterable<String> flowContextGuid = session
                            .getConfigStore()
                            .getObjectGUIDForId(le.getFlowContext()
                                    .getModelKey().getCustomerId(), le.getFlowContext()
                                    .getModelKey().getObjectId()).get();

                    entityAssociationService.add(customerId, "vpn-associated-contexts",
                            flowContextGuid.iterator().next(), awsFlowContext.getModelKey());
                }
            }
        } catch (Exception e) {
            logger.error("Error while saving association object for VpnConnection : {}, ", vpnConnection,
                    e);
        }
    }

    /**
     * Copies state, type and id from the SDK gateway; null in gives null out.
     */
    private AwsCustomerGateWay getCustomerGateway(CustomerGateway gateway) {
        if (gateway == null) {
            return null;
        }
        AwsCustomerGateWay customerGateWay = new AwsCustomerGateWay();
        customerGateWay.setState(gateway.getState());
        customerGateWay.setType(gateway.getType());
        customerGateWay.setCustomerGatewayId(gateway.getCustomerGatewayId());
        // Only a non-empty IPv4 address is kept, as a /32 ENDPOINT address; otherwise setIp is not
        // called.
        if (NullOrEmpty.isFalse(gateway.getIpAddress()) && IpAddressUtils
                .isIPv4Address(gateway.getIpAddress())) {
            customerGateWay.setIp(IpAddress.create(gateway.getIpAddress(),
                    IP_PREFIX, IPAddressType.ENDPOINT));
        }
        return customerGateWay;
    }

    /**
     * Returns the live set, not a copy, so it also reflects sessions built by later
     * getAWSIPSecEntities calls; it is empty before the first.
     */
    public Set<Reference> getAwsRouteBasedIPSecVPNSessionRefs() {
        return awsRouteBasedIPSecVPNSessionRefs;
    }
}

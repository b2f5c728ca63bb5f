/*
 * Maps an AWS VPN gateway vendor record onto its data object and builds the IPSec VPN service
 * entity that goes with it. map() unpacks the extended gateway from the vendor entity's data and
 * copies the id, tags and name, guid, asset id and state. It then fills references to the account
 * manager, the attached VPCs, the VPN connections and the derived IPSec VPN service. Every
 * reference is built by sessionUtils.createRef from a guid that AWSUtils.getAWSEntityGuid scopes
 * by the vendor account id. mapIPSecVPNService() gets or creates the service under the same
 * derived guid that map() points at, so that reference and that entity line up.
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.VpcAttachment;
import com.amazonaws.services.ec2.model.VpnGateway;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSIPSecVPNService;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnGatewayEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnGatewayExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Maps the vpnGatewayExtended vendor object to the Vpn Gateway entity.
 *
 */
public final class AWSVpnGatewayMapper extends AbstractAWSMapper<AWSVpnGatewayEntity> {

    /**
     * The base constructor also sets the data object's vendor id from the vendor entity id; map()
     * later overwrites it with the gateway id.
     */
    public AWSVpnGatewayMapper(AWSVpnGatewayEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    public final void map() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        // These casts sit outside the try, so a vendor or data object of another type raises
        // ClassCastException unwrapped, without the guid message.
        AWSEntity vendorObj = (AWSEntity) coreObj.getVendorObject();
        AWSVpnGateway dataObj = (AWSVpnGateway) coreObj.getDataObject();

        try {
            AWSVpnGatewayExtended vpnGatewayExtended = AWSUtils.getAWSVpnGateway(vendorObj.getEntityData());
            VpnGateway vpnGateway = vpnGatewayExtended.getVpnGateway();

            String accountId = vendorObj.getAccountId();
            //Primary Data
            String vpnGatewayId = vpnGateway.getVpnGatewayId();
            // Replaces the vendor id that the constructor set with the gateway's own id.
            dataObj.setVendorId(vpnGatewayId);
            AWSUtils.setAWSTagsAndName(dataObj, vpnGatewayId, vpnGateway.getTags(), session, customerId, logger);
            // The guid combines the account id, the gateway type and the gateway id, so the same
            // gateway id seen under two accounts gives two distinct objects.
            dataObj.setObjectGuid(AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPN_GATEWAY, vpnGateway.getVpnGatewayId()));
            dataObj.setAssetIdentifier(vpnGateway.getVpnGatewayId());
            dataObj.setState(vpnGateway.getState());

            //Manager
            dataObj.setManager(sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null), ObjectType.AWS_ACCOUNT_MANAGER));

            //VPCs
            Set<Reference> vpcs = new HashSet<>();
            // A null or empty attachment list leaves the set empty, and removeNulls drops null
            // entries, so setVpcs always receives a non-null set.
            if (NullOrEmpty.isFalse(vpnGateway.getVpcAttachments())) {
                for (VpcAttachment vpcAttachment : CommonUtils.removeNulls(vpnGateway.getVpcAttachments())) {
                    Reference vpcRef = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC, vpcAttachment.getVpcId()), ObjectType.AWS_VPC);
                    vpcs.add(vpcRef);
                }
            }
            dataObj.setVpcs(vpcs);

            //Vpn Connections
            Set<Reference> vpnConnections = new HashSet<>();
            // Each connection id becomes a reference to a VPN connection guid in the same account;
            // with no ids an empty set is stored.
            if (NullOrEmpty.isFalse(vpnGatewayExtended.getVpnConnectionIds())) {
                for (String vpnConnectionId : vpnGatewayExtended.getVpnConnectionIds()) {
                    Reference vpnConnectionRef = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPN_CONNECTION, vpnConnectionId), ObjectType.AWS_VPN_CONNECTION);
                    vpnConnections.add(vpnConnectionRef);
                }
            }
            dataObj.setVpnConnections(vpnConnections);

            //IPSec VPN Service
            dataObj.setAwsIPSecVPNService(getAWSIPSecVPNService(vpnGatewayId, accountId));


        } catch (Exception e) {
            // RuntimeExceptions are rethrown unchanged; only checked exceptions are wrapped with
            // the vendor object's guid in the message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in mapping vendor object " + coreObj.getObjectGuid(), e);
        }

    }

    /**
     * The service id is derived from the gateway id, so this reference resolves to the entity that
     * mapIPSecVPNService creates for the same gateway.
     */
    private Reference getAWSIPSecVPNService(String vpnGatewayId, String accountId) {
        String awsIPSecVPNServiceId = AWSUtils.getAWSIPSecVPNServiceId(vpnGatewayId);
        Reference awsipSecVPNService = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_IPSEC_VPN_SERVICE, awsIPSecVPNServiceId), ObjectType.AWS_IPSEC_VPN_SERVICE);
        return awsipSecVPNService;
    }

    /**
     * Creates the IPSecVPNService Model Object for this VPN gateway. Its logical router
     * is the AWSGatewayRoutingFunction derived from the first attached vpc Id.
     *
     * @return a AWS IPSec VPN Service entity
     */
    @Nullable
    public IEntity mapIPSecVPNService() {
        // Reads everything from the vendor data and never touches the data object, so its result
        // does not depend on whether map() has run.
        AWSEntity vendorObj = (AWSEntity) coreObj.getVendorObject();
        AWSVpnGatewayExtended awsVpnGatewayExtended = AWSUtils.getAWSVpnGateway(vendorObj.getEntityData());
        VpnGateway vpnGateway = awsVpnGatewayExtended.getVpnGateway();
        String awsVPNGatewayId = vpnGateway.getVpnGatewayId();
        logger.info("Creating AWS IPSec VPN Service for VPN Gateway {}", awsVPNGatewayId);

        AWSIPSecVPNService awsIPSecVPNService = null;
        try {
            String awsIPSecVPNServiceId = AWSUtils.getAWSIPSecVPNServiceId(awsVPNGatewayId);
            String accountId = vendorObj.getAccountId();
            String awsIPSecVPNServiceGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_IPSEC_VPN_SERVICE, awsIPSecVPNServiceId);
            // Fetches the canonical service object under the derived guid, or creates one, so
            // repeated calls reuse the same entity.
            awsIPSecVPNService = (AWSIPSecVPNService) sessionUtils.getOrCreateObject(customerId, awsIPSecVPNServiceGuid, ObjectType.AWS_IPSEC_VPN_SERVICE, BaseCoreEntity.PropertyName._canonical.name());
            awsIPSecVPNService.setAssetIdentifier(awsIPSecVPNServiceId);
            awsIPSecVPNService.setManager(sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null), ObjectType.AWS_ACCOUNT_MANAGER));
            // When the gateway has no attachments, the service is returned with its asset id and
            // manager set but no logical router.
            if (vpnGateway.getVpcAttachments().size() == 0) {
                logger.error("VPN Gateway {}, not attached to any VPC, cid {}. Cannot assign gateway router ref in service", vpnGateway.getVpnGatewayId(), customerId);
                return awsIPSecVPNService;
            }
            // Only the first attachment is used: with attachments to VPCs A and B, the router is
            // derived from A alone.
            String vpcId = vpnGateway.getVpcAttachments().get(0).getVpcId();
            //Setting the AWS Gateway router
            String awsGatewayRoutingFunctionGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_GATEWAY_ROUTING_FUNCTION, AWSUtils.getAWSGatewayRoutingFunctionId(vpcId));
            Reference awsVPNGatewayRoutingFunctionRef = sessionUtils.createRef(customerId, awsGatewayRoutingFunctionGuid, ObjectType.AWS_GATEWAY_ROUTING_FUNCTION);
            awsIPSecVPNService.setLogicalRouter(awsVPNGatewayRoutingFunctionRef);
        } catch (Exception e) {
            logger.error("Error creating AWS IPSec VPN Service for VPN Gateway {}, cid {}", awsVPNGatewayId, customerId, e);
            // Logs with the gateway id and customer, then rethrows RuntimeExceptions as they are
            // and wraps checked ones in a RuntimeException.
            throw Throwables.propagate(e);
        }

        return awsIPSecVPNService;
    }
}

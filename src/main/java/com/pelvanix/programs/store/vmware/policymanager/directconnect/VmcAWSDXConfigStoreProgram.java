/*
 * Turns a policy manager entity that carries a base64-encoded VMCDXConfig protobuf into a
 * VmcAWSDxConnection keyed by manager id and local ASN. transform splits the advertised IPv4
 * routes into succeeded and failed subnet sets, converts learned routes and the route preference,
 * and links the manager. When a tier0Id association exists and the router is found, it adds the
 * connection to that tier-0 router's default gateways. It appends two messages to the caller's
 * sdms list: a custom event that is opened when any advertised subnet failed and closed otherwise,
 * and a connection-entity add message. The returned list holds the connection and, when updated,
 * the tier-0 router.
 */
package com.pelvanix.programs.store.vmware.policymanager.directconnect;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.AdvertisedRoute;
import com.pelvanix.dp.policyManager.DirectConnectRoutePreference;
import com.pelvanix.dp.policyManager.RouteAdvertisementState;
import com.pelvanix.dp.policyManager.VMCDXConfig;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.RoutePreference;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.programs.flow.ConnectionEntityMappingProgram;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class VmcAWSDXConfigStoreProgram extends BaseNsxPolicyStoreConfigProgram {


    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        PolicyManagerEntity policyManagerEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", policyManagerEntity.getEntityId(), customerId);
        try {
            // A failure to decode the base64 entity data or parse the protobuf lands in the catch
            // below.
            VMCDXConfig dxConfig = VMCDXConfig.newBuilder().mergeFrom(Base64.getDecoder().decode(policyManagerEntity.getEntityData())).build();
            if (NullOrEmpty.isTrue(policyManagerEntity.getAssociatedEntities())) {
                logger.info("Skipping creation of AWS DX connection entity since tier-0 information is not available");
                return ret;
            }
            // The GUID is built from the manager id and the local ASN in decimal, so the same
            // manager and ASN always resolve to the same connection object.
            String vmcDxConfigGuid = getGuidCreator().createGuid(ObjectType.VMC_AWS_DX_CONNECTION, newObj.getVendorObject().getManagerId(),
                    Integer.toString(dxConfig.getLocalAsn()));
            VmcAWSDxConnection dxConnection = sessionUtils.getOrCreateObject(customerId,
                    vmcDxConfigGuid, ObjectType.VMC_AWS_DX_CONNECTION, BaseCoreEntity.PropertyName._canonical.name());
            dxConnection.setLocalAsn(dxConfig.getLocalAsn());

            Set<IpAddress> advertisedSubnetsSuccess = new HashSet<>();
            Set<IpAddress> advertisedSubnetsFailed = new HashSet<>();

            for (AdvertisedRoute ar : dxConfig.getAdvertisedRoutesList()) {
                // Any subnet that is not an IPv4 CIDR is logged and skipped, so it lands in
                // neither set.
                if (!IpAddressUtils.isIPv4CIDR(ar.getSubnet())) {
                    logger.warn("Found IPv6 Subnet in Advertised Route {}. Ignoring.", ar);
                    continue;
                }
                IpAddress ip = IpAddress.createFromCidr(ar.getSubnet(), IPAddressType.SUBNET);
                // Every state other than SUCCESS counts as failed.
                if (ar.getAdvertisementState() == RouteAdvertisementState.SUCCESS) {
                    advertisedSubnetsSuccess.add(ip);
                } else {
                    advertisedSubnetsFailed.add(ip);
                }
            }
            dxConnection.setAdvertisedSubnetsSuccess(advertisedSubnetsSuccess);
            dxConnection.setAdvertisedSubnetsFailed(advertisedSubnetsFailed);

            // Unlike advertised routes, learned routes are not filtered by address family here.
            dxConnection.setLearntSubnets(convertToIpAddress(dxConfig.getLearnedRoutesList()));

            dxConnection.setRoutePreference(getRoutePreference(dxConfig.getDxRoutePreference()));
            dxConnection.setManager(getManagerRef(newObj, customerId));
            // For example, local ASN 64512 gives "64512-" followed by the hostname taken from the
            // manager id.
            dxConnection.setName(String.format("%s-%s", Integer.toString(dxConfig.getLocalAsn()), CommonUtils.extractHostname(newObj.getVendorObject().getManagerId())));

            List<String> tier0Kvs = getAssociatedEntityValue(policyManagerEntity.getAssociatedEntities(), "tier0Id");
            // If several tier0Id values exist, only the first one from the iterator is used.
            if (NullOrEmpty.isFalse(tier0Kvs)) {
                String tier0Kv = tier0Kvs.iterator().next();
                logger.info("Found tier-0 {} for DX connection with name {}", tier0Kv, dxConnection.getName());
                // The connection GUID is already known, so the tier-0 router can reference the
                // connection before the connection is added to ret.
                setDxConnectionAsT0Gateway(customerId, tier0Kv, newObj.getVendorObject().getManagerId(), vmcDxConfigGuid, ret);
            }

            // If the failed set holds at least one subnet, the event opens. If it is empty, the
            // event closes, so the event clears once every advertised subnet succeeds.
            CustomEventInfo.OperationType operationType = NullOrEmpty.isFalse(dxConnection.getAdvertisedSubnetsFailed()) ? CustomEventInfo.OperationType.OPEN : CustomEventInfo.OperationType.CLOSE;
            generateCustomEventSdm(dxConnection, customerId, ObjectType.VMC_AWS_DX_CONNECTION, ObjectType.HybridConnectAdvertisedSubnetsFailedEvent, operationType,
                    sdms);

            ret.add(dxConnection);

            // The model key identifies the connection in the mapping message. Only successful
            // advertised subnets and learned subnets are sent with it.
            ModelKey dxConnectionMk = sessionUtils.createRef(customerId, vmcDxConfigGuid, ObjectType.VMC_AWS_DX_CONNECTION).getModelKey();
            //Add the new connection entity to the sdms
            SelfDescribingMessageDO connectionEntityAddSDM = ConnectionEntityMappingProgram.getConnectionEntityAddSDM(customerId, session.getSessionInitTime(),
                    newObj.getVendorObject().getManagerId(), VmcAWSDXConfigStoreProgram.class.getName(),
                    dxConnection.getManager().getModelKey(), dxConnectionMk,
                    dxConnection.getAdvertisedSubnetsSuccess(), dxConnection.getLearntSubnets());
            sdms.add(connectionEntityAddSDM);
            return ret;
        } catch (Exception ex) {
            logger.error("Error transforming VMC AWS DX Configuration for customer {}", customerId, ex);
            throw Throwables.propagate(ex);
        }
    }


    @Override
    public List<ModelKey> getRelatedEntitiesMk(BaseDataEntity baseDataEntity, NSXPolicyManager nsxPolicyManager) throws Exception {
        // Any other entity type throws IllegalArgumentException.
        Preconditions.checkArgument(baseDataEntity instanceof VmcAWSDxConnection, "entity is not a DX connection");
        List<ModelKey> relatedEntitiesMk = new ArrayList<>();
        VmcAWSDxConnection dxConnection = (VmcAWSDxConnection) baseDataEntity;

        // The connection's own fields are not used; the related keys come only from the SDDC
        // lookup on the manager.
        relatedEntitiesMk.addAll(getSddcFromVmcNsxManager(nsxPolicyManager));
        return relatedEntitiesMk;
    }

    /**
     * For this particular tier 0, add the DX connection to its default gateways.
     */
    private void setDxConnectionAsT0Gateway(int customerId, String tier0Id, String managerId, String dxConnectionGuid,
                                            List<IEntity> ret) throws Exception {
        // The tier-0 GUID is built the same way, from the manager id and the tier-0 id. If the
        // router is not in the session, the method logs a warning and returns without changing
        // ret.
        String tier0Guid = getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER, managerId,
                tier0Id);
        LogicalRouter tier0 = sessionUtils.<LogicalRouter>get(customerId, tier0Guid, ObjectType.LOGICAL_ROUTER,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (tier0 == null) {
            logger.warn("Not associating DX tunnel with Tier0 {} since it does not exist", tier0Id);
            return;
        }
        Reference dxConnectionRef = sessionUtils.createRef(customerId, dxConnectionGuid, ObjectType.VMC_AWS_DX_CONNECTION);
        Set<Reference> defaultGws = tier0.getDefaultGateways();
        // The reference is added to the set returned by the getter, and the router is then added
        // to ret next to the connection.
        defaultGws.add(dxConnectionRef);
        ret.add(tier0);
    }

    private Set<IpAddress> convertToIpAddress(Collection<String> ips) {
        // Every string must parse as a CIDR. Collecting into a set collapses duplicate subnets.
        return ips.stream().map(ip -> IpAddress.createFromCidr(ip, IPAddressType.SUBNET)).collect(Collectors.toSet());
    }

    private RoutePreference getRoutePreference(DirectConnectRoutePreference routePreference) {
        // Only DX_PREFERRED_OVER_VPN maps to the DX-preferred value. VPN_PREFERRED_OVER_DX and any
        // other value both give VPN preferred over DX.
        switch (routePreference) {
            case DX_PREFERRED_OVER_VPN:
                return RoutePreference.AWS_DX_PREFERRED_OVER_VPN;
            case VPN_PREFERRED_OVER_DX:
                return RoutePreference.VPN_PREFERRED_OVER_AWS_DX;
            default:
                return RoutePreference.VPN_PREFERRED_OVER_AWS_DX;
        }
    }

}

/*
 * Stores AWS VPN connections together with the IPSec and tunnel port entities derived from them,
 * and emits follow-up change messages. shouldProcess admits a connection only once its VPN gateway
 * is already stored for the customer. transform reuses or creates the data object, attaches it to
 * the entity and runs AWSVpnConnectionMapper. It returns the mapper's IPSec and tunnel port
 * entities followed by the connection itself. postExecute then adds a flow-context message for
 * each created connection, plus filtered copies of update events for connections and tunnel ports.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnConnectionEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnConnectionExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.layer3.AWSFlowContextService;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSVpnConnectionMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.List;

public class AWSVpnConnectionStoreConfigProgram extends GenericStoreConfigProgram<AWSVpnConnectionEntity> {

    @Override
    protected List<IEntity> transform(AWSVpnConnectionEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> retObjs = Lists.newArrayList();

        // The data object must be set on the entity before mapping, because the mapper is given
        // the entity and the connection is read back from it afterwards.
        AWSVpnConnection dataObj = getOrCreateDataEntityInstance(newObj, customerId);
        newObj.setDataObject(dataObj);

        AWSVpnConnectionMapper mapper = new AWSVpnConnectionMapper(newObj, session, customerId, executor, domainUniqueIdService, sdms, currentTime);
        mapper.map();

        AWSVpnConnection awsVpnConnection = newObj.getDataObject();
        // The returned list holds the IPSec entities, then the tunnel port entities, then the
        // connection last.
        retObjs.addAll(mapper.getAWSIPSecEntities());
        retObjs.addAll(mapper.getAWSTunnelPortEntities());

        // The connection keeps references to the route-based IPSec sessions the mapper built,
        // linking it to the entities returned alongside it.
        awsVpnConnection.setAwsIPSecVPNsessions(mapper.getAwsRouteBasedIPSecVPNSessionRefs());

        retObjs.add(awsVpnConnection);

        return retObjs;
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Vendor storage is switched on here, but storeVendorEntity below only logs, so nothing is
        // written for the vendor record.
        return true;
    }

    @Override
    protected boolean shouldProcess(AWSVpnConnectionEntity newObj, int customerId) {
        // The base shouldProcess is not consulted; the only gate is whether the VPN gateway is
        // already stored.
        AWSEntity vendorObj = (AWSEntity) newObj.getVendorObject();
        // The vendor payload is decoded outside the try, so a failure here propagates instead of
        // skipping the connection.
        AWSVpnConnectionExtended awsVpnConnectionExtended = AWSUtils.getAWSVpnConnection(vendorObj.getEntityData());
        String vpnGatewayId = awsVpnConnectionExtended.getVpnConnection().getVpnGatewayId();
        try {
            // The gateway GUID combines the connection's account id with the gateway id taken from
            // the decoded connection.
            String awsVpnGatewayGuid = AWSUtils.getAWSEntityGuid(vendorObj.getAccountId(), ObjectType.AWS_VPN_GATEWAY, vpnGatewayId);
            AWSVpnGateway awsVpnGateway = (AWSVpnGateway) sessionUtils.get(customerId, awsVpnGatewayGuid, ObjectType.AWS_VPN_GATEWAY, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsVpnGateway != null) {
                return true;
            }
            logger.info("Skip storing vpn connection as vpn gateway {} not yet stored for cid {}", awsVpnGatewayGuid, customerId);
            return false;
        } catch (Exception e) {
            // Any lookup failure is logged together with the whole entity, and the connection is
            // skipped.
            logger.info("Could not fetch AWS Vpn Gateway for Vpn Connection, {}, , Skipping Vpn Connection Processing", newObj, e);
            return false;
        }
    }

    protected AWSVpnConnection getOrCreateDataEntityInstance(AWSVpnConnectionEntity newObj, int customerId) {
        AWSVpnConnection obj = getOldDataObject(newObj, customerId, newObj.getEntityType());
        return obj != null ? obj : new AWSVpnConnection();
    }

    protected final AWSVpnConnection getOldDataObject(AWSVpnConnectionEntity newObj, int customerId, String type) {
        // Reads the stored canonical object by the entity's GUID and data-object class; the caller
        // above handles a null result by creating a new connection.
        return (AWSVpnConnection) getOldDataObject(newObj.getObjectGuid(), customerId, type, newObj.getDataObjectClass(), BaseCoreEntity.PropertyName._canonical.name());
    }

    @Override
    protected Reference getManagerRef(AWSVpnConnectionEntity newObj, int customerId) {
        // The manager is the per-account manager, whose GUID is built with a null entity id.
        String accountGuid = AWSUtils.getAWSEntityGuid(((AWSEntity) newObj.getVendorObject()).getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected void storeVendorEntity(AWSVpnConnectionEntity entity, String propertyName, long timestamp, ConfigKey key) {
        // Skipping storing of vendor entity
        logger.info("Skipping storage of AWS vendor entity {}", entity.getObjectGuid());
    }

    @Override
    protected AWSVpnConnectionEntity createCoreEntityInstance() {
        return new AWSVpnConnectionEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The result holds the original messages first, then the create messages, then the
        // connection update copies, then the tunnel port update copies.
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList(sdms);
        for (SelfDescribingMessageDO sdm : sdms) {
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        // This loop handles only CREATE events; UPDATE events are picked up by the
                        // filters below.
                        if (changeEvent.hasEventType() && changeEvent.hasModelKey() && changeEvent.getEventType() == ChangeEventType.CREATE) {
                            ModelKey vpnConnectionMk = new ModelKey(changeEvent.getModelKey());
                            int ot = vpnConnectionMk.getObjectType();
                            int customerId = vpnConnectionMk.getCustomerId();
                            // object type code of vpn connections
                            if (ot == ObjectType.AWS_VPN_CONNECTION_VALUE) {
                                // For example, a CREATE for a VPN connection adds one message
                                // built from its reference, the customer id from its model key,
                                // this class name and the session start time. A CREATE for a
                                // tunnel port adds nothing here.
                                Reference vpnConnectionRef = new Reference(vpnConnectionMk);
                                retSdms.add(AWSFlowContextService.getAWSVpnConnectionCreateChangeSdm(vpnConnectionRef, customerId,
                                        AWSVpnConnectionStoreConfigProgram.class.getName(), session.getSessionInitTime()));
                            }
                        }
                    } catch (Exception e) {
                        // A payload that fails to parse is logged and skipped without stopping the
                        // scan.
                        logger.error("Error during postExecute: ", e);
                    }
                }
            }
        }
        // Adds whatever ProgramUtils.getFilteredSDMs returns for the change messages this
        // predicate accepts, passing the update type name and the L3GraphTrigger label given
        // below.
        retSdms.addAll(ProgramUtils.getFilteredSDMs(sdms,
                sdm -> {
                    // The null check and the type check run before decoding, so messages of other
                    // types are rejected without parsing a ChangeEvent.
                    if (sdm != null && "com.pelvanix.model.change".equals(sdm.getType())) {
                        ChangeEvent changeEvent = EventUtils.getChangeEvent(sdm);
                        if (changeEvent.hasEventType() && changeEvent.hasModelKey()
                                && changeEvent.getEventType() == ChangeEventType.UPDATE) {
                            ModelKey mk = new ModelKey(changeEvent.getModelKey());
                            // Accepts only UPDATE events whose model key is a VPN connection;
                            // CREATE events were already handled in the loop above.
                            return mk.getObjectType() == ObjectType.AWS_VPN_CONNECTION_VALUE;
                        }
                    }
                    return false;
                },
                "com.pelvanix.model.change.AwsVpnConnectionUpdate",
                "L3GraphTrigger"));

        // A second pass over the original messages, not the growing result, selects tunnel port
        // config updates under their own type name.
        retSdms.addAll(ProgramUtils.getFilteredSDMs(sdms,
                sdm -> {
                    if (sdm != null && "com.pelvanix.model.change".equals(sdm.getType())) {
                        ChangeEvent changeEvent = EventUtils.getChangeEvent(sdm);
                        if (changeEvent.hasEventType() && changeEvent.hasModelKey()
                                && changeEvent.getEventType() == ChangeEventType.UPDATE) {
                            ModelKey mk = new ModelKey(changeEvent.getModelKey());
                            // object type code of tunnel ports
                            return mk.getObjectType() == ObjectType.AWS_TUNNEL_PORT_CONFIG_VALUE;
                        }
                    }
                    return false;
                },
                "com.pelvanix.model.change.AwsTunnelPortConfigUpdate",
                "L3GraphTrigger"));

        // The combined list goes to the base postExecute.
        return super.postExecute(retSdms);
    }
}

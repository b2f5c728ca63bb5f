/*
 * Turns an NSX-T BGP neighbor entity into a RealizedBGPNeighbor. transform decodes a Base64
 * protobuf BgpConnection from the entity data and fills the neighbor's name, local AS, /32 address
 * and model key. It then adds one named BGP connection reference for each service router GUID
 * listed. Any failure is logged and rethrown unchecked, so no partial list is returned.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.BgpConnection;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.RealizedBGPNeighbor;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class NSXTBgpNeighborStoreProgram
        extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        String bgpNeighborGuid = nsxtEntity.getHashKey();

        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        List<IEntity> ret = new ArrayList<>();

        try {
            CommonUtils.extractHostname(nsxtEntity.getManagerId());
            // Entity data is Base64 text of a serialized BgpConnection; a bad encoding or bad
            // protobuf lands in the catch below.
            BgpConnection bgpConnection = BgpConnection
                    .parseFrom(Base64.getDecoder().decode(nsxtEntity.getEntityData()));

            // The neighbor is keyed by the entity hash key, so a stored neighbor is updated in
            // place rather than duplicated.
            RealizedBGPNeighbor realizedBGPNeighbor = (RealizedBGPNeighbor) sessionUtils
                    .getOrCreateObject(customerId, bgpNeighborGuid, ObjectType.BGP_NEIGHBOR,
                            BaseCoreEntity.PropertyName._canonical.name());

            realizedBGPNeighbor.setName(bgpConnection.getIpAddress());
            realizedBGPNeighbor.setLocalAS(bgpConnection.getLocalAS());
            realizedBGPNeighbor.setIpAddress(IpAddress.createFromCidr(bgpConnection.getIpAddress() + "/32"));
            Reference bgpRef = sessionUtils.createRef(customerId, bgpNeighborGuid, ObjectType.BGP_NEIGHBOR);
            realizedBGPNeighbor.setModelKey(bgpRef.getModelKey());
            for (String srGUID : bgpConnection.getSRGUIDsList()) { //for each BGP conn
                ModelKey srMk = sessionUtils
                        .getModelKey(customerId, srGUID, ObjectType.NSXT_ROUTER_DEVICE_SERVICE);
                // The router's stored display name, which may be null if none is stored.
                String srName = (String) session
                        .retrieve(srMk, BaseCoreEntity.PropertyName._name.name())
                        .get();

                String bgpConnectionGuid = NSXTGuidCreator.getBgpConnectionGuid(srGUID, bgpNeighborGuid);
                // The display name prefers the router name combined with the neighbor IP taken
                // from the neighbor GUID, and falls back to the GUID itself when the router name
                // is null.
                String bgpConnectionName = srName != null ? NSXTGuidCreator
                        .getBgpConnectionGuid(srName, NSXTGuidCreator.getBGPNeighborIpFromGuid(bgpNeighborGuid))
                        : bgpConnectionGuid;
                logger.info("Adding reference : {}", bgpConnectionGuid);
                Reference bgpConnectionRef = sessionUtils
                        .createRefWithName(customerId, bgpConnectionGuid, ObjectType.BGP_CONNECTION, bgpConnectionName);
                realizedBGPNeighbor.addBgpConnection(bgpConnectionRef);
            }

            ret.add(realizedBGPNeighbor);


        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Error in processing BGP Neighbor %s", nsxtEntity.getHashKey()));
            // Propagated as unchecked after logging, so the caller sees the failure.
            throw Throwables.propagate(e);
        }

        return ret;
    }


}

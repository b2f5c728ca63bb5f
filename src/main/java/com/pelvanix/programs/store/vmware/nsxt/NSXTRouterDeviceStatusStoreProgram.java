/*
 * Decodes a Base64-encoded BGP status protobuf carried by an NSX-T entity, loads the stored router
 * device it describes, and rebuilds that router's BGP configuration through
 * NSXTRouterDeviceStoreUtil. The transform output holds the updated router, then its service
 * routers as read from the session, then the BGP connection objects built during processing. Event
 * and delete messages are appended to the caller's sdms list as a side effect. A missing router or
 * one without a router config yields an empty list and a warning; any exception is logged and
 * rethrown through Throwables.propagate.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.BgpConfiguration;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.BgpConfig;
import com.pelvanix.model.core.routing.BgpConnection;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.RouterConfig;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class NSXTRouterDeviceStatusStoreProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        try {
            // The hostname form of the manager id is used both in the router guid and by the store
            // util when it builds service router guids, so both sides must be derived the same
            // way.
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            BgpConfiguration bgpConfigVendorObj = BgpConfiguration.parseFrom(Base64.getDecoder().decode
                    (nsxtEntity.getEntityData()));
            Optional<NSXTRouterDevice>  routerOpt = null;
            // The lookup key is built from the entity id and the manager hostname; a mismatch here
            // only leads to the "Router not present" branch.
            String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_ROUTER_DEVICE, nsxtEntity.getEntityId
                    (), managerId);
            logger.info("Processing status for controller node {}", guid);

            // Returns an Optional that is present only when a stored router device matches the
            // guid for this customer and currentTime.
            routerOpt = ConfigStoreUtils.retrieveObject(customerId, this.configStore, guid,
                                "com.pelvanix.model.vmware.nsxt.LogicalRouter.config",
                            BaseCoreEntity.PropertyName._canonical.name(), NSXTRouterDevice.class, currentTime);
            if(routerOpt.isPresent()) {
                NSXTRouterDevice nsxtRouterDevice = routerOpt.get();
                RouterConfig routerConfig = nsxtRouterDevice.getRouterConfig();
                if (routerConfig != null) {
                    Set<BgpConnection> bgpConnections = new HashSet<>();
                    Set<NSXTServiceRouter> srs =   getServiceRouters(nsxtRouterDevice);
                    // Falls back to an empty set when there is no BGP config or no neighbour set,
                    // so no previously failing neighbour gets a close event in that case.
                    Set<BgpNeighbour> prevNeighbourList = routerConfig.getBgpConfig() != null && routerConfig.getBgpConfig().getBgpNeighbours() != null ? routerConfig.getBgpConfig().getBgpNeighbours() : new HashSet<>();
                    NSXTRouterDeviceStoreUtil storeUtil = new NSXTRouterDeviceStoreUtil(customerId,
                            this.sessionUtils, managerId, this.session, currentTime);
                    // Passing true makes the util append open/close neighbour events; it also
                    // fills bgpConnections and replaces the router config of every service router
                    // in srs in place.
                    BgpConfig bgpConfig = storeUtil.processBGPConfig(bgpConfigVendorObj, prevNeighbourList, sdms,
                            srs, bgpConnections, nsxtRouterDevice, true);
                    // The previous BGP config is replaced wholesale rather than merged.
                    nsxtRouterDevice.getRouterConfig().setBgpConfig(bgpConfig);
                    ret.add(nsxtRouterDevice);
                    // The service routers are emitted because processBGPConfig has just given each
                    // of them a new per-router BGP config.
                    srs.stream().iterator().forEachRemaining(ret::add);
                    bgpConnections.stream().iterator().forEachRemaining(ret::add);
                }else{
                    logger.warn("Router {} doesnt have router config populated",nsxtEntity.getEntityId());
                }
            }else{
                logger.warn("Router not present {}", nsxtEntity.getEntityId());
            }
        }catch (Exception e){
            logger.error("Error in processing LR " + nsxtEntity.getEntityId() + " status", e);
            Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Resolves the router's service router references to stored entities, blocking on the future
     * returned by sessionUtils.getEntities; references that resolve to nothing simply do not
     * appear in the returned set.
     */
    private Set<NSXTServiceRouter> getServiceRouters(NSXTRouterDevice nsxtRouterDevice) throws ExecutionException, InterruptedException {
        Set<ModelKey> mks = nsxtRouterDevice.getServiceRouters().stream().map(Reference::getModelKey).collect(Collectors.toSet());
        Iterable<NSXTServiceRouter> srs = sessionUtils.<NSXTServiceRouter>getEntities(mks, BaseCoreEntity.PropertyName._canonical.name
                ()).get();
        Set<NSXTServiceRouter> realizedSRs = new HashSet<>();
        srs.iterator().forEachRemaining(realizedSRs::add);
        return realizedSRs;
    }
}

/*
 * Maps a vendor object's raw interface text onto a canonical physical router interface, then keeps
 * the logical routers and the router device that hold it in step. map() loads or creates the
 * interface. The subclass fills it and reports a skip flag and a VRF name through processContent.
 * The interface is then linked to the router device and to the logical router of that VRF, and
 * stored. Afterwards map() appends router update messages to the shared sdms list and adds the
 * interface to the router device's list if it is missing.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.LogicalRouterUpdateProto;
import com.pelvanix.programs.layer3.LogicalRouterMessageType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public abstract class AbstractRouterInterfaceMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {
    protected final RouterMapperUtil util;
    protected final EntityUtils entityUtils = new EntityUtils();
    /**
     * Caller-owned list that router update messages are appended to; this class only adds to it.
     */
    private final List<SelfDescribingMessageDO> sdms;

    public AbstractRouterInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        this.util = new RouterMapperUtil(customerId, session);
        this.sdms = sdms;
    }

    @Override
    public void map() {
        String riGuid = coreObj.getObjectGuid();
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
        		riGuid, coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        try {
            String content = coreObj.getVendorObject().getEntityData();

            // A null result means the interface is new, so it gets the vendor object's guid and
            // vendor id. Otherwise the stored interface is updated in place.
            RouterInterface routerInterface = (RouterInterface) sessionUtils.get(customerId, riGuid, ObjectType.ROUTER_INTERFACE, _canonical.name()).get();
            if (routerInterface == null) {
                routerInterface = new RouterInterface();
                routerInterface.setObjectGuid(riGuid);
                routerInterface.setVendorId(coreObj.getDataObject().getVendorId());
            }
            RouterInterfaceHelper.cloneWithIp(routerInterface);
            // The sub type is always reset to the single physical value, dropping any other sub
            // types stored earlier.
            routerInterface.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PHYSICAL_ROUTER_INTERFACE});

            updateManagerRef(routerInterface, coreObj, customerId);

            // Out-parameters for processContent. A subclass adds true to SKIP to end the run
            // before the interface is stored, and adds VRF names to VRF_NAME, of which only the
            // first is used.
            Set<Boolean> SKIP = Sets.newHashSet();
            List<String> VRF_NAME = Lists.newArrayList();

            processContent(content, SKIP, VRF_NAME, routerInterface);

            logger.info("router interface contents are {}", routerInterface);
            logger.info("vlan in particular is {}", routerInterface.getVlan());

            if(SKIP.contains(true)){
                return;
            }
            //Device specific mapper need to set this
            routerInterface.setAssetIdentifier(routerInterface.getName());
            routerInterface.setInterfaceName(routerInterface.getName());

            // Interfaces that CiscoUtils treats as VLAN interfaces are marked full duplex.
            if(CiscoUtils.isVlanInterface(routerInterface.getInterfaceName())){
                routerInterface.setDuplex(DuplexType.FULL);
            }

            String managerId = coreObj.getVendorObject().getManagerId();
            String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
            Reference routerDeviceRef = sessionUtils.createRef(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE);
            routerInterface.setRouterDevice(routerDeviceRef);

            // The old router guid must be read before setRouter overwrites it; otherwise a move
            // between logical routers could not be detected.
            String oldRouterGuid = (routerInterface.getRouter() == null) ? null : routerInterface.getRouter().getObjectGuid();
            // When no VRF is reported the interface goes to the "default" VRF, so the logical
            // router guid is derived from the manager id, the manager id again, and "default".
            String vrfName = (VRF_NAME.isEmpty() ) ? "default" : VRF_NAME.get(0);
            String routerGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId, vrfName);
            routerInterface.setRouter(sessionUtils.createRef(customerId, routerGuid, ObjectType.LOGICAL_ROUTER));

            // The interface is stored before any update message is built, so the stored record
            // already points to the new logical router.
            session.store(customerId, _canonical.name(), routerInterface, DebugContext.create(getClass().getSimpleName()));

            Set<ModelKey> riModelKeys = new HashSet<>();
            riModelKeys.add(routerInterface.getModelKey());
           //Remove the RI from old LR
            if(oldRouterGuid!= null && !routerGuid.equals(oldRouterGuid)){
                // A delete message is built only when the interface had a router before and that
                // router differs from the new one. A missing old router is skipped without error.
                LogicalRouter oldRouter = (LogicalRouter) sessionUtils.get(customerId, oldRouterGuid, ObjectType.LOGICAL_ROUTER, _canonical.name()).get();
                if(oldRouter!=null){
                    Optional<SelfDescribingMessageDO> sdm = getRouterUpdateSDMForRIUpdate(oldRouter.getModelKey(), 
                            oldRouter.getVendorId(), riModelKeys, LogicalRouterUpdateAction.DELETE_ROUTER_INTERFACE);
                    if(sdm.isPresent()){
                        this.sdms.add(sdm.get());
                    }
                }
            }

            //Add the RI to new LR
            LogicalRouter newRouter = (LogicalRouter) sessionUtils.get(customerId, routerGuid, ObjectType.LOGICAL_ROUTER, _canonical.name()).get();
            // An add message is built whenever the target logical router exists, even when the
            // interface was already linked to it.
            if(newRouter!=null){
                Optional<SelfDescribingMessageDO> sdm = getRouterUpdateSDMForRIUpdate(newRouter.getModelKey(), 
                        newRouter.getVendorId(), riModelKeys, LogicalRouterUpdateAction.ADD_ROUTER_INTERFACE);
                if(sdm.isPresent()){
                    this.sdms.add(sdm.get());
                }
            }

            RouterDevice routerDevice = (RouterDevice) session.get(routerDeviceRef.getModelKey(), _canonical.name()).get();
            if (routerDevice != null) {
                Reference routerInterfaceRef = Reference.createCanonicalRefWithName(routerInterface);
                // The device is stored only when the reference was missing, so repeated runs do
                // not rewrite it.
                if (!routerDevice.hasRouterInterface(routerInterfaceRef)) {
                    routerDevice.addRouterInterface(routerInterfaceRef);
                    session.store(customerId, _canonical.name(), routerDevice, DebugContext.create(getClass().getSimpleName()));
                }

            }
        } catch (Exception e) {
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
            		coreObj.getVendorObject().getEntityType(), "com.pelvanix.model.core.RouterInterface.config");
            logger.error(msg);
            // Guava's propagate rethrows runtime exceptions as they are and wraps checked ones in
            // a RuntimeException; the vendor type has already been logged.
            throw Throwables.propagate(e);
        }
    }

    private enum LogicalRouterUpdateAction{
        ADD_ROUTER_INTERFACE, DELETE_ROUTER_INTERFACE;
    }

    /**
     * Builds one router update message. Its payload holds the logical router's model key and a
     * ModelKeys list with the router's customer id and parallel object id and object type entries,
     * one pair per interface key. routerName, which is the router's vendor id here, becomes the
     * hash key. A null or empty key set gives an empty Optional.
     */
    private Optional<SelfDescribingMessageDO> getRouterUpdateSDMForRIUpdate(final ModelKey routerMK, final String routerName, final Set<ModelKey> riMKs, final LogicalRouterUpdateAction action) {
        if(riMKs == null || riMKs.size() == 0){
            return Optional.empty();
        }
        LogicalRouterUpdateProto.Builder b = LogicalRouterUpdateProto.newBuilder();
        b.setLrModelKey(routerMK.toMkProto());
        ModelKeys.Builder modelKeysBuilder = ModelKeys.newBuilder();
        modelKeysBuilder.setCustomerId(routerMK.getCustomerId());
        int i = 0;
        for(ModelKey mk : riMKs){
            modelKeysBuilder.addObjectId(mk.getObjectId());
            modelKeysBuilder.addObjectType(ObjectType.valueOf(mk.getObjectType()));
        }
        b.setRiModelKeys(modelKeysBuilder.build());
        SelfDescribingMessageDO.Builder sdmBuilder = 
                SelfDescribingMessageDO.newBuilder().setType(LogicalRouterMessageType.getAddMsgType(ObjectType.ROUTER_INTERFACE.getNumber())).setSourceId(this.getClass().getSimpleName())
                .setCustomerId(customerId).setHashKey(routerName).setTimestamp(Clock.instance().getCurrentTimeMillis()).addPayloads(b.build().toByteString());

        // The type set in the builder chain is already the add type; a delete action replaces it
        // below.
        if(action == LogicalRouterUpdateAction.ADD_ROUTER_INTERFACE){
            sdmBuilder.setType(LogicalRouterMessageType.getAddMsgType(ObjectType.ROUTER_INTERFACE.getNumber()));
        }
        if(action == LogicalRouterUpdateAction.DELETE_ROUTER_INTERFACE){
            sdmBuilder.setType(LogicalRouterMessageType.getDeleteMsgType(ObjectType.ROUTER_INTERFACE.getNumber()));
        }
        return Optional.of(sdmBuilder.build());
    }

    /**
     * Parses the content into routerInterface, reporting a skip through skip and the VRF through
     * vrfNames as map() reads them.
     */
    protected abstract void processContent(String content, Set<Boolean> skip, List<String> vrfNames, RouterInterface routerInterface);

    /**
     * Replaces the interface's addresses with only its load-balanced primary and secondary
     * addresses, leaving an empty set when both are null. A secondary equal to the primary
     * collapses into one entry.
     */
    protected void clearRouterIP(RouterInterface routerInterface) {
        Set<IpAddress> newIPs = new HashSet<>();
        if (routerInterface.getLoadBalancedIpAddress() != null) {
            newIPs.add(routerInterface.getLoadBalancedIpAddress());
        }
        if (routerInterface.getLoadBalancedSecondaryIpAddress() != null) {
            newIPs.add(routerInterface.getLoadBalancedSecondaryIpAddress());
        }
        routerInterface.setIpAddresses(newIPs);
    }
}

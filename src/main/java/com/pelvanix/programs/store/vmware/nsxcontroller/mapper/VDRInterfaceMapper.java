/*
 * Reads NSX controller output describing one distributed-router interface and records, on the
 * matching stored router interface, which host is its designated host. map parses the text into a
 * VDRInterfaceInfo. It then resolves the router through the association service, turns the
 * designated IP into a host reference via its endpoint IP entity and vmknic, and stores each
 * matching interface whose host reference differs. Each stage depends on the previous one, and any
 * missing input ends the run with a log message and no write.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerDataEntity;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDRInterfaceMapper extends AbstractModelObjectMapper<NSXControllerRuntimeInfoEntity> {

    final private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private final DistributedRouterUtil routerUtil;

    /**
     * Maps an edge assist id plus an NSX manager id to references of stored logical routers; map
     * requires exactly one result.
     */
    private final IEntityAssociationService iIdEntityAssociateService;

    public VDRInterfaceMapper(NSXControllerRuntimeInfoEntity src, ISession session, int customerId, DistributedRouterUtil routerUtil, ListeningExecutorService iExecutor, IEntityAssociationService iIdEntityAssociateService) {
        super(src, session, customerId, iExecutor);
        this.routerUtil = routerUtil;
        this.iIdEntityAssociateService = iIdEntityAssociateService;
    }

    @Override
    public void map() {
        String commandOutput = ((NSXControllerDataEntity)coreObj.getVendorObject()).getEntityData();
        // The manager id is reduced to its hostname before use, so it must match the form under
        // which the association service keyed the router.
        String nsxManagerId = CommonUtils.extractHostname(((NSXControllerDataEntity)coreObj.getVendorObject()).getNsxManagerId());

        if (Strings.isNullOrEmpty(commandOutput)) {
            logger.warn("Empty router interface info received {}", commandOutput);
            return;
        }
        VDRInterfaceInfo info = getInterfaceInfo(commandOutput);
        // Without a router id nothing can be looked up, so parsing output that lacks a
        // Logical-Router-Id line stops here.
        if (NullOrEmpty.isTrue(info.ldrId, true)) {
            logger.error("Failed to extract distributed router id from input \n [{}]", commandOutput);
            return;
        }
        logger.info("designated host ip {}, router {}", info.designatedIp, info.ldrId);
        try {

            // The association lookup is keyed by this converted id, not by the raw ldrId from the
            // text.
            String routerAssistId = VMwareModelUtils.getDecimalEdgeAssistId(info.ldrId);
            Set<Reference> references = iIdEntityAssociateService.getAssociatedReferences(customerId, routerAssistId, ObjectType.LOGICAL_ROUTER, nsxManagerId);
            if (NullOrEmpty.isTrue(references)) {
                logger.error("No associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.", routerAssistId, nsxManagerId, session.getSessionInitTime());
                return;
            }
            // Zero matches is handled above; more than one makes the target router ambiguous, so
            // nothing is updated rather than picking one.
            if (references.size() != 1) {
                logger.error("Got more than one non deleted associated reference for edgeAssistId {}, managerId {} at time {}, hence skip further processing.", routerAssistId, nsxManagerId, session.getSessionInitTime());
                return;
            }

            Reference reference = references.iterator().next();

            LogicalRouter router = (LogicalRouter) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (router == null) {
                logger.error("Distributed Router for edgeAssistId {} not present", routerAssistId);
                return;
            }
            Set<Reference> routerInterfaces = router.getRouterInterfaces();
            if (NullOrEmpty.isTrue(routerInterfaces)) {
                logger.error("Router Interfaces are not present for Distributed Router {}, edgeAssistId{}", router.getModelKey(), routerAssistId);
                return;
            }

            // An all-zero designated IP marks output from a controller that does not own the
            // interface, so the run ends without touching any interface. An absent IP behaves
            // differently: designatedHostRef stays null, and the loop below clears the host on a
            // matching interface that had one.
            if (info.designatedIp != null && info.designatedIp.trim().equalsIgnoreCase("0.0.0.0")) {
                logger.info("Ignoring interface {} info as its from non-owner nsx controller", info.interfaceName);
                return;
            }
            Reference designatedHostRef = null;
            if (NullOrEmpty.isFalse(info.designatedIp, true)) {
                // May return null when any lookup step fails; that null is then written like a
                // missing IP and clears an existing host.
                designatedHostRef = getDesignatedHostRef(info.designatedIp);
            } else {
                logger.info("Designated IP is not present for {}, network type {}, assistId {}", info.interfaceName, info.networkType, info.ldrId);
            }

            // Scans every interface of the router without breaking, so every interface whose
            // vendor id equals the parsed name is updated.
            for (Reference ri : routerInterfaces) {
                RouterInterface riObject = (RouterInterface) session.get(ri.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (riObject == null) {
                    logger.error("Router Interface not found for {} at {}", ri.getModelKey(), session.getSessionInitTime());
                    continue;
                }

                if (riObject.getVendorId() == null || !riObject.getVendorId().equals(info.interfaceName)) {
                    continue;
                } else {
                    logger.info("Router Interface found {} for {}", ri.getModelKey(), info.interfaceName);
                    // Objects.equals treats two nulls as equal, so an interface that already has
                    // no host is not rewritten when the designated host is still unknown.
                    if (!Objects.equals(designatedHostRef,riObject.getDesignateHost())) {
                        riObject.setDesignateHost(designatedHostRef);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), riObject, debugContext);
                    } else {
                        logger.debug("No change to router interface {}", riObject.getModelKey().getKey());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to map designated host", e);
            // Runtime exceptions are rethrown unchanged and checked ones are wrapped in a
            // RuntimeException, so callers see every failure unchecked.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Derives the host for an IP by building a /32 endpoint address in the default Layer3 domain,
     * computing its GUID, loading that endpoint IP entity and taking the server of the first
     * vmknic among its numbered interfaces. Returns null when the entity, its interfaces or any
     * loadable vmknic is missing.
     */
    private Reference getDesignatedHostRef(String designatedIp) throws Exception {
        Reference designatedHostRef = null ;
        // The entity GUID depends on the domain object id, so only endpoint IPs in the default
        // domain can be found; the id is created in the config store if absent.
        long defaultL3Oid = (Long) session.getConfigStore().getOrCreateObjectIdWithStatus(customerId, Layer3Domain.DEFAULT_DOMAIN).get().getKey();
        // Prefix length 32 makes this a single-host address, matching how the endpoint entity GUID
        // is formed.
        IpAddress ipAddress = IpAddress.create(designatedIp, 32, IPAddressType.ENDPOINT);
        String eipGuid = GuidUtils.getIPEntityGuid(ipAddress, defaultL3Oid);

        EndpointIPEntity designatedIpEntity = (EndpointIPEntity) sessionUtils.get(customerId, eipGuid, ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (designatedIpEntity == null) {
            logger.error("EndpointIpEntity not present for designatedIp {}", designatedIp);
            return null;
        }
        Set<Reference> interfaces = designatedIpEntity.getNumberedNetworkInterfaces();
        if (NullOrEmpty.isTrue(interfaces)) {
            logger.error("EndpointIpEntity {} does not have interfaces for designatedIp {}", designatedIpEntity.getModelKey(), designatedIp);
            return null;
        }

        for (Reference ref : interfaces) {
            // Only references of vmknic type are considered; other interface types on the same IP
            // are skipped.
            if (ref.getModelKey().getObjectType() == ObjectType.VMKNIC.getNumber()) {
                Vmknic vmknic = (Vmknic) session.get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vmknic != null) {
                    // The first vmknic that loads wins; when several exist, the set's iteration
                    // order decides which server is returned.
                    designatedHostRef =  vmknic.getServer();
                    break;
                } else {
                    logger.error("Vmknic not found for {} at {}", ref.getModelKey(), session.getSessionInitTime());
                }
            }
        }
        if (designatedHostRef == null) {
            logger.error("designatedHostRef not found for EndpointIpEntity {}, designatedIp {}",designatedIpEntity.getModelKey(), designatedIp );
        }
        return designatedHostRef;
    }

    /**
     * Fields that never appear in the text stay null; callers must check ldrId and designatedIp
     * themselves.
     */
    public VDRInterfaceInfo getInterfaceInfo(String commandOutput) {
        VDRInterfaceInfo vdrInterfaceInfo = new VDRInterfaceInfo();

        populateInterfaceInfo(vdrInterfaceInfo, commandOutput);

        return vdrInterfaceInfo;
    }

    private void populateInterfaceInfo(final VDRInterfaceInfo vdrInterfaceInfo, String commandOutput) {

        // One rule per key: when a line matches, its value after the first colon is stored. A key
        // seen on several lines keeps the last non-null value, because each later match
        // overwrites.
        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("Interface-Name").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        String val = getVal(LINE);
                        if (null != val) {
                            vdrInterfaceInfo.interfaceName = val;
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern("Logical-Router-Id").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        String val = getVal(LINE);
                        if (null != val) {
                            vdrInterfaceInfo.ldrId = val;
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern("Type").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        String val = getVal(LINE);
                        if (null != val) {
                            vdrInterfaceInfo.networkType = val;
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern("Designated-IP").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        String val = getVal(LINE);
                        if (null != val) {
                            vdrInterfaceInfo.designatedIp = val;
                        }
                    }
                }))
                .build();

        // The text is consumed line by line through the reader; the actions fill vdrInterfaceInfo
        // as a side effect.
        tp.process(new StringReader(commandOutput));
    }

    private static String getVal(String keyColonVal) {
        final int index = keyColonVal.indexOf(":");
        if (keyColonVal.length() > index + 1)
            return keyColonVal.substring(index + 1).trim();
        return null;
    }

    /**
     * Mutable holder filled by the parsing actions; the public fields are written directly by them
     * and read by map.
     */
    public static class VDRInterfaceInfo {
        /**
         * Router id as printed by the controller; map converts it with getDecimalEdgeAssistId
         * before lookup.
         */
        public String ldrId;
        public String designatedIp;
        public String networkType;
        public String interfaceName;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("VDRInterfaceInfo{");
            sb.append("ldrId='").append(ldrId).append('\'');
            sb.append(", designatedIp='").append(designatedIp).append('\'');
            sb.append(", networkType='").append(networkType).append('\'');
            sb.append(", interfaceName='").append(interfaceName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

}

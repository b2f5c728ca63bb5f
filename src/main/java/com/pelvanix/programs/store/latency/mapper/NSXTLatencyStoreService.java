/*
 * Turns reported latency interface pairs into stored pair entities in the config store. It also
 * queues messages that link each member to the stored pair. processInterfacePairConfig picks the
 * VTEP path or the VIF/CIF path, and processInterfacePnicPairConfig pairs a virtual interface with
 * a switch port. Each path resolves raw ids to GUIDs with the NetopaGuidFinder, names each
 * Reference from the config store at the session's init time, builds a protobuf DO and stores it
 * through LatencyStoreHelper. Association messages are appended to the caller's list only after a
 * new write. Failed lookups return false, and unexpected exceptions are logged and rethrown.
 */
package com.pelvanix.programs.store.latency.mapper;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.latency.InterfacePairInfo;
import com.pelvanix.latency.InterfacePnicPairInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.InterfacePairInfoDO;
import com.pelvanix.model.denormalized.InterfacePnicPairInfoDO;
import com.pelvanix.model.denormalized.VirtualInterfaceType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.latency.NetopaLatencyUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.NetopaGuidFinder;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-customer state that the process methods share: the customer id used for GUID lookups
 * and most References, and the session whose config store and init time scope the reads and
 * writes.
 */
public class NSXTLatencyStoreService {
    /**
     * Built from the same session; its createRef turns a customer id, GUID and ObjectType into a
     * Reference whose model key is used both as the storage key and for name lookups.
     */
    private final SessionUtils sessionUtils;
    private final DebugContext debugContext;

    private final ISession session;
    private final int customerId;
    /**
     * Maps reported ids (interface ids, VTEP IPs, pnic ids), together with the reporter IP and
     * version, to GUIDs and related details; an absent result makes the process methods return
     * false.
     */
    private final NetopaGuidFinder netopaGuidFinder;

    public final Logger logger = LoggerFactory.getLogger(NSXTLatencyStoreService.class);

    private final IEntityAssociationService.EntityMap entityMap;

    /**
     * Builds the self-describing messages that update the interface id association entity after a
     * pair is newly stored.
     */
    final NetopaLatencyUtils latencyUtils;

    /**
     * Performs the write; a true result marks a new write and leads to association messages, while
     * false is logged as already stored.
     */
    private final LatencyStoreHelper storeHelper;

    /**
     * Derives sessionUtils from the given session, so reference creation and store reads go
     * through the same session.
     */
    public NSXTLatencyStoreService(int customerId,
                          ISession session,
                          NetopaGuidFinder netopaGuidFinder,
                          IEntityAssociationService.EntityMap entityMap) {
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.netopaGuidFinder = netopaGuidFinder;
        debugContext = DebugContext.create(getClass().getName());
        this.entityMap = entityMap;
        this.latencyUtils = new NetopaLatencyUtils();
        this.storeHelper = new LatencyStoreHelper();
    }

    /**
     * Routes by the first interface's type only, and never checks the second interface's type
     * here, so a VMKNIC first interface sends the pair down the VTEP path; types other than
     * VMKNIC, VIF or CIF return false without any lookup.
     */
    public boolean processInterfacePairConfig(InterfacePairInfo interfacePairInfo, List<SelfDescribingMessageDO> sdms) {
        boolean isCreated;
        try {
            switch (interfacePairInfo.getInterface1Type()) {
                case VMKNIC:
                    isCreated = processVtepVtepConfig(interfacePairInfo, sdms);
                    break;
                case VIF:
                case CIF:
                    isCreated = processVifVifConfig(interfacePairInfo, sdms);
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException, so the caller sees a failure as an exception rather than as a
            // false return.
            Throwables.propagate(e);
            return false;
        }
        return isCreated;
    }

    /**
     * Resolves both interfaces, builds an InterfacePairInfoDO with interface, host and VM
     * references, plus Kubernetes node and service references for CIF sides, and stores it. After
     * a new write it appends up to two association messages to sdms. It returns true whether the
     * pair was new or already present, and false when either interface cannot be found or fails
     * validation.
     */
    public boolean processVifVifConfig(InterfacePairInfo interfacePairInfo, List<SelfDescribingMessageDO> sdms) {
        // Log-only key built from the raw ids and types; for example ids "a" and "b" with types
        // VIF and CIF give "a_VIF_b_CIF_", trailing underscore included, and it is never used as
        // the model key.
        String interfacePairInfoKey = interfacePairInfo.getInterface1Id().concat("_")
                .concat(interfacePairInfo.getInterface1Type().toString()).concat("_")
                .concat(interfacePairInfo.getInterface2Id())
                .concat("_").concat(interfacePairInfo.getInterface2Type().toString()).concat("_");
        try {
            // Fields are set on the builder as each reference resolves; nothing is written until
            // build() is passed to the store call, so any early return discards the partial
            // builder.
            InterfacePairInfoDO.Builder interfacePairInfoBuilder = InterfacePairInfoDO.newBuilder();;

            // The same ObjectType serves as the finder lookup type, the validation type and the
            // interface Reference type, which keeps the three consistent.
            ObjectType if1OT = NetopaLatencyUtils.getOTForInterfaceType(interfacePairInfo.getInterface1Type());
            // Looks up by reported interface id, the reporter IP passed as the decimal string of
            // its integer form, and the report version; orNull turns an absent Optional into null
            // for the check below.
            NetopaGuidFinder.InterfaceDetails interface1Details = netopaGuidFinder.getInterfaceDetails(customerId, if1OT,
                    interfacePairInfo.getInterface1Id(), String.valueOf(interfacePairInfo.getReporterIp()),
                    interfacePairInfo.getVersion()).orNull();
            if (null == interface1Details) {
                logger.warn("interface1Details not found, interfacePairInfoKey:{}, customerId:{}",
                        interfacePairInfoKey, customerId);
                return false;
            }
            // A found record can still lack fields needed for its ObjectType;
            // isInterfaceDetailsVaild checks that against if1OT, and the pair is skipped rather
            // than stored with gaps.
            if(!interface1Details.isInterfaceDetailsVaild(if1OT)){
                logger.warn("interface1Details are not valid {}, interfacePairInfoKey:{}, customerId:{}",
                        interface1Details.toString(), interfacePairInfoKey, customerId);
                return false;
            }

            // The second interface goes through the same lookup and validation, and both must pass
            // before any reference is built.
            ObjectType if2OT = NetopaLatencyUtils.getOTForInterfaceType(interfacePairInfo.getInterface2Type());
            NetopaGuidFinder.InterfaceDetails interface2Details = netopaGuidFinder.getInterfaceDetails(customerId, if2OT,
                    interfacePairInfo.getInterface2Id(), String.valueOf(interfacePairInfo.getReporterIp()),
                    interfacePairInfo.getVersion()).orNull();
            if (null == interface2Details) {
                logger.warn("interface2Details not found, interfacePairInfoKey:{}, customerId:{}",
                        interfacePairInfoKey, customerId);
                return false;
            }
            if(!interface2Details.isInterfaceDetailsVaild(if2OT)){
                logger.warn("interface2Details are not valid {}, interfacePairInfoKey:{}, customerId:{}",
                        interface2Details.toString(), interfacePairInfoKey, customerId);
                return false;
            }

            //Set interface 1 Ref
            Reference if1Ref = sessionUtils.createRef(customerId, interface1Details.interfaceGuid, if1OT);
            // Each name lookup blocks on get(), so the references resolve one after another; an
            // ExecutionException or InterruptedException from any of them lands in the catch below
            // and is rethrown.
            String if1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), if1Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            // The name is set on the Reference before toReferenceDO so the stored DO carries a
            // display name next to the key.
            if1Ref.setName(if1Name);
            interfacePairInfoBuilder.setVirtualInterface1(if1Ref.toReferenceDO());

            //Set interface 2 Ref
            Reference if2Ref = sessionUtils.createRef(customerId, interface2Details.interfaceGuid, if2OT);
            String if2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), if2Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            if2Ref.setName(if2Name);
            interfacePairInfoBuilder.setVirtualInterface2(if2Ref.toReferenceDO());

            //Set if 1 vifType
            interfacePairInfoBuilder.setVirtualInterface1Type(
                    VirtualInterfaceType.valueOf(interfacePairInfo.getInterface1Type().name()));

            //set if 2 vifType
            interfacePairInfoBuilder.setVirtualInterface2Type(
                    VirtualInterfaceType.valueOf(interfacePairInfo.getInterface2Type().name()));


            //set host 1 ref
            Reference host1Ref = sessionUtils.createRef(customerId, interface1Details.hostGuid, ObjectType.HOST);
            // The VirtualInterfaceType.valueOf calls above need the reported type's enum name to
            // exist in VirtualInterfaceType, otherwise IllegalArgumentException goes to the catch;
            // host and VM GUIDs come straight from the resolved details, so only their names are
            // read here.
            String host1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), host1Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            host1Ref.setName(host1Name);
            interfacePairInfoBuilder.setHost1(host1Ref.toReferenceDO());

            //set vm 1 ref
            Reference vm1Ref = sessionUtils.createRef(customerId, interface1Details.vmGuid, ObjectType.VM);
            String vm1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vm1Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            vm1Ref.setName(vm1Name);
            interfacePairInfoBuilder.setVm1(vm1Ref.toReferenceDO());

            // Node and service references are added only when the side is a container interface;
            // for a VIF side these fields stay unset, and an empty serviceGuids adds no service
            // references.
            if (if1OT == ObjectType.CIF) {
                //set node 1 ref
                Reference node1Ref = sessionUtils.createRef(customerId, interface1Details.nodeGuid, ObjectType.KUBERNETES_NODE);
                String node1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), node1Ref.getModelKey(),
                        session.getSessionInitTime()).get();
                node1Ref.setName(node1Name);
                interfacePairInfoBuilder.setNode1(node1Ref.toReferenceDO());

                //set service 1 refs
                for (String service : interface1Details.serviceGuids) {
                    // One reference per service GUID, each named by its own blocking lookup and
                    // appended in iteration order.
                    Reference serviceRef = sessionUtils.createRef(customerId, service, ObjectType.KUBERNETES_SERVICE);
                    String serviceName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(),
                            serviceRef.getModelKey(), session.getSessionInitTime()).get();
                    serviceRef.setName(serviceName);
                    interfacePairInfoBuilder.addService1(serviceRef.toReferenceDO());
                }
            }

            //set host 2 ref
            Reference host2Ref = sessionUtils.createRef(customerId, interface2Details.hostGuid, ObjectType.HOST);
            String host2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), host2Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            host2Ref.setName(host2Name);
            interfacePairInfoBuilder.setHost2(host2Ref.toReferenceDO());

            //set vm 2 ref
            Reference vm2Ref = sessionUtils.createRef(customerId, interface2Details.vmGuid, ObjectType.VM);
            String vm2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vm2Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            vm2Ref.setName(vm2Name);
            interfacePairInfoBuilder.setVm2(vm2Ref.toReferenceDO());

            // Same CIF-only enrichment for the second side, decided independently of the first, so
            // a VIF–CIF pair gets node and services on the second side only.
            if (if2OT == ObjectType.CIF) {
                //set node 2 ref
                Reference node2Ref = sessionUtils.createRef(customerId, interface2Details.nodeGuid, ObjectType.KUBERNETES_NODE);
                String node2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), node2Ref.getModelKey(),
                        session.getSessionInitTime()).get();
                node2Ref.setName(node2Name);
                interfacePairInfoBuilder.setNode2(node2Ref.toReferenceDO());

                //set service 2 refs
                for (String service : interface2Details.serviceGuids) {
                    Reference serviceRef = sessionUtils.createRef(customerId, service, ObjectType.KUBERNETES_SERVICE);
                    String serviceName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(),
                            serviceRef.getModelKey(), session.getSessionInitTime()).get();
                    serviceRef.setName(serviceName);
                    interfacePairInfoBuilder.addService2(serviceRef.toReferenceDO());
                }
            }

            // The pair GUID is derived from the two resolved interface GUIDs, not from the raw
            // reported ids, and the INTERFACE_PAIR_INFO reference built from it supplies the
            // storage key.
            String interfacePairInfoGuid = ProgramFunctions.getInterfacePairInfoGuid(interface1Details.interfaceGuid,
                    interface2Details.interfaceGuid);
            Reference interfacePairInfoRef = sessionUtils.createRef(customerId, interfacePairInfoGuid, ObjectType.INTERFACE_PAIR_INFO);
            // The DO carries its own model key string, the same key it is stored under.
            interfacePairInfoBuilder.setModelKey(interfacePairInfoRef.getModelKey().getKey());
            // The display name uses the raw reported ids, unlike the GUID-based key.
            interfacePairInfoBuilder.setName(ProgramFunctions.getInterfacePairInfoName(interfacePairInfo.getInterface1Id(),
                    interfacePairInfo.getInterface2Id()));

            boolean isStored = storeHelper.storeInterfacePairInfo(session.getConfigStore(), interfacePairInfoRef.getModelKey(),
                    interfacePairInfoBuilder.build(), session.getSessionInitTime());
            if (isStored) {
                logger.info("NSXTInterfacePairEntity Stored, interfacePairInfoKey:{}, mk:{}",
                        interfacePairInfoKey, interfacePairInfoRef.getModelKey());
                // generate SDM to update association entity - interface 1
                SelfDescribingMessageDO interface1UpdateIdAssocEntitySdm =
                        latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId,
                                "netopaInterfaceIdAssociationEntity",
                                interface1Details.interfaceGuid,
                                interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                // The generator may return null; that message is then skipped while the other
                // interface's message is still tried.
                if (null != interface1UpdateIdAssocEntitySdm) {
                    sdms.add(interface1UpdateIdAssocEntitySdm);
                }

                // generate SDM to update association entity - interface 2
                SelfDescribingMessageDO interface2UpdateIdAssocEntitySdm =
                        latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId,
                                "netopaInterfaceIdAssociationEntity",
                                interface2Details.interfaceGuid,
                                interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if (null != interface2UpdateIdAssocEntitySdm) {
                    sdms.add(interface2UpdateIdAssocEntitySdm);
                }

            } else {
                logger.info("NSXTInterfacePairEntity already stored, interfacePairInfoKey:{}, mk:{}",
                        interfacePairInfoKey, interfacePairInfoRef.getModelKey());
            }

            // Reached both after a new write and when the pair was already present, so the return
            // value does not tell the two apart.
            return true;
        } catch (Exception e) {
            logger.error("NSXTVifVifEntity creation failed due to unknown exception, customerId:{},vifVifInfoKey:{}, " +
                    "error:{}", customerId, interfacePairInfoKey, e);
            // Logged with customer and key context first, then rethrown as an unchecked exception.
            Throwables.propagate(e);
            return false;
        }
    }

    /**
     * VTEP pairs arrive keyed by IP. Each IP is resolved to a VMKNIC, then each side's host and
     * transport node are found by one of two routes, depending on whether the vmknic's server is
     * an NSX-T fabric node or a host. It returns true on a new or existing pair and false when a
     * vmknic, fabric node, host or transport node is missing.
     */
    public boolean processVtepVtepConfig(InterfacePairInfo interfacePairInfo, List<SelfDescribingMessageDO> sdms) {
        int version = interfacePairInfo.getVersion();
        String vtep1Ip = interfacePairInfo.getInterface1Id();
        String vtep2Ip = interfacePairInfo.getInterface2Id();
        String vtepVtepInfoKey = vtep1Ip.concat("_").concat(vtep2Ip);
        // The VMKNIC lookups pass IpAddressUtils.ipToInt's value as a decimal string, no reporter
        // IP, and the report version.
        try {
            // get vmknic 1 details
            NetopaGuidFinder.VmknicDetails vmknic1Details = netopaGuidFinder.getVmknicDetails(customerId, ObjectType.VMKNIC,
                    String.valueOf(IpAddressUtils.ipToInt(vtep1Ip)), null, version).orNull();
            // A missing vmknic on either side ends processing with false before any reference or
            // store work.
            if (null == vmknic1Details) {
                logger.warn("vmknic1Details were found to be null, vtepVtepInfoKey:{}, customerId:{}",
                        vtepVtepInfoKey, customerId);
                return false;
            }

            // get vmknic 2 details
            NetopaGuidFinder.VmknicDetails vmknic2Details = netopaGuidFinder.getVmknicDetails(customerId, ObjectType.VMKNIC,
                    String.valueOf(IpAddressUtils.ipToInt(vtep2Ip)), null, version).orNull();
            if (null == vmknic2Details) {
                logger.warn("vmknic2Details were found to be null, vtepVtepInfoKey:{}, customerId:{}",
                        vtepVtepInfoKey, customerId);
                return false;
            }

            InterfacePairInfoDO.Builder interfacePairInfoDOBuilder = InterfacePairInfoDO.newBuilder();

            // set vmknic 1 ref
            Reference vmknic1Ref = sessionUtils.createRef(customerId, vmknic1Details.vmknicGuid, ObjectType.VMKNIC);
            // Both interface types are fixed to VMKNIC on the DO rather than taken from the
            // report.
            String vmknic1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vmknic1Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            vmknic1Ref.setName(vmknic1Name);
            interfacePairInfoDOBuilder.setVirtualInterface1(vmknic1Ref.toReferenceDO());
            interfacePairInfoDOBuilder.setVirtualInterface1Type(VirtualInterfaceType.VMKNIC);

            Reference vmknic2Ref = sessionUtils.createRef(customerId, vmknic2Details.vmknicGuid, ObjectType.VMKNIC);
            String vmknic2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vmknic2Ref.getModelKey(),
                    session.getSessionInitTime()).get();
            vmknic2Ref.setName(vmknic2Name);
            interfacePairInfoDOBuilder.setVirtualInterface2(vmknic2Ref.toReferenceDO());
            interfacePairInfoDOBuilder.setVirtualInterface2Type(VirtualInterfaceType.VMKNIC);

            //map host 1 and tn 1 for Vmknic 1
            if(vmknic1Details.serverObjectType.equals(ObjectType.NSXT_FABRIC_NODE)){
                //set fabric node 1, transport node 1, host 1
                NSXTFabricNode fabricNode1 = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                        session.getConfigStore(), vmknic1Details.serverGuid, "com.pelvanix.model.core.NSXTFabricNode.config", NSXTFabricNode.class,
                        session.getSessionInitTime()).orNull();
                // When the server type is NSXT_FABRIC_NODE, the fabric node is read by GUID from
                // the config store and must exist, and so must its transport node reference; the
                // server host is optional.
                if(null  == fabricNode1){
                    logger.warn("Fabric Node for vmknic1 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                // The transport node Reference comes from the fabric node itself, so only its name
                // is looked up.
                Reference tNode1Ref = fabricNode1.getTransportNode();
                if(null == tNode1Ref){
                    logger.warn("Transport Node for vmknic1 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                String tNode1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), tNode1Ref.getModelKey(),
                        session.getSessionInitTime()).get();
                tNode1Ref.setName(tNode1Name);
                interfacePairInfoDOBuilder.setTransportNode1(tNode1Ref.toReferenceDO());

                // A fabric node without a server still leads to a stored pair, just with host1
                // unset.
                if(null != fabricNode1.getServer()){
                    Reference host1Ref = fabricNode1.getServer();
                    String host1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), host1Ref.getModelKey(),
                            session.getSessionInitTime()).get();
                    host1Ref.setName(host1Name);
                    interfacePairInfoDOBuilder.setHost1(host1Ref.toReferenceDO());
                }

            }
            else{
                //set host 1,
                HostData host1Data = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                        session.getConfigStore(), vmknic1Details.serverGuid, HostData.ENTITY_TYPE, HostData.class,
                        session.getSessionInitTime()).orNull();

                // For any other server type the server GUID is read as a host, and a missing host
                // ends processing with false.
                if(null == host1Data){
                    logger.warn("Host for vmknic1 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                // The host reference is built from the loaded host's model key with the canonical
                // property and named from the loaded object, so no separate name lookup is needed.
                Reference host1Ref = Reference.createRef(host1Data.getModelKey(), vmknic1Details.serverGuid,
                        BaseCoreEntity.PropertyName._canonical.name());
                host1Ref.setName(host1Data.getName());
                interfacePairInfoDOBuilder.setHost1(host1Ref.toReferenceDO());

                //set tn 1
                Reference tNode1Ref = getTNRefFromHost(host1Data);
                // The transport node is found through the host's single fabric node; zero or
                // several nodes give null and the pair is not stored.
                if(null == tNode1Ref){
                    logger.warn("TN for vmknic1 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                interfacePairInfoDOBuilder.setTransportNode1(tNode1Ref.toReferenceDO());
            }

            //map host 2 and tn 2 for Vmknic 2
            if(vmknic2Details.serverObjectType.equals(ObjectType.NSXT_FABRIC_NODE)){
                //set fabric node 2, transport node 2, host 2
                NSXTFabricNode fabricNode2 = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                        session.getConfigStore(), vmknic2Details.serverGuid, "com.pelvanix.model.core.NSXTFabricNode.config", NSXTFabricNode.class,
                        session.getSessionInitTime()).orNull();
                // The second side mirrors the first but picks its route independently, so one pair
                // can mix a fabric-node side and a host side.
                if(null  == fabricNode2){
                    logger.warn("Fabric Node for vmknic2 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                Reference tNode2Ref = fabricNode2.getTransportNode();
                if(null == tNode2Ref){
                    logger.warn("Transport Node for vmknic2 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                String tNode2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), tNode2Ref.getModelKey(),
                        session.getSessionInitTime()).get();
                tNode2Ref.setName(tNode2Name);
                interfacePairInfoDOBuilder.setTransportNode2(tNode2Ref.toReferenceDO());

                // As on the first side, a missing server only leaves host2 unset.
                if(null != fabricNode2.getServer()){
                    Reference host2Ref = fabricNode2.getServer();
                    String host2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), host2Ref.getModelKey(),
                            session.getSessionInitTime()).get();
                    host2Ref.setName(host2Name);
                    interfacePairInfoDOBuilder.setHost2(host2Ref.toReferenceDO());
                }
            }
            else{
                //set host 2,
                HostData host2Data = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                        session.getConfigStore(), vmknic2Details.serverGuid, HostData.ENTITY_TYPE, HostData.class,
                        session.getSessionInitTime()).orNull();

                // A missing host for the second vmknic ends processing with false; by then
                // first-side fields exist only in the discarded builder.
                if(null == host2Data){
                    logger.warn("Host for vmknic2 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                Reference host2Ref = Reference.createRef(host2Data.getModelKey(), vmknic2Details.serverGuid,
                        BaseCoreEntity.PropertyName._canonical.name());
                host2Ref.setName(host2Data.getName());
                interfacePairInfoDOBuilder.setHost2(host2Ref.toReferenceDO());

                //set tn 2
                Reference tNode2Ref = getTNRefFromHost(host2Data);
                // Same single-fabric-node rule as the first side.
                if(null == tNode2Ref){
                    logger.warn("TN for vmknic2 is null, vtepVtepInfoKey:{}, customerId:{}",
                            vtepVtepInfoKey, customerId);
                    return false;
                }
                interfacePairInfoDOBuilder.setTransportNode2(tNode2Ref.toReferenceDO());
            }

            // The pair GUID comes from the two vmknic GUIDs, while the display name below still
            // uses the raw VTEP IPs.
            String interfacePairInfoGuid = ProgramFunctions.getInterfacePairInfoGuid(vmknic1Details.vmknicGuid,
                    vmknic2Details.vmknicGuid);
            Reference interfacePairInfoRef = sessionUtils.createRef(customerId, interfacePairInfoGuid,
                    ObjectType.INTERFACE_PAIR_INFO);
            interfacePairInfoDOBuilder.setModelKey(interfacePairInfoRef.getModelKey().getKey());
            interfacePairInfoDOBuilder.setName(ProgramFunctions.getInterfacePairInfoName(interfacePairInfo.getInterface1Id(),
                    interfacePairInfo.getInterface2Id()));

            // Same store-then-associate step as the VIF path: association messages follow only a
            // new write.
            boolean isStored = storeHelper.storeInterfacePairInfo(session.getConfigStore(), interfacePairInfoRef.getModelKey(),
                    interfacePairInfoDOBuilder.build(), session.getSessionInitTime());
            if (isStored) {
                logger.info("NSXTVtepVtepEntity Stored, vtepVtepInfoKey:{}, mk:{}",
                        vtepVtepInfoKey, interfacePairInfoRef.getModelKey());
                // generate SDM to update association entity - vtep 1
                SelfDescribingMessageDO vtep1UpdateIdAssocEntitySdm =
                        latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId,
                                "netopaInterfaceIdAssociationEntity",
                                vmknic1Details.vmknicGuid,
                                interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                // Null messages are skipped; the second vtep's message is still tried.
                if (null != vtep1UpdateIdAssocEntitySdm) {
                    sdms.add(vtep1UpdateIdAssocEntitySdm);
                }

                // generate SDM to update association entity - vtep 2
                SelfDescribingMessageDO vtep2UpdateIdAssocEntitySdm =
                        latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId,
                                "netopaInterfaceIdAssociationEntity",
                                vmknic2Details.vmknicGuid,
                                interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if (null != vtep2UpdateIdAssocEntitySdm) {
                    sdms.add(vtep2UpdateIdAssocEntitySdm);
                }
            } else {
                logger.info("NSXTVtepVtepEntity already stored, vtepVtepInfoKey:{}, mk:{}",
                        vtepVtepInfoKey, interfacePairInfoRef.getModelKey());
            }
            // True both for a new write and for an already stored pair.
            return true;
        } catch (Exception e) {
            logger.error("NSXTVtepVtepEntity creation failed due to unknown exception, customerId:{}," +
                            "vtepVtepInfoKey:{}, error:{}", customerId, vtepVtepInfoKey, e);
            // Logged with customer and key context, then rethrown as an unchecked exception.
            Throwables.propagate(e);
            return false;
        }
    }

    /**
     * Finds a host's transport node through its fabric node: the host's nodes set must hold
     * exactly one Reference, whose fabric node is read through the session and whose transport
     * node Reference is then named. It returns null with a warning for an empty or multi-node set,
     * a missing fabric node or a missing transport node. Failed or interrupted reads propagate as
     * checked exceptions to the caller's catch.
     */
    private Reference getTNRefFromHost(HostData hostData) throws ExecutionException, InterruptedException {
        Set<Reference> nodes = hostData.getNodes();
        Reference tNode1Ref = null;
        // A host with two nodes is treated like one with none: no transport node is chosen and
        // null is returned.
        if(NullOrEmpty.isFalse(nodes) && nodes.size() == 1) {
            // Reads go straight through the session by model key and property name, without the
            // customer id or session init time that the ConfigStoreUtils calls take.
            NSXTFabricNode fabricNode = session.<NSXTFabricNode>get(nodes.iterator().next().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if(null == fabricNode){
                logger.warn("Fabric Node for host {} is null", hostData.getModelKey());
                return null;
            }
            tNode1Ref = fabricNode.getTransportNode();
            if(null == tNode1Ref){
                logger.warn("Fabric Node for host {} is null", hostData.getModelKey());
                return null;
            }
            // The transport node's name is read as its _name property and set on the fabric node's
            // own Reference object before it is returned.
            String tNode1Name = session.retrieve(tNode1Ref.getModelKey(),
                    BaseCoreEntity.PropertyName._name.name()).get();
            tNode1Ref.setName(tNode1Name);

            return tNode1Ref;
        }
        logger.warn("Fabric node not found for host {}", hostData.getModelKey());
        return null;
    }

    /**
     * Pairs a virtual interface with a physical switch port. It resolves the pnic GUID and the
     * interface details, builds an InterfacePnicPairInfoDO with interface, pnic, host, VM and
     * CIF-only node and service references, and stores it. After a new write it queues association
     * messages for the interface GUID and the pnic GUID; a failed lookup returns false.
     */
    public boolean processInterfacePnicPairConfig(InterfacePnicPairInfo interfacePnicPairInfo, List<SelfDescribingMessageDO> sdms) {
        // Log-only key, e.g. interface "v1" of type VIF with pnic "p1" gives "v1_VIF_p1_".
        String interfacePnicPairInfoKey = interfacePnicPairInfo.getInterfaceId().concat("_")
                .concat(interfacePnicPairInfo.getInterfaceType().toString())
                .concat("_").concat(interfacePnicPairInfo.getPnicId()).concat("_");
        try {
            InterfacePnicPairInfoDO.Builder interfacePnicPairInfoBuilder = InterfacePnicPairInfoDO.newBuilder();

            // The pnic is looked up as a SWITCH_PORT by reported id, reporter IP and version, and
            // is resolved first, so a missing pnic skips the interface lookup.
            String pnicGuid = netopaGuidFinder.getGuid(customerId, ObjectType.SWITCH_PORT,
                    interfacePnicPairInfo.getPnicId(), String.valueOf(interfacePnicPairInfo.getReporterIp()),
                    interfacePnicPairInfo.getVersion()).orNull();
            // Rejects an empty GUID as well as a null one.
            if (NullOrEmpty.isTrue(pnicGuid)) {
                logger.warn("pnicGuid is null, interfacePnicPairInfoKey:{}, customerId:{}",
                        interfacePnicPairInfoKey, customerId);
                return false;
            }

            ObjectType ifOT = NetopaLatencyUtils.getOTForInterfaceType(interfacePnicPairInfo.getInterfaceType());
            NetopaGuidFinder.InterfaceDetails interfaceDetails = netopaGuidFinder.getInterfaceDetails(customerId, ifOT,
                    interfacePnicPairInfo.getInterfaceId(), String.valueOf(interfacePnicPairInfo.getReporterIp()),
                    interfacePnicPairInfo.getVersion()).orNull();
            if (null == interfaceDetails) {
                logger.warn("interfaceDetails not found, interfacePnicPairInfoKey:{}, customerId:{}",
                        interfacePnicPairInfoKey, customerId);
                return false;
            }
            // Same type-specific validation as the interface-pair path; invalid details stop
            // processing before any reference is built.
            if(!interfaceDetails.isInterfaceDetailsVaild(ifOT)){
                logger.warn("interfaceDetails are not valid {}, interfacePnicPairInfoKey:{}, customerId:{}",
                        interfaceDetails.toString(), interfacePnicPairInfoKey, customerId);
                return false;
            }

            //Set interface Ref
            Reference vnicRef = sessionUtils.createRef(customerId, interfaceDetails.interfaceGuid, ifOT);
            String vnicName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vnicRef.getModelKey(),
                    session.getSessionInitTime()).get();
            vnicRef.setName(vnicName);
            interfacePnicPairInfoBuilder.setVirtualInterface(vnicRef.toReferenceDO());

            interfacePnicPairInfoBuilder.setVirtualInterfaceType(
                    VirtualInterfaceType.valueOf(interfacePnicPairInfo.getInterfaceType().name()));

            //set pnic Ref
            Reference pnicRef = sessionUtils.createRef(customerId, pnicGuid, ObjectType.SWITCH_PORT);
            // The pnic Reference uses SWITCH_PORT, the same type used for its GUID lookup.
            String pnicName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), pnicRef.getModelKey(),
                    session.getSessionInitTime()).get();
            pnicRef.setName(pnicName);
            interfacePnicPairInfoBuilder.setPnic(pnicRef.toReferenceDO());

            //set host Ref
            Reference hostRef = sessionUtils.createRef(customerId, interfaceDetails.hostGuid, ObjectType.HOST);
            String hostName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), hostRef.getModelKey(),
                    session.getSessionInitTime()).get();
            hostRef.setName(hostName);
            interfacePnicPairInfoBuilder.setHost(hostRef.toReferenceDO());

            //set vm Ref
            Reference vmRef = sessionUtils.createRef(customerId, interfaceDetails.vmGuid, ObjectType.VM);
            String vmName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vmRef.getModelKey(),
                    session.getSessionInitTime()).get();
            vmRef.setName(vmName);
            interfacePnicPairInfoBuilder.setVm(vmRef.toReferenceDO());

            // Node and service references apply only to CIF interfaces; a VIF leaves them unset.
            if (ifOT == ObjectType.CIF) {
                //set node Ref
                Reference nodeRef = sessionUtils.createRef(customerId, interfaceDetails.nodeGuid, ObjectType.KUBERNETES_NODE);
                String nodeName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), nodeRef.getModelKey(),
                        session.getSessionInitTime()).get();
                nodeRef.setName(nodeName);
                interfacePnicPairInfoBuilder.setNode(nodeRef.toReferenceDO());

                //set service refs
                for (String serviceGuid : interfaceDetails.serviceGuids) {
                    Reference serviceRef = sessionUtils.createRef(customerId, serviceGuid, ObjectType.KUBERNETES_SERVICE);
                    String serviceName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(),
                            serviceRef.getModelKey(), session.getSessionInitTime()).get();
                    serviceRef.setName(serviceName);
                    interfacePnicPairInfoBuilder.addService(serviceRef.toReferenceDO());
                }
            }

            // The interface-pair GUID helper is applied to the interface GUID and the pnic GUID,
            // but the Reference is typed INTERFACE_PNIC_PAIR_INFO, so the key falls under the
            // pnic-pair type.
            String interfacePnicPairInfoGuid = ProgramFunctions.getInterfacePairInfoGuid(interfaceDetails.interfaceGuid,
                    pnicGuid);
            Reference interfacePnicPairInfoRef = sessionUtils.createRef(customerId, interfacePnicPairInfoGuid,
                    ObjectType.INTERFACE_PNIC_PAIR_INFO);
            interfacePnicPairInfoBuilder.setModelKey(interfacePnicPairInfoRef.getModelKey().getKey());
            // The name combines the reporter IP, converted from its integer form back to dotted
            // text, with the raw interface id and pnic id.
            interfacePnicPairInfoBuilder.setName(ProgramFunctions.getInterfacePnicInfoName(IpAddressUtils.intToIp(interfacePnicPairInfo.getReporterIp()),
                    interfacePnicPairInfo.getInterfaceId(), interfacePnicPairInfo.getPnicId()));

            // Uses the pnic-pair store call; a false result is logged as already stored and
            // produces no messages.
            boolean isStored = storeHelper.storeInterfacePnicPairInfo(session.getConfigStore(),
                    interfacePnicPairInfoRef.getModelKey(), interfacePnicPairInfoBuilder.build(),
                    session.getSessionInitTime());

            if (isStored) {
                logger.info("NSXTVnicPnicEntity Stored, interfacePnicPairInfoKey:{}, mk:{}",
                        interfacePnicPairInfoKey, interfacePnicPairInfoRef.getModelKey());
                // generate SDM to update association entity - interface
                SelfDescribingMessageDO interface1UpdateIdAssocEntitySdm =
                        latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId,
                                "netopaInterfaceIdAssociationEntity",
                                interfaceDetails.interfaceGuid,
                                interfacePnicPairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                // Null messages are skipped; the pnic message below is still tried.
                if (null != interface1UpdateIdAssocEntitySdm) {
                    sdms.add(interface1UpdateIdAssocEntitySdm);
                }

                // generate SDM to update association entity - pnic
                SelfDescribingMessageDO interface2UpdateIdAssocEntitySdm =
                        latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId,
                                "netopaInterfaceIdAssociationEntity",
                                pnicGuid,
                                interfacePnicPairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                // The second message links the pnic GUID to the same pair key, so both ends point
                // to one stored pair.
                if (null != interface2UpdateIdAssocEntitySdm) {
                    sdms.add(interface2UpdateIdAssocEntitySdm);
                }
            } else {
                logger.info("NSXTVnicPnicEntity already stored, interfacePnicPairInfoKey:{}, mk:{}",
                        interfacePnicPairInfoKey, interfacePnicPairInfoRef.getModelKey());
            }
            // True both for a new write and for an already stored pair.
            return true;
        } catch (Exception e) {
            logger.error("NSXTVnicPnicEntity Creation Failed, vnicPnicInfoKey:{}, error:{}", interfacePnicPairInfoKey, e);
            // Logged with key context, then rethrown as an unchecked exception.
            Throwables.propagate(e);
            return false;
        }
    }
}

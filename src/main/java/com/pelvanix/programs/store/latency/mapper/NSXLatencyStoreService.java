/*
 * Turns latency interface-pair reports into pair-info entities in the config store. Pair reports
 * are routed by their first interface type to a vnic-vnic or vtep-vtep handler, and vnic-pnic
 * reports have their own entry. Each handler resolves every participant to a guid through the guid
 * finder, builds references named from the config store, and writes one pair-info object keyed by
 * a guid derived from the two interface guids. When the store helper reports a new write,
 * association-update messages for both interfaces are appended to the caller's list. Every lookup,
 * reference and write is scoped by the customer id and timed with the session init time.
 */
package com.pelvanix.programs.store.latency.mapper;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.latency.InterfacePairInfo;
import com.pelvanix.latency.InterfacePnicPairInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.InterfacePairInfoDO;
import com.pelvanix.model.denormalized.InterfacePnicPairInfoDO;
import com.pelvanix.model.denormalized.VirtualInterfaceType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.latency.NetopaLatencyUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.NetopaGuidFinder;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final and set once in the constructor. Besides the return value, a handler's only
 * effects are the config store write and the messages it appends to the caller's sdms list.
 */
public class NSXLatencyStoreService {

    /**
     * Built from the same session as the field below, and used only to create References for the
     * customer's guids.
     */
    private final SessionUtils sessionUtils;
    private final DebugContext debugContext;
    /**
     * Supplies the config store and the session init time, which is passed as the time argument to
     * every name read and every store call.
     */
    private final ISession session;
    /**
     * Scopes every guid lookup, every createRef call and every association message built by this
     * service.
     */
    private final int customerId;
    /**
     * Resolves report identifiers to guids; for vmknics it also returns the guid of the owning
     * server.
     */
    private final NetopaGuidFinder netopaGuidFinder;
    public final Logger logger = LoggerFactory.getLogger(NSXLatencyStoreService.class);
    private final NetopaLatencyUtils latencyUtils;
    private final LatencyStoreHelper storeHelper;

    /**
     * The session is held directly and also wrapped in a new SessionUtils, so both reach the same
     * config store.
     */
    public NSXLatencyStoreService(int customerId, ISession session, NetopaGuidFinder netopaGuidFinder) {
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.netopaGuidFinder = netopaGuidFinder;
        debugContext = DebugContext.create(this.getClass().getName());
        latencyUtils = new NetopaLatencyUtils();
        storeHelper = new LatencyStoreHelper();
    }

    /**
     * Returns false for unsupported interface types, without touching sdms. Otherwise it returns
     * whatever the chosen handler returns.
     */
    public boolean processInterfacePairConfig(InterfacePairInfo interfacePairInfo, List<SelfDescribingMessageDO> sdms) {

        // Only the first interface's type is checked; the second interface is assumed to be of the
        // same kind.
        switch (interfacePairInfo.getInterface1Type()) {
            case VNIC:
                return processVnicVnicConfig(interfacePairInfo, sdms);
            case VMKNIC:
                return processVtepVtepConfig(interfacePairInfo, sdms);
            // Any other type is logged at info level and falls through to return false.
            default:
                logger.info("interfaceType not supported, interfaceType:{}", interfacePairInfo.getInterface1Type());
                break;
        }

        return false;
    }

    /**
     * Vnic-pnic pairs have a single handler, so this entry only forwards to it.
     */
    public boolean processInterfacePnicPairConfig(InterfacePnicPairInfo interfacePnicPairInfo, List<SelfDescribingMessageDO> sdms) {
        return processVnicPnicConfig(interfacePnicPairInfo, sdms);
    }

    /**
     * Looks up four guids in order: vnic, switch port, host, then VM. The first one that is
     * missing causes an early false, before any reference is built or sdms is changed. If all are
     * found, it builds and stores an InterfacePnicPairInfoDO.
     */
    public boolean processVnicPnicConfig(InterfacePnicPairInfo interfacePnicPairInfo, List<SelfDescribingMessageDO> sdms) {
        int version = interfacePnicPairInfo.getVersion();
        String vnicId = interfacePnicPairInfo.getInterfaceId();
        String pnicId = interfacePnicPairInfo.getPnicId();
        // String.valueOf on the int reporter IP gives decimal digits; for example 167772161
        // becomes "167772161". This decimal form, not a dotted address, is the host argument for
        // every lookup below.
        String hostIp = String.valueOf(interfacePnicPairInfo.getReporterIp());

        // Appears only in log messages, so changing its format does not affect what is stored.
        String vnicPnicInfoKey = IpAddressUtils.intToIp(interfacePnicPairInfo.getReporterIp()).concat("_").concat(vnicId).concat("_").concat(pnicId);

        try {
            String vnicGuid = netopaGuidFinder.getGuid(customerId, ObjectType.VNIC, vnicId, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(vnicGuid)) {
                logger.warn("vnicGuid is null, vnicPnicInfoKey:{}, customerId:{}", vnicPnicInfoKey, customerId);
                return false;
            }

            String pnicGuid = netopaGuidFinder.getGuid(customerId, ObjectType.SWITCH_PORT, pnicId, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(pnicGuid)) {
                logger.warn("pnicGuid is null, vnicPnicInfoKey:{}, customerId:{}", vnicPnicInfoKey, customerId);
                return false;
            }

            // The host is looked up with the decimal reporter IP as both the identifier and the
            // host argument.
            String hostGuid = netopaGuidFinder.getGuid(customerId, ObjectType.HOST, hostIp, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(hostGuid)) {
                logger.warn("hostGuid is null, vnicPnicInfoKey:{}, customerId:{}", vnicPnicInfoKey, customerId);
                return false;
            }

            // The VM is found through the vnic's identifier with type VM, not through a separate
            // VM id from the report.
            String vmGuid = netopaGuidFinder.getGuid(customerId, ObjectType.VM, vnicId, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(vmGuid)) {
                logger.warn("vmGuid is null, vnicPnicInfoKey:{}, customerId:{}", vnicPnicInfoKey, customerId);
                return false;
            }

            // Builder fields are filled one reference at a time; each reference gets its name from
            // the config store before it is converted.
            InterfacePnicPairInfoDO.Builder interfacePnicPairInfoBuilder = InterfacePnicPairInfoDO.newBuilder();

            // Setting Pnic Ref
            Reference pnicRef = sessionUtils.createRef(customerId, pnicGuid, ObjectType.SWITCH_PORT);
            // Calling get on the async name lookup blocks until it finishes. A failed or
            // interrupted lookup throws, which the catch below handles, and then nothing is stored
            // for this pair.
            String pnicName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), pnicRef.getModelKey(), session.getSessionInitTime()).get();
            pnicRef.setName(pnicName);
            interfacePnicPairInfoBuilder.setPnic(pnicRef.toReferenceDO());

            // Setting Vnic Ref
            Reference vnicRef = sessionUtils.createRef(customerId, vnicGuid, ObjectType.VNIC);
            String vnicName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vnicRef.getModelKey(), session.getSessionInitTime()).get();
            vnicRef.setName(vnicName);
            interfacePnicPairInfoBuilder.setVirtualInterface(vnicRef.toReferenceDO());
            // The virtual interface type is fixed to VNIC because this path only handles vnic-pnic
            // reports.
            interfacePnicPairInfoBuilder.setVirtualInterfaceType(VirtualInterfaceType.VNIC);

            // Setting host Ref
            Reference hostRef = sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST);
            String hostName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), hostRef.getModelKey(), session.getSessionInitTime()).get();
            hostRef.setName(hostName);
            interfacePnicPairInfoBuilder.setHost(hostRef.toReferenceDO());

            // Setting vm Ref
            Reference vmRef = sessionUtils.createRef(customerId, vmGuid, ObjectType.VM);
            String vmName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vmRef.getModelKey(), session.getSessionInitTime()).get();
            vmRef.setName(vmName);
            interfacePnicPairInfoBuilder.setVm(vmRef.toReferenceDO());

            // Uses the same guid function as the interface-pair handlers. The
            // INTERFACE_PNIC_PAIR_INFO object type on the next line is what keeps its model key
            // separate.
            String interfacePnicPairInfoGuid = ProgramFunctions.getInterfacePairInfoGuid(vnicGuid, pnicGuid);
            Reference interfacePnicPairInfoRef = sessionUtils.createRef(customerId, interfacePnicPairInfoGuid, ObjectType.INTERFACE_PNIC_PAIR_INFO);

            interfacePnicPairInfoBuilder.setModelKey(interfacePnicPairInfoRef.getModelKey().getKey());
            // Integer.parseInt turns the decimal string back into the original int, so the name is
            // built from the same value as the log key.
            interfacePnicPairInfoBuilder.setName(ProgramFunctions.getInterfacePnicInfoName(IpAddressUtils.intToIp(Integer.parseInt(hostIp)), vnicId, pnicId));

            // A false result is treated as "already stored" rather than as an error, as the else
            // branch shows.
            boolean isStored = storeHelper.storeInterfacePnicPairInfo(session.getConfigStore(), interfacePnicPairInfoRef.getModelKey(), interfacePnicPairInfoBuilder.build(), session.getSessionInitTime());
            if(isStored) {
                logger.info("NSXVnicPnicEntity Stored, vnicPnicInfoKey:{}, mk:{}", vnicPnicInfoKey, interfacePnicPairInfoRef.getModelKey());
                // One association message for each endpoint, vnic first and then pnic. Both point
                // the endpoint's guid at the new pair's model key.
                SelfDescribingMessageDO vnicUpdateIdAssocEntitySdm = latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId, "netopaInterfaceIdAssociationEntity", vnicGuid, interfacePnicPairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                // A null message is skipped, so each successful store adds zero, one or two
                // entries to sdms.
                if(null != vnicUpdateIdAssocEntitySdm) {
                    sdms.add(vnicUpdateIdAssocEntitySdm);
                }
                SelfDescribingMessageDO pnicUpdateIdAssocEntitySdm = latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId, "netopaInterfaceIdAssociationEntity", pnicGuid, interfacePnicPairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if(null != pnicUpdateIdAssocEntitySdm) {
                    sdms.add(pnicUpdateIdAssocEntitySdm);
                }
            } else {
                // No association messages are produced here, so sdms stays unchanged for a pair
                // that was already stored.
                logger.info("NSXVnicPnicEntity already stored, vnicPnicInfoKey:{}, mk:{}", vnicPnicInfoKey, interfacePnicPairInfoRef.getModelKey());
            }

            // True covers both a new store and an existing entry. False means only that a guid was
            // missing.
            return true;

        } catch (Exception e) {

            // Passing the exception as the last argument lets the logger record its stack trace.
            logger.error("NSXVnicPnicEntity creation failed due to unknown exception, customerId:{},vnicPnicInfoKey:{}, error:{}", customerId, vnicPnicInfoKey, e);
            // Guava's Throwables.propagate always throws: it rethrows unchecked exceptions as they
            // are and wraps checked ones in a RuntimeException. A failure therefore reaches the
            // caller as an exception, not as false.
            Throwables.propagate(e);
        }

        return false;
    }

    /**
     * Resolves both VTEP addresses to vmknic details, which carry the vmknic guid and its server
     * guid. It then builds and stores an InterfacePairInfoDO with both vmknics and both hosts.
     */
    public boolean processVtepVtepConfig(InterfacePairInfo interfacePairInfo, List<SelfDescribingMessageDO> sdms) {
        int version = interfacePairInfo.getVersion();
        String vtep1Ip = interfacePairInfo.getInterface1Id();
        String vtep2Ip = interfacePairInfo.getInterface2Id();

        String vtepVtepInfoKey = vtep1Ip.concat("_").concat(vtep2Ip);

        try {
            // The VTEP address is converted with ipToInt and then to a decimal string, the same
            // identifier form used as the host argument in the vnic handlers. The host argument is
            // null, so the lookup depends only on the address.
            NetopaGuidFinder.VmknicDetails vmknic1Details = netopaGuidFinder.getVmknicDetails(customerId, ObjectType.VMKNIC, String.valueOf(IpAddressUtils.ipToInt(vtep1Ip)), null, version).orNull();
            // Missing details for either VTEP return false before the builder is created, leaving
            // sdms unchanged.
            if(null == vmknic1Details) {
                logger.warn("vmknic1Details were found to be null, vtepVtepInfoKey:{}, customerId:{}", vtepVtepInfoKey, customerId);
                return false;
            }

            NetopaGuidFinder.VmknicDetails vmknic2Details = netopaGuidFinder.getVmknicDetails(customerId, ObjectType.VMKNIC, String.valueOf(IpAddressUtils.ipToInt(vtep2Ip)), null, version).orNull();
            if(null == vmknic2Details) {
                logger.warn("vmknic2Details were found to be null, vtepVtepInfoKey:{}, customerId:{}", vtepVtepInfoKey, customerId);
                return false;
            }

            InterfacePairInfoDO.Builder interfacePairInfoDOBuilder = InterfacePairInfoDO.newBuilder();

            // Setting vmknic1 Ref
            Reference vmknic1Ref = sessionUtils.createRef(customerId, vmknic1Details.vmknicGuid, ObjectType.VMKNIC);
            String vmknic1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vmknic1Ref.getModelKey(), session.getSessionInitTime()).get();
            vmknic1Ref.setName(vmknic1Name);
            interfacePairInfoDOBuilder.setVirtualInterface1(vmknic1Ref.toReferenceDO());
            // The type fields are set next to their references so each interface slot pairs a
            // reference with its kind.
            interfacePairInfoDOBuilder.setVirtualInterface1Type(VirtualInterfaceType.VMKNIC);

            //Setting vmknic2 Ref
            Reference vmknic2Ref = sessionUtils.createRef(customerId, vmknic2Details.vmknicGuid, ObjectType.VMKNIC);
            String vmknic2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vmknic2Ref.getModelKey(), session.getSessionInitTime()).get();
            vmknic2Ref.setName(vmknic2Name);
            interfacePairInfoDOBuilder.setVirtualInterface2(vmknic2Ref.toReferenceDO());
            interfacePairInfoDOBuilder.setVirtualInterface2Type(VirtualInterfaceType.VMKNIC);

            //Setting host1 Ref
            Reference host1Ref = sessionUtils.createRef(customerId, vmknic1Details.serverGuid, ObjectType.HOST);
            String host1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), host1Ref.getModelKey(), session.getSessionInitTime()).get();
            host1Ref.setName(host1Name);
            interfacePairInfoDOBuilder.setHost1(host1Ref.toReferenceDO());

            //Setting host2 Ref
            Reference host2Ref = sessionUtils.createRef(customerId, vmknic2Details.serverGuid, ObjectType.HOST);
            String host2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), host2Ref.getModelKey(), session.getSessionInitTime()).get();
            host2Ref.setName(host2Name);
            interfacePairInfoDOBuilder.setHost2(host2Ref.toReferenceDO());

            // The pair guid is derived from the two vmknic guids in report order.
            String interfacePairInfoGuid = ProgramFunctions.getInterfacePairInfoGuid(vmknic1Details.vmknicGuid, vmknic2Details.vmknicGuid);
            Reference interfacePairInfoRef = sessionUtils.createRef(customerId, interfacePairInfoGuid, ObjectType.INTERFACE_PAIR_INFO);

            interfacePairInfoDOBuilder.setModelKey(interfacePairInfoRef.getModelKey().getKey());
            // The entity name comes from the raw interface ids, not from the resolved names.
            interfacePairInfoDOBuilder.setName(ProgramFunctions.getInterfacePairInfoName(interfacePairInfo.getInterface1Id(), interfacePairInfo.getInterface2Id()));

            // Same contract as the vnic-pnic store: false is logged as already stored and is not
            // an error.
            boolean isStored = storeHelper.storeInterfacePairInfo(session.getConfigStore(), interfacePairInfoRef.getModelKey(), interfacePairInfoDOBuilder.build(), session.getSessionInitTime());
            if(isStored) {
                logger.info("NSXVtepVtepEntity Stored, vtepVtepInfoKey:{}, mk:{}", vtepVtepInfoKey, interfacePairInfoRef.getModelKey());
                // Association messages are built for vmknic1 and then vmknic2, each pointing at
                // this pair's model key.
                SelfDescribingMessageDO vtep1UpdateIdAssocEntitySdm = latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId, "netopaInterfaceIdAssociationEntity", vmknic1Details.vmknicGuid, interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if(null != vtep1UpdateIdAssocEntitySdm) {
                    sdms.add(vtep1UpdateIdAssocEntitySdm);
                }
                SelfDescribingMessageDO vtep2UpdateIdAssocEntitySdm = latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId, "netopaInterfaceIdAssociationEntity", vmknic2Details.vmknicGuid, interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if(null != vtep2UpdateIdAssocEntitySdm) {
                    sdms.add(vtep2UpdateIdAssocEntitySdm);
                }
            } else {
                logger.info("NSXVtepVtepEntity already stored, vtepVtepInfoKey:{}, mk:{}", vtepVtepInfoKey, interfacePairInfoRef.getModelKey());
            }

            // Returns true whether or not a new entry was written; a missing vmknic is the only
            // false result.
            return true;

        } catch (Exception e) {
            logger.error("NSXVtepVtepEntity creation failed due to unknown exception, customerId:{},vtepVtepInfoKey:{}, error:{}", customerId, vtepVtepInfoKey, e);
            // Always throws, as in the vnic-pnic handler.
            Throwables.propagate(e);
        }

        return false;
    }

    /**
     * Both vnics, the host and both VMs are resolved under the single reporting host. The five
     * lookups run in order and the first missing guid returns false.
     */
    public boolean processVnicVnicConfig(InterfacePairInfo interfacePairInfo, List<SelfDescribingMessageDO> sdms) {
        int version = interfacePairInfo.getVersion();
        String vnic1 = interfacePairInfo.getInterface1Id();
        String vnic2 = interfacePairInfo.getInterface2Id();
        // Decimal string of the int reporter IP, used both as the lookup host argument and,
        // unchanged, in the entity name below.
        String hostIp = String.valueOf(interfacePairInfo.getReporterIp());

        String vnicVnicInfoKey = IpAddressUtils.intToIp(interfacePairInfo.getReporterIp()).concat("_").concat(vnic1).concat("_").concat(vnic2);

        try {
            String vnic1Guid = netopaGuidFinder.getGuid(customerId, ObjectType.VNIC, vnic1, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(vnic1Guid)) {
                logger.warn("vnic1Guid is null, vnicVnicInfoKey:{}, customerId:{}", vnicVnicInfoKey, customerId);
                return false;
            }

            // The second vnic is looked up with the same host argument as the first, so both vnics
            // are expected on the reporting host.
            String vnic2Guid = netopaGuidFinder.getGuid(customerId, ObjectType.VNIC, vnic2, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(vnic2Guid)) {
                logger.warn("vnic2Guid is null, vnicVnicInfoKey:{}, customerId:{}", vnicVnicInfoKey, customerId);
                return false;
            }

            String hostGuid = netopaGuidFinder.getGuid(customerId, ObjectType.HOST, hostIp, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(hostGuid)) {
                logger.warn("hostGuid is null, vnicVnicInfoKey:{}, customerId:{}", vnicVnicInfoKey, customerId);
                return false;
            }

            // Each VM is found through its own vnic's identifier, in the same way as the vnic-pnic
            // handler.
            String vm1Guid = netopaGuidFinder.getGuid(customerId, ObjectType.VM, vnic1, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(vm1Guid)) {
                logger.warn("vm1Guid is null, vnicVnicInfoKey:{}, customerId:{}", vnicVnicInfoKey, customerId);
                return false;
            }

            String vm2Guid = netopaGuidFinder.getGuid(customerId, ObjectType.VM, vnic2, hostIp, version).orNull();
            if(NullOrEmpty.isTrue(vm2Guid)) {
                logger.warn("vm2Guid is null, vnicVnicInfoKey:{}, customerId:{}", vnicVnicInfoKey, customerId);
                return false;
            }

            InterfacePairInfoDO.Builder interfacePairInfoBuilder = InterfacePairInfoDO.newBuilder();

            // Setting vnic1 Ref
            Reference vnic1Ref = sessionUtils.createRef(customerId, vnic1Guid, ObjectType.VNIC);
            String vnic1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vnic1Ref.getModelKey(), session.getSessionInitTime()).get();
            vnic1Ref.setName(vnic1Name);
            interfacePairInfoBuilder.setVirtualInterface1(vnic1Ref.toReferenceDO());
            interfacePairInfoBuilder.setVirtualInterface1Type(VirtualInterfaceType.VNIC);

            //Setting vnic2 Ref
            Reference vnic2Ref = sessionUtils.createRef(customerId, vnic2Guid, ObjectType.VNIC);
            String vnic2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vnic2Ref.getModelKey(), session.getSessionInitTime()).get();
            vnic2Ref.setName(vnic2Name);
            interfacePairInfoBuilder.setVirtualInterface2(vnic2Ref.toReferenceDO());
            interfacePairInfoBuilder.setVirtualInterface2Type(VirtualInterfaceType.VNIC);

            //Setting host Ref
            Reference hostRef = sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST);
            String hostName = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), hostRef.getModelKey(), session.getSessionInitTime()).get();
            hostRef.setName(hostName);
            // Only one host guid is resolved, so the same host reference fills both host slots.
            interfacePairInfoBuilder.setHost1(hostRef.toReferenceDO());
            interfacePairInfoBuilder.setHost2(hostRef.toReferenceDO());

            //Setting vm1Ref
            Reference vm1Ref = sessionUtils.createRef(customerId, vm1Guid, ObjectType.VM);
            String vm1Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vm1Ref.getModelKey(), session.getSessionInitTime()).get();
            vm1Ref.setName(vm1Name);
            interfacePairInfoBuilder.setVm1(vm1Ref.toReferenceDO());

            //Setting vm2Ref
            Reference vm2Ref = sessionUtils.createRef(customerId, vm2Guid, ObjectType.VM);
            String vm2Name = ConfigStoreUtils.retrieveNameAsync(session.getConfigStore(), vm2Ref.getModelKey(), session.getSessionInitTime()).get();
            vm2Ref.setName(vm2Name);
            interfacePairInfoBuilder.setVm2(vm2Ref.toReferenceDO());

            // The pair guid is derived from the two vnic guids in report order, and the object
            // type INTERFACE_PAIR_INFO is shared with the vtep-vtep path.
            String interfacePairInfoGuid = ProgramFunctions.getInterfacePairInfoGuid(vnic1Guid, vnic2Guid);
            Reference interfacePairInfoRef = sessionUtils.createRef(customerId, interfacePairInfoGuid, ObjectType.INTERFACE_PAIR_INFO);

            interfacePairInfoBuilder.setModelKey(interfacePairInfoRef.getModelKey().getKey());
            // Unlike the vnic-pnic name, this passes the decimal host string as it is, without
            // converting it back with intToIp.
            interfacePairInfoBuilder.setName(ProgramFunctions.getNetopaVnicVnicEntityName(hostIp, vnic1, vnic2));

            // Stored with the same helper as vtep pairs; a false result means the entry already
            // exists.
            boolean isStored = storeHelper.storeInterfacePairInfo(session.getConfigStore(), interfacePairInfoRef.getModelKey(), interfacePairInfoBuilder.build(), session.getSessionInitTime());
            if(isStored) {
                logger.info("NSXVnicVnicEntity stored, vnicVnicInfoKey:{}, mk:{}", vnicVnicInfoKey, interfacePairInfoRef.getModelKey());
                // Appends up to two association messages, first vnic1 and then vnic2, each linking
                // the vnic guid to the pair's model key.
                SelfDescribingMessageDO vnic1UpdateIdAssocEntitySdm = latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId, "netopaInterfaceIdAssociationEntity", vnic1Guid, interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if(null != vnic1UpdateIdAssocEntitySdm) {
                    sdms.add(vnic1UpdateIdAssocEntitySdm);
                }
                SelfDescribingMessageDO vnic2UpdateIdAssocEntitySdm = latencyUtils.generateSDMToUpdateIdAssociationEntity(customerId, "netopaInterfaceIdAssociationEntity", vnic2Guid, interfacePairInfoRef.getModelKey().getKey(), session.getSessionInitTime());
                if(null != vnic2UpdateIdAssocEntitySdm) {
                    sdms.add(vnic2UpdateIdAssocEntitySdm);
                }
            } else {
                logger.info("NSXVnicVnicEntity already stored, vnicVnicInfoKey:{}, mk:{}", vnicVnicInfoKey, interfacePairInfoRef.getModelKey());
            }

            // True means the pair was either stored now or found already stored.
            return true;

        } catch (Exception e) {

            logger.error("NSXVnicVnicEntity creation failed due to unknown exception, customerId:{},vnicVnicInfoKey:{}, error:{}", customerId, vnicVnicInfoKey, e);
            // Always throws, so a lookup or store failure stops the caller instead of returning
            // false.
            Throwables.propagate(e);
        }

        return false;
    }
}

/*
 * Converts a vCenter distributed switch record into the canonical switch data object, and stores
 * related entities along the way. doMap copies name, uuid, vendor and version. It then resolves
 * portgroup references, host references, LAG bundled ports, vnic-to-pnic mappings, IPFIX settings
 * and Netopa collector settings, in that order. The n1k field is set in doMap before
 * mapDistributedVirtualPortgroups reads it, so that order matters. LAG ports no longer seen
 * produce delete messages appended to the caller's outSdms list, and any exception in doMap is
 * logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.DvsLacpGroupConfig;
import com.pelvanix.model.protobufs.IpFixConfig;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.NetopaDVSConfig;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ProductInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DVSwitchManagedEntity;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.model.vmware.vcenter.core.IpfixState;
import com.pelvanix.model.vmware.vcenter.core.NetopaOpaqueConfig;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.store.vmware.vcenter.functions.StoreVnicToPnicMappingFromDVS;
import com.pelvanix.storage.exceptions.StorageException;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.exception.SessionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mapper to convert vendor specific DistributedVirtualSwitch to
 * canonical DistributedVirtualSwitch
 */
public class DistributedVirtualSwitchMapper extends VcObjectMapper<DistributedVirtualSwitch> {
    /**
     * Set from the vendor record in doMap and read by mapDistributedVirtualPortgroups to choose
     * between rewriting stored portgroups and resolving them through the association service.
     */
    boolean n1k = false;
    private final IEntityAssociationService iIdEntityAssociateService;

    /**
     * Caller-owned list; storeLags appends one delete message for each LAG reference that was in
     * the switch's inventory but was not rebuilt in this run.
     */
    final List<SelfDescribingMessageDO> outSdms;

    public DistributedVirtualSwitchMapper(DistributedVirtualSwitch coreObj, ISession session,
                                          int customerId, boolean dumpMemory, ListeningExecutorService executor,
                                          IEntityAssociationService iIdEntityAssociateService,
                                          List<SelfDescribingMessageDO> outSms) {

        super(coreObj, session, customerId, dumpMemory, executor);
        this.iIdEntityAssociateService = iIdEntityAssociateService;
        this.outSdms = outSms;
    }

    @Override
    public void doMap() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(),
                coreObj.getEntityType());

        DVSwitch vendorObj = ((DVSwitchManagedEntity) coreObj.getVendorObject()).getDvs();
        DistributedVirtualSwitchData dataObj = (DistributedVirtualSwitchData) coreObj.getDataObject();
        try {
            /* the DVS name is assetidentifier per the model. */
            dataObj.setAssetIdentifier(vendorObj.getName());
            dataObj.setName(vendorObj.getName());
            dataObj.setUuid(vendorObj.getUuid());

            Reference dvsRef = sessionUtils.createRef(customerId, dataObj.getObjectGuid(),
                    ObjectType.DVS);
            // Registers the switch reference under its manager host name and vendor uuid, so later
            // lookups through the association service can find this switch.
            iIdEntityAssociateService.add(customerId, dvsRef.getModelKey(), dataObj.getManager(),
                    CommonUtils.extractHostname(vendorObj.getManagerId()), vendorObj.getUuid());
            
            if (vendorObj.getProductInfo() != null) {
                ProductInfo productInfo = vendorObj.getProductInfo();
                dataObj.setVendor(VendorType.getNormalizedVendorName(productInfo.getVendor()));
                dataObj.setVersion(productInfo.getVersion());
            }
            // Must be assigned before mapDistributedVirtualPortgroups runs below, because that
            // method branches on this flag.
            n1k = vendorObj.getN1K();
            if(n1k){
                dataObj.setDvsBackingType(DvsBackingType.N1K);
            }
            mapDistributedVirtualPortgroups();
            mapHosts();
            // The vendor managed object id is passed as dvsMor because it becomes part of every
            // LAG port guid.
            storeLags(vendorObj.getPortList(), CommonUtils.extractHostname(vendorObj.getManagerId()), vendorObj.getDvsLacpGroupConfigList(), dataObj, vendorObj.getMor().getVal());
            new StoreVnicToPnicMappingFromDVS(customerId, session, executor).storeVnicToPnicMappnig(vendorObj);
            mapIpfixConfig();
            mapNetopaDVSConfig();
        } catch (Exception ex) {
            logger.error("Got exception while mapping dvs ", ex);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Builds a new host set from the vendor host list, deriving each guid from the host id and the
     * manager id; a null list leaves the switch with an empty host set.
     */
    private void mapHosts() {
        DistributedVirtualSwitchData dataObj = (DistributedVirtualSwitchData) coreObj.getDataObject();
        DVSwitch vendorObj = ((DVSwitchManagedEntity) coreObj.getVendorObject()).getDvs();
        Set<Reference> hostRefs = new HashSet<>();
        if (vendorObj.getHostList() != null) {
            for (ManagedObjectReferenceDO mor : vendorObj.getHostList()) {
                String objectGuid = VMwareModelUtils.getObjectGuid(mor.getVal(), vendorObj.getManagerId());
                hostRefs.add(sessionUtils.createRef(customerId, objectGuid, ObjectType.HOST));
            }
        }
        dataObj.setHosts(hostRefs);
    }

    /**
     * Clears every IPFIX field to DISABLED, zero or null, so a switch whose collector was removed
     * does not keep values from earlier data.
     */
    private void resetIpFixConfig(DistributedVirtualSwitchData dvsobj) {
        dvsobj.setCollectorIPAddress(null);
        dvsobj.setCollectorPort(0);
        dvsobj.setIpfixState(IpfixState.DISABLED);
        dvsobj.setActiveFlowTimeout(0);
        dvsobj.setIdleFlowTimeout(0);
        dvsobj.setSamplingRate(0);
        dvsobj.setSwitchIpAddress(null);
        dvsobj.setInternalFlowsOnly(false);
    }

    private void mapIpfixConfig() {
        DistributedVirtualSwitchData dataObj = (DistributedVirtualSwitchData) coreObj.getDataObject();
        logger.info("DVS {} IPFIX config", dataObj.getObjectGuid());
        resetIpFixConfig(dataObj);
        DVSwitch vendorObj = ((DVSwitchManagedEntity) coreObj.getVendorObject()).getDvs();
        IpFixConfig ipFixConfig = vendorObj.getIpfix();
        if (ipFixConfig != null ) {
            String collectorIPAddress = ipFixConfig.getCollectorIpAddress();
            Integer collectorPort = ipFixConfig.getCollectorPort();
            // IPFIX counts as enabled only with a non-blank collector address and a positive port;
            // for example, an address with port 0 leaves the reset DISABLED state in place.
            if (NullOrEmpty.isFalse(collectorIPAddress, true) && collectorPort != null && collectorPort>0){

                logger.info("Setting IPFIX Properties.");
                dataObj.setCollectorIPAddress(collectorIPAddress);
                dataObj.setCollectorPort(collectorPort);
                dataObj.setIpfixState(IpfixState.ENABLED);
                dataObj.setActiveFlowTimeout(ipFixConfig.getActiveFlowTimeout());
                dataObj.setIdleFlowTimeout(ipFixConfig.getIdleFlowTimeout());
                dataObj.setSamplingRate(ipFixConfig.getSamplingRate());
                dataObj.setSwitchIpAddress(ipFixConfig.getSwitchIp());
                dataObj.setInternalFlowsOnly(ipFixConfig.getInternalFlows());
            }
        }
    }

    /**
     * Unlike the IPFIX mapping there is no reset step, so when the collector address is blank the
     * Netopa config already on dataObj is left as it is. The port is copied as given, even when
     * null or zero.
     */
    private void mapNetopaDVSConfig() {
        DistributedVirtualSwitchData dataObj = (DistributedVirtualSwitchData) coreObj.getDataObject();
        logger.info("DVS {} Netopa config", dataObj.getObjectGuid());
        DVSwitch vendorObj = ((DVSwitchManagedEntity) coreObj.getVendorObject()).getDvs();
        NetopaDVSConfig netopaDVSConfig = vendorObj.getNetopaDVSConfig();
        if (netopaDVSConfig != null) {
            String collectorIPAddress = netopaDVSConfig.getCollectorIpAddress();
            Integer collectorPort = netopaDVSConfig.getCollectorPort();
            if (NullOrEmpty.isFalse(collectorIPAddress, true)) {
                logger.info("Setting Netopa Properties.");
                NetopaOpaqueConfig netopaOpaqueConfig = new NetopaOpaqueConfig();
                netopaOpaqueConfig.setCollectorIp(collectorIPAddress);
                netopaOpaqueConfig.setCollectorPort(collectorPort);
                dataObj.setNetopaOpaqueConfig(netopaOpaqueConfig);
            }
        }
    }

    /**
     * Resolves each vendor portgroup to a canonical reference and adds it to the switch. For N1K
     * switches the stored portgroup records are loaded in parallel and forced to VLAN backing;
     * otherwise each id is looked up through the association service and kept only on a single
     * match.
     */
    private void mapDistributedVirtualPortgroups() throws Exception {
        DistributedVirtualSwitchData dataObj = (DistributedVirtualSwitchData) coreObj.getDataObject();
        DVSwitch vendorObj = ((DVSwitchManagedEntity) coreObj.getVendorObject()).getDvs();
        Set<Reference> dvpgRefs = Sets.newHashSet();
        if (vendorObj.getPortgroupList() != null) {
            // N1K: write the VLAN backing type directly on the persistent layer

            if (n1k) {
                logger.info("N1K DVS {} setting vlan backing type", dataObj.getObjectGuid());

                List<String> guids = vendorObj.getPortgroupList().stream().map(mor -> {
                    return VMwareModelUtils.getObjectGuid(mor.getVal(), vendorObj.getManagerId());
                }).collect(Collectors.toList());

                List<ListenableFuture<DistributedVirtualPortgroupData>> futures = Lists.newArrayList();
                guids.forEach(guid -> {
                    futures.add(
                            sessionUtils.get(customerId, guid, ObjectType.DVPG, BaseCoreEntity.PropertyName._canonical.name()));
                });
                // successfulAsList puts null in place of each failed load, and removeNulls drops
                // those entries, so a portgroup that cannot be loaded is skipped instead of
                // failing the whole map.
                List<DistributedVirtualPortgroupData> values = Futures.successfulAsList(futures).get();

                for (DistributedVirtualPortgroupData dvpg : CommonUtils.removeNulls(values)) {
                    if (dvpg.getPortgroupBackingNetworkType() != PortgroupBackingNetworkType.VLAN) {
                        logger.info("Storing N1K DVPG {} DVS {} updated VLAN", dvpg.getObjectGuid(),
                                dataObj.getObjectGuid());

                        dvpg.setPortgroupBackingNetworkType(PortgroupBackingNetworkType.VLAN);
                        // Only portgroups whose backing type actually changed are written back, so
                        // ones already set to VLAN cost no store call.
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), dvpg, debugContext);
                    }
                    dvpgRefs.add(Reference.createCanonicalRef(dvpg));
                }

            } else {
                List<ListenableFuture<Reference>> futures = new ArrayList<>();
                for (ManagedObjectReferenceDO mor : vendorObj.getPortgroupList()) {
                    futures.add(executor.submit(() -> {
                        try {
                            Set<Reference> associatedDvpgRefs = iIdEntityAssociateService
                                    .getAssociatedReferences(customerId, mor.getVal(), ObjectType.DVPG,
                                            vendorObj.getManagerId());
                            // Both zero matches and more than one match return null, and the
                            // portgroup is then skipped; two non-deleted records for one id are
                            // treated as ambiguous.
                            if (NullOrEmpty.isTrue(associatedDvpgRefs)) {
                                logger.info(
                                        "No non-deleted DVPG references found for dvpgId {}, maganer {} for customer {} at time {}",
                                        mor.getVal(), vendorObj.getManagerId(), customerId,
                                        session.getSessionInitTime());
                                return null;
                            } else if (associatedDvpgRefs.size() != 1) {
                                logger.info(
                                        "More than one non-deleted DVPG references {} found for dvpgId {}, maganer {} for customer {} at time {}",
                                        associatedDvpgRefs, mor.getVal(), vendorObj.getManagerId(),
                                        customerId, session.getSessionInitTime());
                                return null;
                            }
                            return associatedDvpgRefs.iterator().next();
                        } catch (Exception ex) {
                            logger.error("Exception occurred", ex);
                            // Unchecked exceptions are rethrown and fail this future, while
                            // checked ones fall through to return null. allAsList fails as soon as
                            // any future fails, so a runtime error in one lookup makes the get
                            // below throw out of doMap.
                            Throwables.throwIfUnchecked(ex);
                        }
                        return null;
                    }));
                }

                Futures.allAsList(futures).get().forEach(x -> {
                    if (x != null) {
                        dvpgRefs.add(x);
                    }
                });
            }
        }

        // References are added one at a time through addDvpg rather than set as a whole
        // collection.
        dvpgRefs.stream().forEach(reference -> {
            dataObj.addDvpg(reference);
        });
    }
    
    /**
     * Stores one BundledSwitchPort for each host and LAG pair, then reconciles against the
     * switch's previous LAG set: references no longer present get delete messages, and the set is
     * replaced by currSet. A failed store is logged and the loop continues, but that LAG's
     * reference still goes into currSet, so it is not deleted.
     */
    private void storeLags( List<DVPort> portList, String mgrId, List<DvsLacpGroupConfig> lacpGroupConfigList, DistributedVirtualSwitchData dataObj, String dvsMor){
        Set<Reference> lagInvSet = dataObj.getLagPorts();
        // LAG references seen in this run; stale inventory ones get delete SDMs
        Set<Reference> currSet = new HashSet<>();
        
        Table<String, String, Set<DVPort>> hostToLagToDvPort = getHostToLagToDVPortTable(lacpGroupConfigList, portList);  

        
        for( Table.Cell<String,String,Set<DVPort>>  cell : hostToLagToDvPort.cellSet()){            
            BundledSwitchPort lagSwitchPort = new BundledSwitchPort();
            
            String hostName = cell.getRowKey();
            String lagName = cell.getColumnKey();
            Set<DVPort> dvPorts = cell.getValue();
            
            lagSwitchPort.setName(lagName);
            // The guid is built only from manager, switch id, host and LAG name, so the same LAG
            // maps to the same stored object on every run; the set difference below depends on
            // this.
            lagSwitchPort.setObjectGuid(GuidUtils.getDvsLagSwitchPortGuid(mgrId, dvsMor, hostName, lagName));
            lagSwitchPort.setManager(dataObj.getManager());
            
            String hostGuid = VMwareModelUtils.getObjectGuid(hostName, mgrId);
            lagSwitchPort.setDevice(sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST));
            for(DVPort dvPort : dvPorts){
                // A port without a connectee has no physical NIC behind it and adds no active
                // port.
                if(dvPort.hasConnectee()){
                    String switchPortGuid = ProgramFunctions.getHostPnicSwitchPortGuid(mgrId, hostName, dvPort.getConnectee().getNicKey());
                    lagSwitchPort.addActivePort(sessionUtils.createRef(customerId, switchPortGuid, ObjectType.SWITCH_PORT));
                }
            }
            
            Reference lagRef = sessionUtils.createRef(customerId, lagSwitchPort.getObjectGuid(), ObjectType.BUNDLED_SWITCH_PORT);
            currSet.add(lagRef);
            
            try {
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.getName(), lagSwitchPort, debugContext);
            } catch (StorageException | SessionException e) {
                logger.error("error storing VC LAG with name {}", lagName, e);
            } 
            
        }
        
        // Sets.difference is a live view, so it is copied before iterating. For example, an
        // inventory of {A, B} and a current run of {B, C} gives one delete message, for A.
        Set<Reference> diffs = Sets.difference(lagInvSet, currSet).immutableCopy();
        InventoryUtils utils = new InventoryUtils(session);
        for(Reference diff : diffs){
            outSdms.add(utils.generateDeleteSDM(diff.getModelKey(), this.getClass().getName()));
        }
        
        // Replaces the LAG set so the next run compares against exactly the LAGs stored in this
        // run.
        dataObj.setLagPorts(currSet);
        
    }
    
    /**
     * Maps every uplink name in the LACP config to its LAG name, then groups each port whose name
     * is one of those uplinks by its proxy host id and LAG name. Ports that are not LAG uplinks
     * are dropped, and if two configs list the same uplink name, the later config wins.
     */
    private Table<String, String, Set<DVPort>> getHostToLagToDVPortTable(List<DvsLacpGroupConfig> lacpGroupConfigList, List<DVPort> portList){
        
        Map<String,String> lagUplinkToLagName = new HashMap<>();
        // a dvPort belongs to a lag if its name is an uplink name in the lacp config
        lacpGroupConfigList.forEach(lacpConfig -> lacpConfig.getUplinkNamesList().forEach(lagUplink -> lagUplinkToLagName.put(lagUplink, lacpConfig.getName())));
        
        Table<String, String, Set<DVPort>> hostToLagToDvPort = HashBasedTable.create();
        for(DVPort dvPort : portList){
            String hostId = dvPort.getProxyHost().getVal();
            
            if(lagUplinkToLagName.containsKey(dvPort.getName())){
                String lagName = lagUplinkToLagName.get(dvPort.getName());
                // The set for a cell is created on first use; for example, two lag1 uplinks on
                // host-10 both land in the single cell (host-10, lag1).
                if(!hostToLagToDvPort.contains(hostId, lagName)){
                    hostToLagToDvPort.put(hostId, lagName, new HashSet<>());
                }
                hostToLagToDvPort.get(hostId, lagName).add(dvPort);            }
        }
        
        return hostToLagToDvPort;
    }

}

/*
 * Turns Cisco N5K vendor records into canonical entities: doMap reads each record's entity type
 * and hands the record to the matching mapper, along with the session, customer id and executor
 * held by the base program. The manager side keys on the hostname taken from the record's manager
 * id. That key is used both for the reference built in getManagerRef and for the L3SwitchManager
 * that storeManager creates when none exists yet. doStart first runs the base start-up and then
 * loads the shared VLAN bridging table from VlanBridgingService.
 */
package com.pelvanix.programs.store.cisco.n5k;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.cisco.core.N5KEntityData;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.BaseCiscoStoreConfigProgram;
import com.pelvanix.programs.store.cisco.n5k.mapper.CdpNeighborsMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.FexFabricMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.FexInfoMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.GLBPMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.HSRPMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.HostnameMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.InventoryMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.MacAddTableTXTMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.ManagementInterfaceMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.RoutingVrfMapperText;
import com.pelvanix.programs.store.cisco.n5k.mapper.VRRPMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.VlanInterfaceMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.VlanMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.VrfFIBMapper;
import com.pelvanix.programs.store.cisco.n5k.mapper.VrfInterfaceMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

/**
 * Supplies the N5K-specific hooks declared by BaseCiscoStoreConfigProgram, typed on N5KEntity as
 * the core type and N5KEntityData as the data type.
 */
public class CiscoN5KEntityStoreConfigProgram extends BaseCiscoStoreConfigProgram<N5KEntity, N5KEntityData> {

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        // If the base start-up fails, false is returned at once and the VLAN table is not loaded.
        if (!retVal) {
            return false;
        }
        // A failure to load the VLAN mapping is only logged, and start-up still reports success;
        // if nothing was loaded, getBridgedVlan returns each VLAN id unchanged.
        try {
            VlanBridgingService.initVlanBridingConfig();
        } catch (Exception ex) {
            logger.error("Failed to initialize Vlan Bridging config", ex);
        }
        return true;
    }

    @Override
    protected N5KEntity createCoreEntityInstance() {
        return new N5KEntity();
    }

    @Override
    protected N5KEntityData getOrCreateDataEntityInstance(N5KEntity coreObj, int customerId) {
        // A fresh, empty N5KEntityData is returned on each call; neither the core object nor the
        // customer id is read, so no existing data object is looked up.
        return new N5KEntityData();
    }

    @Override
    protected void doMap(N5KEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        logger.info("Entity type: {}", coreObj.getVendorObject().getEntityType());
        // The type string is compared exactly and case-sensitively, with each constant on the left
        // of equals, so a null type skips every branch and ends in the warning at the bottom.
        if ("Hostname".equals(coreObj.getVendorObject().getEntityType())) {
            // Every branch builds a new mapper for this one record and calls map at once; only
            // some mappers are given the sdms list.
            HostnameMapper mapper = new HostnameMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("FexFabric".equals(coreObj.getVendorObject().getEntityType())) {
            FexFabricMapper mapper = new FexFabricMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("Fex".equals(coreObj.getVendorObject().getEntityType())) {
            FexInfoMapper mapper = new FexInfoMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterface".equals(coreObj.getVendorObject().getEntityType())) {
            // EthernetInterface is the one branch that also passes the base program's
            // policyManager.
            EthernetInterfaceMapper mapper = new EthernetInterfaceMapper(coreObj, session, customerId, executor, policyManager, sdms);
            mapper.map();
        } else if ("MgmtInterface".equals(coreObj.getVendorObject().getEntityType())) {
            ManagementInterfaceMapper mapper = new ManagementInterfaceMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("Vlan".equals(coreObj.getVendorObject().getEntityType())) {
            // Logged at error level, yet the record is still mapped just below.
            logger.error("Unexpectd SDM. This is deprecated and used only in case of Demo Systems");
            VlanMapper mapper = new VlanMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("VlanInterface".equals(coreObj.getVendorObject().getEntityType())) {
            VlanInterfaceMapper mapper = new VlanInterfaceMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RoutingVRF".equals(coreObj.getVendorObject().getEntityType())) {
            RoutingVrfMapperText mapper = new RoutingVrfMapperText(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("VrfFIB".equals(coreObj.getVendorObject().getEntityType())) {
            VrfFIBMapper mapper = new VrfFIBMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("Vrf".equals(coreObj.getVendorObject().getEntityType())) {
            VrfInterfaceMapper mapper = new VrfInterfaceMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("MacAddTable".equals(coreObj.getVendorObject().getEntityType())) {
            MacAddTableTXTMapper mapper = new MacAddTableTXTMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("GLBP".equals(coreObj.getVendorObject().getEntityType())) {
            // GLBP, VRRP and HSRP each get their own new LoadbalanceStateAndIpHandler over the
            // same session; GLBPMapper takes the handler before the executor, while the other two
            // take it last.
            GLBPMapper mapper = new GLBPMapper(coreObj, session, customerId, new LoadbalanceStateAndIpHandler(session), executor);
            mapper.map();
        } else if ("VRRP".equals(coreObj.getVendorObject().getEntityType())) {
            VRRPMapper mapper = new VRRPMapper(coreObj, session, customerId, executor, new LoadbalanceStateAndIpHandler(session));
            mapper.map();
        } else if ("HSRP".equals(coreObj.getVendorObject().getEntityType())) {
            HSRPMapper mapper = new HSRPMapper(coreObj, session, customerId, executor, new LoadbalanceStateAndIpHandler(session));
            mapper.map();
        } else if ("CdpNeighbors".equals(coreObj.getVendorObject().getEntityType())) {
            CdpNeighborsMapper mapper = new CdpNeighborsMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("Inventory".equals(coreObj.getVendorObject().getEntityType())) {
            InventoryMapper mapper = new InventoryMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RunningConfig".equals(coreObj.getVendorObject().getEntityType())) {
            // RunningConfig records are accepted but produce nothing; only the entity id is
            // logged.
            logger.debug("Running Config - No Canonical Form " + coreObj.getVendorObject().getEntityId());
        } else {
            // Any other type, including null, is logged and dropped without throwing.
            logger.warn("Unsupported N5K Entity Type " + coreObj.getVendorObject().getEntityType());
        }
    }

    @Override
    protected boolean doStoreDataObject(N5KEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        //  Not used at this time
        return true;
    }

    @Override
    protected String getVendorType() {
        return VendorType.cisco.name();
    }

    @Override
    protected Reference getManagerRef(N5KEntity newObj, int customerId) {
        // The vendor-side N5KEntity is written out in full because the core N5KEntity class is
        // imported under the same simple name.
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = newObj.getVendorObject();
        // The key is the hostname part of the manager id, the same string storeManager uses as the
        // L3SwitchManager guid, so the reference and the stored manager line up; it fills both id
        // arguments below.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return ProgramUtils.createCanonicalRef(configStore, customerId, managerId, L3SwitchManager.ENTITY_TYPE, managerId);
    }

    @Override
    protected void storeManagerRef(N5KEntity obj, int customerId) {
        // Store the manager
        storeManager(obj, customerId);
    }


    private void storeManager(N5KEntity obj, int customerId) {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = obj.getVendorObject();

        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
            // One timestamp, the base program's currentTime, is used for both the lookup and the
            // store.
            long now = currentTime;
            Optional<L3SwitchManager> op =
                    ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, managerId, L3SwitchManager.ENTITY_TYPE, L3SwitchManager.class,
                            now);
            // A manager is created only when none with this guid exists, so calls for many records
            // of the same switch store it once, and an existing manager is left unchanged.
            if (!op.isPresent()) {
                // Guid, name, IP address and manager id all take the same hostname string; a
                // manager id that yields switch01 gives a manager whose four fields all read
                // switch01.
                L3SwitchManager manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                ConfigStoreUtils.store(customerId, configStore, manager, BaseCoreEntity.PropertyName._canonical.name(), now, true, changeEventQueue);
            }
        } catch (Exception e) {
            // Any failure in the lookup or store is rethrown unchecked with the original as its
            // cause, so it reaches the caller of storeManagerRef.
            throw new RuntimeException(e);
        }
    }
}

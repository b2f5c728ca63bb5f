/*
 * Turns Brocade L3 switch vendor records into L3 switch core entities that reuse the Cisco model
 * classes. doMap picks a mapper by the exact, case-sensitive entity type string of the vendor
 * object and runs it on the shared coreObj. Each call hands back a fresh data entity,
 * doStoreDataObject only reports success, and the Brocade base class skips storing vendor
 * entities. The switch manager is keyed by the hostname taken from the vendor manager id.
 * getManagerRef builds a canonical reference to that key, and storeManagerRef creates the manager
 * in the config store only when no canonical object with that guid exists yet.
 */
package com.pelvanix.programs.store.brocade.vdx;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.brocade.BaseBrocadeStoreConfigProgram;
import com.pelvanix.programs.store.brocade.vdx.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.EthernetInterfacePortChannelMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.EthernetInterfaceSwitchPortMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.HostnameMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.LldpNeighborsMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.MacAddTableMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.RouterInterfaceMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.RoutingVrfMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.VRRPMapper;
import com.pelvanix.programs.store.brocade.vdx.mapper.VlanMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

/**
 * The Class BrocadeL3SwitchEntityStoreConfigProgram maps the brocade vendor data (vendor specific information into generalized models for the same)
 * for the l3switchEntity.
 */
public class BrocadeL3SwitchEntityStoreConfigProgram
        extends
        BaseBrocadeStoreConfigProgram<CiscoL3SwitchEntity, CiscoL3SwitchEntityData> {

    /** {@inheritDoc} */
    @Override
    protected CiscoL3SwitchEntity createCoreEntityInstance() {
        // Each call returns a new, empty core entity.
        return new CiscoL3SwitchEntity();
    }

    /** {@inheritDoc} */
    @Override
    protected CiscoL3SwitchEntityData getOrCreateDataEntityInstance(CiscoL3SwitchEntity coreObj, int customerId) {
        // Ignores coreObj and customerId and always hands back a new data entity, never an
        // existing one.
        return new CiscoL3SwitchEntityData();
    }

    /** {@inheritDoc} */
    @Override
    protected void doMap(CiscoL3SwitchEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Each branch casts the vendor object to the Catalyst 4500 vendor class; any other vendor
        // class raises ClassCastException here.
        if ("Hostname".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            HostnameMapper mapper = new HostnameMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterfaceSwitchPort".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            EthernetInterfaceSwitchPortMapper mapper = new EthernetInterfaceSwitchPortMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterface".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            EthernetInterfaceMapper mapper = new EthernetInterfaceMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RouterInterface".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            // Of the mappers chosen here, only this one and the VRF mapper receive the
            // self-describing messages.
            RouterInterfaceMapper mapper = new RouterInterfaceMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("Vlan".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            VlanMapper mapper = new VlanMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RoutingVRF".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            RoutingVrfMapper mapper = new RoutingVrfMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("MacAddTable".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            MacAddTableMapper mapper = new MacAddTableMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("PortChannel".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            EthernetInterfacePortChannelMapper mapper = new EthernetInterfacePortChannelMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("LldpNeighbors".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            LldpNeighborsMapper mapper = new LldpNeighborsMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("VRRP".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            VRRPMapper mapper = new VRRPMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else {
            // An unrecognised entity type only logs a warning, leaving coreObj unmapped without
            // raising an error.
            logger.warn("Unsupported Cisco L3 Switch Entity Type " + ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doStoreDataObject(CiscoL3SwitchEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Reports success without storing anything beyond what the base program handles.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected String getVendorType() {
        // Marks the stored data as Brocade, even though the entity classes come from the Cisco
        // model.
        return VendorType.brocade.name();
    }

    /** {@inheritDoc} */
    @Override
    protected Reference getManagerRef(CiscoL3SwitchEntity newObj, int customerId) {
        // The manager key is the hostname extracted from the vendor manager id, the same value
        // storeManager uses as the guid, so this reference points at the manager it creates.
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return ProgramUtils.createCanonicalRef(configStore, customerId, managerId, L3SwitchManager.ENTITY_TYPE, managerId);
    }

    /** {@inheritDoc} */
    @Override
    protected void storeManagerRef(CiscoL3SwitchEntity obj, int customerId) {
        storeManager(obj, customerId);
    }

    /**
     * Store manager.
     */
    private void storeManager(CiscoL3SwitchEntity obj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
            // Looks up the canonical manager as of currentTime; when one is found it is left
            // exactly as stored and never updated.
            Optional<L3SwitchManager> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, 
                    managerId , L3SwitchManager.ENTITY_TYPE, L3SwitchManager.class, currentTime);
            if (!op.isPresent()) {
                // The extracted hostname is used as the guid, name, IP address and manager id all
                // at once.
                L3SwitchManager manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                ConfigStoreUtils.store(customerId, configStore, manager,
                        BaseCoreEntity.PropertyName._canonical.name(),
                        currentTime, true, changeEventQueue);
            }
        }catch(Exception e) {
            // Any failure in the lookup or the store, checked or not, is rethrown wrapped in a
            // RuntimeException without an added message.
            throw new RuntimeException(e);
        }
        
    }
}

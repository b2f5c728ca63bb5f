/*
 * Handles one switch object whose vendor data carries an entity-type string. doMap picks a mapper
 * class for that type and hands it the core entity, session, customer id and executor, plus the
 * self-describing messages for router interfaces and VRFs. The manager is derived from the vendor
 * object's manager id reduced to a host name. getManagerRef builds a reference to that manager,
 * and storeManagerRef creates the manager record when none exists yet. The core and data entity
 * factories return fresh objects on each call, and the data-object storage step stores nothing
 * here and reports true.
 */
package com.pelvanix.programs.store.dell.powerconnect;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.dell.BaseDellStoreConfigProgram;
import com.pelvanix.programs.store.dell.powerconnect.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.EthernetInterfacePortChannelMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.EthernetInterfaceSwitchPortMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.HostnameMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.LldpNeighborsMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.MacAddTableMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.RouterInterfaceMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.RoutingVrfMapper;
import com.pelvanix.programs.store.dell.powerconnect.mapper.VlanMapper;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class DellL3SwitchEntityStoreConfigProgram extends
        BaseDellStoreConfigProgram<CiscoL3SwitchEntity,CiscoL3SwitchEntityData> {

    @Override
    protected CiscoL3SwitchEntity createCoreEntityInstance() {
        return new CiscoL3SwitchEntity();
    }

    @Override
    protected CiscoL3SwitchEntityData getOrCreateDataEntityInstance(
            CiscoL3SwitchEntity coreObj, int customerId) {
        // Ignores coreObj and customerId, so no existing data entity is looked up and a new empty
        // one is returned on every call.
        return new CiscoL3SwitchEntityData();
    }

    @Override
    protected void doMap(
            CiscoL3SwitchEntity coreObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {

        // Entity types are compared by exact, case-sensitive equality. Each branch builds a new
        // mapper for this call and runs map() at once; doMap has no catch, so any exception a
        // mapper throws propagates out of it.
        if ("Hostname"
                .equals(coreObj.getVendorObject().getEntityType())) {
            HostnameMapper mapper = new HostnameMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterfacePortChannel"
                .equals(coreObj.getVendorObject().getEntityType())) {
            EthernetInterfacePortChannelMapper mapper = new EthernetInterfacePortChannelMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterfaceSwitchPort"
                .equals(coreObj.getVendorObject().getEntityType())) {
            EthernetInterfaceSwitchPortMapper mapper = new EthernetInterfaceSwitchPortMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterface"
                .equals(coreObj.getVendorObject().getEntityType())) {
            EthernetInterfaceMapper mapper = new EthernetInterfaceMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RouterInterface"
                .equals(coreObj.getVendorObject().getEntityType())) {
            // Only this mapper and the VRF mapper receive sdms, the message list passed into
            // doMap.
            RouterInterfaceMapper mapper = new RouterInterfaceMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("Vlan"
                .equals(coreObj.getVendorObject().getEntityType())) {
            VlanMapper mapper = new VlanMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RoutingVRF"
                .equals(coreObj.getVendorObject().getEntityType())) {
            RoutingVrfMapper mapper = new RoutingVrfMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("MacAddTable"
                .equals(coreObj.getVendorObject().getEntityType())) {
            MacAddTableMapper mapper = new MacAddTableMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("LldpNeighbors"
                .equals(coreObj.getVendorObject().getEntityType())) {
            LldpNeighborsMapper mapper = new LldpNeighborsMapper(coreObj, session, customerId, executor);
            mapper.map();
        }  else if ("RunningConfig"
                .equals(coreObj.getVendorObject().getEntityType())) {
            // Running-config entries produce no canonical object; only a debug line with the
            // entity id is written.
            logger.debug("Running Config - No Canonical Form "+coreObj.getVendorObject().getEntityId());
        } else {
            // Any other type, including a null type (equals on null is false), maps nothing and
            // only logs a warning.
            logger.warn("Unsupported Cisco L3 Switch Entity Type "+coreObj.getVendorObject().getEntityType());
        }
    }

    @Override
    protected boolean doStoreDataObject(CiscoL3SwitchEntity obj,
            int customerId,
            List<SelfDescribingMessageDO> sdms) {
        // Stores nothing itself and always reports true to the caller.
        return true;
    }


    @Override
    protected String getVendorType() {
        // Uses the enum constant's name, so the value is the literal identifier of
        // VendorType.dell.
        return VendorType.dell.name();
    }

    @Override
    protected Reference getManagerRef(CiscoL3SwitchEntity newObj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = newObj.getVendorObject();
        // extractHostname reduces the raw manager id to a host name, which serves as both the
        // reference id and its name. storeManager derives the same value the same way, so the
        // reference points at the manager it stores.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.L3SWITCH_MANAGER, managerId);
    }

    @Override
    protected void storeManagerRef(CiscoL3SwitchEntity obj,
            int customerId) {
        storeManager(obj, customerId);
    }

    /**
     * Repeatable per host name: a manager already present under _canonical is left as it is, and
     * only a missing one is created.
     */
    private void storeManager(CiscoL3SwitchEntity obj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
        	// The lookup result is unwrapped with get() and cast to L3SwitchManager; a null result
        	// is taken to mean that no manager exists yet.
        	L3SwitchManager manager = (L3SwitchManager) sessionUtils.get(customerId, managerId, ObjectType.L3SWITCH_MANAGER,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (manager == null) {
                manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                // The host name fills guid, name, IP address and manager id alike. For example, a
                // manager id reduced to sw01 gives a manager whose four fields all read sw01.
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                // Stored under the _canonical property, with a DebugContext named after the
                // concrete class.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager, DebugContext.create(getClass().getName()));
            }
        } catch (Exception e) {
            // Every failure in lookup or store, checked or unchecked, leaves this method wrapped
            // in a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Maps Juniper switch configuration into Cisco L3 switch entity types. doMap reads the entity type
 * string from the core object's vendor object and hands the entity to exactly one matching mapper.
 * Each mapper gets the entity, session, customer id and executor, and some also get the batch of
 * messages. A type with no match is only logged. The manager reference and the stored manager
 * record are both keyed by the host form of the vendor object's manager id, so the two agree.
 */
package com.pelvanix.programs.store.juniper.exswitch;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.juniper.BaseJuniperStoreConfigProgram;
import com.pelvanix.programs.store.juniper.exswitch.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.HostnameMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.JuniperBgpNeighbourshipMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.JuniperVlanVxlanBridgeMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.LldpNeighborsMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.MacAddTableMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.RouterInterfaceMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.RoutingVrfMapper;
import com.pelvanix.programs.store.juniper.exswitch.mapper.VlanMapper;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class JuniperL3SwitchEntityStoreConfigProgram
        extends BaseJuniperStoreConfigProgram<CiscoL3SwitchEntity, CiscoL3SwitchEntityData> {

    @Override
    protected CiscoL3SwitchEntity createCoreEntityInstance() {
        return new CiscoL3SwitchEntity();
    }

    @Override
    protected CiscoL3SwitchEntityData getOrCreateDataEntityInstance(CiscoL3SwitchEntity coreObj,
                                                                    int customerId) {
        // A new empty data object is returned on every call; coreObj and customerId are not used,
        // and no existing data object is loaded.
        return new CiscoL3SwitchEntityData();
    }

    @Override
    protected void doMap(CiscoL3SwitchEntity coreObj, int customerId,
                         List<SelfDescribingMessageDO> sdms) {
        // The type is matched by exact, case-sensitive string comparison with the literal first,
        // so a null entity type matches no branch and reaches the warning. If the vendor object is
        // not the catalyst4500 entity class, the cast throws ClassCastException.
        if ("Hostname"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            HostnameMapper mapper = new HostnameMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterface"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            EthernetInterfaceMapper mapper =
                    new EthernetInterfaceMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RouterInterface"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            // The RouterInterface, RoutingVRF and BgpNeighborship mappers also receive sdms, the
            // full message list of the call; the other six mappers do not.
            RouterInterfaceMapper mapper =
                    new RouterInterfaceMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("Vlan"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            VlanMapper mapper = new VlanMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RoutingVRF"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            RoutingVrfMapper mapper = new RoutingVrfMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("MacAddTable"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            MacAddTableMapper mapper = new MacAddTableMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("LldpNeighbors"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            LldpNeighborsMapper mapper = new LldpNeighborsMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("BgpNeighborship"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            JuniperBgpNeighbourshipMapper mapper =
                    new JuniperBgpNeighbourshipMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("VlanVxlanBridge"
                .equals(
                        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                .getEntityType())) {
            // A mapper is built fresh for each call and used once, so no mapper state carries over
            // between entities.
            JuniperVlanVxlanBridgeMapper mapper =
                    new JuniperVlanVxlanBridgeMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else {
            // An unrecognised type is only logged; the entity is left unmapped and no exception is
            // thrown.
            logger.warn("Unsupported Cisco L3 Switch Entity Type " + ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                    .getEntityType());
        }
    }

    @Override
    protected boolean doStoreDataObject(CiscoL3SwitchEntity obj, int customerId,
                                        List<SelfDescribingMessageDO> sdms) {
        // Returns true without storing anything; the data object is never written here.
        return true;
    }

    @Override
    protected String getVendorType() {
        return VendorType.juniper.name();
    }

    @Override
    protected Reference getManagerRef(CiscoL3SwitchEntity newObj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject =
                (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) newObj.getVendorObject();
        // The manager id goes through extractHostname, and the same value serves as both the
        // reference key and its name. It must match the key used in storeManager, or the reference
        // would point at a different manager record.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.L3SWITCH_MANAGER,
                managerId);
    }

    @Override
    protected void storeManagerRef(CiscoL3SwitchEntity obj, int customerId) {
        // Delegates to storeManager, which creates the manager record when it is missing.
        storeManager(obj, customerId);

    }

    private void storeManager(CiscoL3SwitchEntity obj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject =
                (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
            // The manager is looked up by the same extracted id that getManagerRef uses.
            L3SwitchManager manager = (L3SwitchManager) sessionUtils.get(customerId, managerId,
                    ObjectType.L3SWITCH_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
            // A manager is created only when none exists, so an existing record is never
            // overwritten or updated. On creation the guid, name, IP address and manager id all
            // hold the extracted string.
            if (manager == null) {
                manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager,
                        DebugContext.create(getClass().getName()));
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped in a RuntimeException because storeManagerRef
            // declares none, so a lookup or store failure still reaches the caller.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Stores Force10 switch data by dispatching each vendor entity, by its entity type, to a dedicated
 * mapper that does the mapping and storing work. The data-object step stores nothing here and
 * reports success. The switch manager is identified by the hostname extracted from the entity's
 * manager id, and storeManagerRef creates an L3SwitchManager under that hostname only when none
 * exists yet, so getManagerRef points at it.
 */
package com.pelvanix.programs.store.force10;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.force10.mapper.Force10EthernetInterfaceMapper;
import com.pelvanix.programs.store.force10.mapper.Force10HostNameMapper;
import com.pelvanix.programs.store.force10.mapper.Force10LldpNeighborsMapper;
import com.pelvanix.programs.store.force10.mapper.Force10MacAddTableMapper;
import com.pelvanix.programs.store.force10.mapper.Force10PortChannelMapper;
import com.pelvanix.programs.store.force10.mapper.Force10RouterMapper;
import com.pelvanix.programs.store.force10.mapper.Force10VRRPMapper;
import com.pelvanix.programs.store.force10.mapper.Force10VlanInterfaceMapper;
import com.pelvanix.programs.store.force10.mapper.Force10VlanMapper;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class Force10L3SwitchStoreProgram extends BaseForce10StoreConfigProgram<Force10SwitchEntity, CiscoL3SwitchEntityData> {
    @Override
    protected Force10SwitchEntity createCoreEntityInstance() {
        return new Force10SwitchEntity();
    }

    @Override
    protected CiscoL3SwitchEntityData getOrCreateDataEntityInstance(Force10SwitchEntity coreObj, int customerId) {
        // Always returns a fresh, empty data instance; coreObj and customerId are not consulted.
        return new CiscoL3SwitchEntityData();
    }

    @Override
    protected void doMap(Force10SwitchEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        String entityType = ((Force10Entity) coreObj.getVendorObject()).getEntityType();
        // Every Ethernet speed variant shares one mapper; these first branches compare
        // case-insensitively.
        if ("GigabitEthernet".equalsIgnoreCase(entityType)
                || "TenGigabitEthernet".equalsIgnoreCase(entityType)
                || "ManagementEthernet".equalsIgnoreCase(entityType)
                || "twentyFiveGigE".equalsIgnoreCase(entityType)
                || "fiftyGigE".equalsIgnoreCase(entityType)
                || "hundredGigE".equalsIgnoreCase(entityType)
                || "fortyGigE".equalsIgnoreCase(entityType)
        ) {
            // Only the Ethernet, Port-channel and Routes mappers receive the self-describing
            // messages.
            new Force10EthernetInterfaceMapper(coreObj, session, customerId, executor, sdms).map();
        } else if ("Port-channel".equalsIgnoreCase(entityType)) {
            new Force10PortChannelMapper(coreObj, session, customerId, executor, sdms).map();
        } else if ("MacAddTable".equalsIgnoreCase(entityType)) {
            new Force10MacAddTableMapper(coreObj, session, customerId, executor).map();
        } else if ("LldpNeighbors".equalsIgnoreCase(entityType)) {
            new Force10LldpNeighborsMapper(coreObj, session, customerId, executor).map();
        } else if ("Routes".equals(((Force10Entity) coreObj.getVendorObject()).getEntityType())) {
            new Force10RouterMapper(coreObj, session, customerId, executor, sdms).map();
        } else if ("RunningConfig".equals(((Force10Entity) coreObj.getVendorObject()).getEntityType())) {
            new Force10HostNameMapper(coreObj,session,customerId,executor).map();
        } else if ("VlanInterface".equals(((Force10Entity) coreObj.getVendorObject()).getEntityType())) {
            new Force10VlanInterfaceMapper(coreObj,session,customerId,executor).map();
        } else if ("Vlan".equals(((Force10Entity) coreObj.getVendorObject()).getEntityType())) {
            new Force10VlanMapper(coreObj,session,customerId,executor).map();
        } else if ("VRRP".equals(((Force10Entity) coreObj.getVendorObject()).getEntityType())) {
            // The VRRP mapper alone also gets a load-balance state and IP handler built on the
            // same session.
            new Force10VRRPMapper(coreObj,session,customerId,executor, new LoadbalanceStateAndIpHandler(session)).map();
        } else {
            // Unknown entity types are logged and skipped without throwing, so one unmapped type
            // does not stop processing.
            logger.error("Not mapping entity type {}", entityType);
        }
    }

    @Override
    protected boolean doStoreDataObject(Force10SwitchEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Nothing is stored here; true is returned unconditionally, as the mappers in doMap handle
        // storage.
        return true;
    }

    @Override
    protected String getVendorType() {
        return VendorType.force10.name();
    }

    @Override
    protected Reference getManagerRef(Force10SwitchEntity newObj, int customerId) {
        Force10Entity vendorObject = (Force10Entity) newObj.getVendorObject();
        // The manager GUID and name are both the extracted hostname, matching what storeManager
        // uses when it creates the manager.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.L3SWITCH_MANAGER, managerId);
    }

    @Override
    protected void storeManagerRef(Force10SwitchEntity obj, int customerId) {
        storeManager(obj, customerId);
    }

    private void storeManager(Force10SwitchEntity obj, int customerId) {
        Force10Entity vendorObject = (Force10Entity) obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
            // Reads the canonical property of an existing manager under the hostname GUID; the
            // trailing get() unwraps the lookup result.
            L3SwitchManager manager = (L3SwitchManager) sessionUtils
                    .get(customerId, managerId, ObjectType.L3SWITCH_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
            // An existing manager is left untouched, so repeated calls do not overwrite it.
            if (manager == null) {
                manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                // The hostname fills every identifying field, including the IP address.
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);

                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager,
                        DebugContext.create(this.getClass().getName()));
            }
        } catch (Exception e) {
            // Any failure, including the lookup or the cast to L3SwitchManager, is rethrown
            // unchecked and ends the manager step.
            throw new RuntimeException(e);
        }
    }

}

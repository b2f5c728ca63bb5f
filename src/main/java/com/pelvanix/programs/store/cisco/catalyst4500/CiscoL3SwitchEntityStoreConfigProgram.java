/*
 * Stores parsed output from Cisco Catalyst 4500 layer-3 switches. doMap reads the vendor object's
 * raw entity data and its entity type string. It skips content that is null or contains the
 * unprivileged-mode marker, and otherwise hands the entity to a mapper chosen by that type. Every
 * mapper is built with the shared session, customer id and executor, and some also receive the
 * message list. The manager reference and the stored L3SwitchManager are both keyed by the
 * hostname extracted from the vendor object's manager id. doStoreDataObject stores nothing itself.
 */
package com.pelvanix.programs.store.cisco.catalyst4500;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.BaseCiscoStoreConfigProgram;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CdpNeighborsMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.EthernetInterfaceSwitchPortMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.HSRPMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.HostnameMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.MacAddTableMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.RoutingVrfMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.TrunkedInterfacesMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.VRRPMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.VirtualSwitchDomainMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.VlanInterfaceMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.VlanMapper;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.VrfFIBMapper;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class CiscoL3SwitchEntityStoreConfigProgram extends BaseCiscoStoreConfigProgram<CiscoL3SwitchEntity, CiscoL3SwitchEntityData> {

    @Override
    protected CiscoL3SwitchEntity createCoreEntityInstance() {
        return new CiscoL3SwitchEntity();
    }

    /**
     * Returns a fresh data instance on every call, ignoring both arguments, so no previously
     * stored data object is looked up here.
     */
    @Override
    protected CiscoL3SwitchEntityData getOrCreateDataEntityInstance(CiscoL3SwitchEntity coreObj, int customerId) {
        return new CiscoL3SwitchEntityData();
    }

    /**
     * The core object's vendor object must be the catalyst4500 vendor class; any other class makes
     * this cast throw ClassCastException before any mapping starts. Each branch builds a new
     * mapper for this one call, so no mapper state carries over between entities.
     */
    @Override
    protected void doMap(CiscoL3SwitchEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity obj = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject();
        String content = obj.getEntityData();

        // The marker check is a plain substring match anywhere in the content. When it matches, or
        // when there is no content, no mapper runs for this entity and the method returns after
        // the warning.
        if (content == null || content.contains("Non privileged mode")) {
            logger.warn("Content can not be processed. Content = [{}]",content);
            return;
        }

        // Type strings are matched exactly and case-sensitively. Because each literal is the
        // receiver of equals, a null entity type matches no branch and ends at the
        // unsupported-type warning.
        if ("Hostname".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            HostnameMapper mapper = new HostnameMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("TrunkedInterfaces".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            TrunkedInterfacesMapper mapper = new TrunkedInterfacesMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterfaceSwitchPort".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            EthernetInterfaceSwitchPortMapper mapper = new EthernetInterfaceSwitchPortMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("EthernetInterface".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType()) || "MgmtInterface".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            EthernetInterfaceMapper mapper = new EthernetInterfaceMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("VlanInterface".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            // This branch and the RoutingVRF, VirtualSwitchDomain and VrfFIB branches are the only
            // ones that pass the message list on to their mappers.
            VlanInterfaceMapper mapper = new VlanInterfaceMapper(coreObj, session, customerId, executor, sdms);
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
        } else if ("VirtualSwitchDomain".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            VirtualSwitchDomainMapper mapper = new VirtualSwitchDomainMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else if ("VirtualSwitchDomainLinkPortChannel".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            // nothing is mapped for this entity type
        } else if ("CdpNeighbors".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            CdpNeighborsMapper mapper = new CdpNeighborsMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("RunningConfig".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            // Running configuration is recognised so that it avoids the unsupported warning, but
            // it is only logged at debug level and produces no model object.
            logger.debug("Running Config - No Canonical Form " + ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityId());
        } else if ("HSRP".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            // HSRP and VRRP each get their own handler bound to the same session that is passed to
            // the mapper.
            new HSRPMapper(coreObj, session, customerId, executor, new LoadbalanceStateAndIpHandler(session)).map();
        } else if ("VRRP".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            new VRRPMapper(coreObj, session, customerId, executor, new LoadbalanceStateAndIpHandler(session)).map();
        } else if ("VrfFIB".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType())) {
            VrfFIBMapper mapper = new VrfFIBMapper(coreObj, session, customerId, executor, sdms);
            mapper.map();
        } else {
            // Unknown types are logged and skipped without throwing, so one unrecognised entity
            // does not stop the caller.
            logger.warn("Unsupported Cisco L3 Switch Entity Type " + ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getEntityType());
        }
    }

    /**
     * Always reports success without writing anything; any storing for this program happens inside
     * the mappers run from doMap.
     */
    @Override
    protected boolean doStoreDataObject(CiscoL3SwitchEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        return true;
    }

    @Override
    protected String getVendorType() {
        return VendorType.cisco.name();
    }

    /**
     * The hostname serves as both the id and the display name of the reference. It is derived
     * exactly as in storeManager, so the reference points at the manager that method creates.
     */
    @Override
    protected Reference getManagerRef(CiscoL3SwitchEntity newObj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.L3SWITCH_MANAGER, managerId);
    }

    /**
     * Manager storing is delegated entirely to storeManager.
     */
    @Override
    protected void storeManagerRef(CiscoL3SwitchEntity obj, int customerId) {
        storeManager(obj, customerId);
    }

    /**
     * Creates the manager only when no canonical L3SwitchManager exists under the hostname key, so
     * repeated calls never overwrite a stored manager. A new manager gets the same extracted
     * hostname as its guid, name, IP address and manager id.
     */
    private void storeManager(CiscoL3SwitchEntity obj, int customerId) {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating L3 Switch manager {}", managerId);
        try {
            // A null result from get() is treated as "no manager stored yet". Any exception from
            // the lookup or from the store call is wrapped in a RuntimeException and rethrown, so
            // the failure reaches the caller instead of being swallowed.
            L3SwitchManager manager = (L3SwitchManager) sessionUtils.get(customerId, managerId, ObjectType.L3SWITCH_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (manager == null) {
                manager = new L3SwitchManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager, DebugContext.create(this.getClass().getName()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Stores Arista switch configuration by reusing the Cisco L3 switch entity and data types, tagged
 * with the arista vendor type. doMap reads the vendor object's entity type string, picks one
 * mapper for it and runs that mapper. Each mapper is built with the core object, the session, the
 * customer id and the executor. The manager reference and the manager record both use the hostname
 * taken from the vendor object's manager id. storeManager creates that manager only when a lookup
 * under the canonical property finds none.
 */
package com.pelvanix.programs.store.arista.eosswitch;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.arista.BaseAristaStoreConfigProgram;
import com.pelvanix.programs.store.arista.eosswitch.mapper.AristaVARPMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.AristaVRRPMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.EthernetInterfaceMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.EthernetInterfaceSwitchPortMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.HardwareVTEPMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.HostnameMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.LldpNeighborsMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.MacAddTableMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.RouterInterfaceMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.RoutingVrfMapper;
import com.pelvanix.programs.store.arista.eosswitch.mapper.VlanMapper;
import com.pelvanix.storage.DebugContext;

import java.util.List;

/**
 * The generic types bind this program to the catalyst4500 core entity and the shared Cisco L3
 * switch data class.
 */
public class AristaL3SwitchEntityStoreConfigProgram extends
                                                    BaseAristaStoreConfigProgram<CiscoL3SwitchEntity, CiscoL3SwitchEntityData> {


  @Override
  protected CiscoL3SwitchEntity createCoreEntityInstance() {
    return new CiscoL3SwitchEntity();
  }

  /**
   * Always returns a new, empty data object. coreObj and customerId are ignored, so no stored data
   * entity is looked up.
   */
  @Override
  protected CiscoL3SwitchEntityData getOrCreateDataEntityInstance(CiscoL3SwitchEntity coreObj,
      int customerId) {
    return new CiscoL3SwitchEntityData();
  }

  /**
   * Each branch casts getVendorObject to the catalyst4500 CiscoL3SwitchEntity again. A vendor
   * object of any other class fails here with a ClassCastException.
   */
  @Override
  protected void doMap(CiscoL3SwitchEntity coreObj, int customerId,
      List<SelfDescribingMessageDO> sdms) {
    logger.info("In doMap, got entity type{}",
        ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
            .getEntityType());

    // The literal is compared against the type, so a null entity type matches no branch and ends
    // at the warning at the bottom instead of throwing.
    if ("Hostname"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      HostnameMapper mapper = new HostnameMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("EthernetInterfaceSwitchPort"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      EthernetInterfaceSwitchPortMapper mapper =
          new EthernetInterfaceSwitchPortMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("EthernetInterface"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      EthernetInterfaceMapper mapper =
          new EthernetInterfaceMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("RouterInterface"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      // Only the RouterInterface and RoutingVRF mappers also receive the sdms list.
      RouterInterfaceMapper mapper =
          new RouterInterfaceMapper(coreObj, session, customerId, executor, sdms);
      mapper.map();
    } else if ("Vlan"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      VlanMapper mapper = new VlanMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("RoutingVRF"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      RoutingVrfMapper mapper =
          new RoutingVrfMapper(coreObj, session, customerId, executor, sdms);
      mapper.map();
    } else if ("MacAddTable"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      MacAddTableMapper mapper = new MacAddTableMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("LldpNeighbors"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      LldpNeighborsMapper mapper =
          new LldpNeighborsMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("VirtualRouterIPs"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      // VirtualRouterIPs output goes to the VARP mapper, VRRP to the VRRP mapper, and
      // VxlanVlanMapping to the hardware VTEP mapper.
      AristaVARPMapper mapper = new AristaVARPMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("VRRP"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      AristaVRRPMapper mapper = new AristaVRRPMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("VxlanVlanMapping"
        .equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
            .getVendorObject()).getEntityType())) {
      HardwareVTEPMapper mapper = new HardwareVTEPMapper(coreObj, session, customerId, executor);
      mapper.map();
    } else if ("RunningConfig".equals(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
        .getVendorObject()).getEntityType())) {
      // RunningConfig is a known type with no canonical form. It is only logged at debug level
      // with its entity id.
      logger
          .debug("Running Config - No Canonical Form " + ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
              .getVendorObject()).getEntityId());
    } else {
      // Any other type, null included, is logged as a warning. Nothing is mapped and no exception
      // is raised.
      logger
          .warn("Unsupported Cisco L3 Switch Entity Type " + ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj
              .getVendorObject()).getEntityType());
    }

  }

  /**
   * Reports success unconditionally and stores nothing here.
   */
  @Override
  protected boolean doStoreDataObject(CiscoL3SwitchEntity obj, int customerId,
      List<SelfDescribingMessageDO> sdms) {
    return true;
  }

  @Override
  protected String getVendorType() {
    return VendorType.arista.name();
  }

  /**
   * The reference's id and name are both the hostname extracted from the manager id. storeManager
   * derives the same value, so the reference points at the manager it creates.
   */
  @Override
  protected Reference getManagerRef(CiscoL3SwitchEntity newObj, int customerId) {
    com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject =
        (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) newObj.getVendorObject();
    String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
    return sessionUtils.createRefWithName(customerId, managerId,
        ObjectType.L3SWITCH_MANAGER, managerId);
  }

  /**
   * Delegates to storeManager, which creates the manager only when it is missing.
   */
  @Override
  protected void storeManagerRef(CiscoL3SwitchEntity obj, int customerId) {
    storeManager(obj, customerId);
  }

  private void storeManager(CiscoL3SwitchEntity obj, int customerId) {
    com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject =
        (com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) obj.getVendorObject();
    String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
    logger.info("Creating L3 Switch manager {}", managerId);
    L3SwitchManager manager;
    try {
      // The second get() waits for the lookup result. A failed or interrupted wait ends in the
      // catch below.
      manager =
        (L3SwitchManager) sessionUtils.get(customerId, managerId,
          ObjectType.L3SWITCH_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      // An existing manager is left untouched, so repeated runs never overwrite its fields.
      if (manager == null) { // Doesnt exists
        manager = new L3SwitchManager();
        manager.setObjectGuid(managerId);
        manager.setName(managerId);
        // The hostname string is also stored as the IP address value.
        manager.setIpAddress(managerId);
        manager.setManagerId(managerId);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager,
            DebugContext.create(this.getClass().getName()));
      }
    } catch (Exception e) {
      // Every failure, checked or not, is rethrown as a RuntimeException, so the caller sees the
      // store as failed.
      throw new RuntimeException(e);
    }
  }

}

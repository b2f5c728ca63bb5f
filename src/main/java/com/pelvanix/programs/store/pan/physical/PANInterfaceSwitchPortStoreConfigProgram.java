/*
 * Turns one PAN interface record into a canonical switch port, or into a bundled port-channel port
 * when the name marks it as an aggregate. transform fills in identity, MAC, duplex, virtual wire,
 * status, speed and VLANs. It then links the port to its PAN device and, when the interface has an
 * IP CIDR and a logical device, to an existing router interface. Links stored on other objects are
 * not written directly. The device's ports field and each aggregate member's bundled port
 * reference are updated through generic-reference messages appended to the caller's sdms list.
 * Failures in these linking steps are logged and leave the link empty instead of failing the port.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.pan.PanInterfaceSwitchPort;
import com.pelvanix.model.pan.PanInterfaceSwitchPortEntity;
import com.pelvanix.model.pan.core.PANDevice;
import com.pelvanix.model.pan.core.PANInterfaceSwitchPortCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;

public class PANInterfaceSwitchPortStoreConfigProgram extends
    BasePANStoreConfigProgram<PANInterfaceSwitchPortCoreEntity> {
  /**
   * These are the field names that the generic-reference messages update, plus the middle segment
   * of router interface guids.
   */
  private static final String PORTS = "ports";
  private static final String BUNDLED_SWITCH_PORT_REFERENCE = "bundledSwitchPortReference";
  private static final String LOGICAL_INTERFACE = "LogicalInterface";

  /**
   * Returns a one-element list holding the port, or an empty list when no bundled port was
   * obtained. Other mapping errors, such as a non-numeric VLAN tag, are logged and rethrown.
   */
  @Override
  protected List<IEntity> transform(PANInterfaceSwitchPortCoreEntity newObj,
      int customerId, List<SelfDescribingMessageDO> sdms) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(),
        customerId, newObj.getVendorObject().getEntityId());
    List<IEntity> ret = new ArrayList<>();
    try {
      PanInterfaceSwitchPortEntity panSwitchPortEntity = newObj.getVendorObject();
      PanInterfaceSwitchPort interfaceVendor = panSwitchPortEntity.getEntity();
      String managerId = CommonUtils.extractHostname((panSwitchPortEntity).getManagerId());

      String switchPortGuid = generateGuid(managerId, interfaceVendor.getEntityId());
      SwitchPort switchPort;
      boolean aggregatePort = CiscoUtils.isPANAggregatePort(interfaceVendor.getName());

      if (aggregatePort) {
        switchPort = processAggregateEthernetPort(customerId, managerId, interfaceVendor, sdms);
        // Null means the bundled port itself was never fetched or created. A failure after that
        // point still returns the partly filled port.
        if (switchPort == null) {
          return ret;
        }
      } else {
        switchPort = (SwitchPort) sessionUtils.getOrCreateObject(customerId, switchPortGuid,
            ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
        // A model key is fetched or created for the same guid when missing, because setPanDevice
        // later reads switchPort.getModelKey().getKey().
        if (switchPort.getModelKey() == null) {
          switchPort.setModelKey(sessionUtils
              .getOrCreateModelKey(customerId, switchPortGuid, ObjectType.SWITCH_PORT));
        }
        switchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
      }

      switchPort.setPortKey(interfaceVendor.getName());
      switchPort.setManager(getManagerRef(newObj, customerId));
      switchPort.setObjectGuid(switchPortGuid);
      switchPort.setName(interfaceVendor.getName());
      switchPort.setPhysicalAddress(interfaceVendor.getMac());
      switchPort.setDuplex(CiscoUtils.getDuplexType(interfaceVendor.getDuplex()));
      if (NullOrEmpty.isFalse(interfaceVendor.getVirtualWire())) {
        switchPort.setVirtualWire(interfaceVendor.getVirtualWire());
      }
      // An empty state keeps the earlier statuses. UP also sets administrative UP and connected.
      // DOWN sets disconnected but keeps the administrative status. Any other state only sets the
      // operational status.
      if (NullOrEmpty.isFalse(interfaceVendor.getState())) {
        if (OperationalStatus.UP
            .equals(CiscoUtils.getOperationalStatus(interfaceVendor.getState()))) {
          switchPort.setOperationalStatus(
              CiscoUtils.getOperationalStatus(interfaceVendor.getState()));
          switchPort.setAdministrativeStatus(AdministrativeStatus.UP);
          switchPort.setConnected(true);
        } else if (OperationalStatus.DOWN
            .equals(CiscoUtils.getOperationalStatus(interfaceVendor.getState()))) {
          switchPort.setOperationalStatus(OperationalStatus.DOWN);
          switchPort.setConnected(false);
        } else {
          switchPort
              .setOperationalStatus(CiscoUtils.getOperationalStatus(interfaceVendor.getState()));
        }
      }

      try {
        // Numeric speeds are multiplied by one million, so "1000" becomes 1,000,000,000 with
        // status SET. Non-numeric text equal to the AUTO value sets AUTO; other text or null
        // changes nothing.
        if (!NumberUtils.isNumber(interfaceVendor.getSpeed())) {
          if (IfSpeedStatus.AUTO.getValue().equalsIgnoreCase(interfaceVendor.getSpeed())) {
            switchPort.setIfSpeedStatus(IfSpeedStatus.AUTO);
          }
        } else {
          long ifSpeed = Long.parseLong(interfaceVendor.getSpeed());
          switchPort.setIfSpeed(ifSpeed * 1000L * 1000L);
          switchPort.setIfSpeedStatus(IfSpeedStatus.SET);
        }
      } catch (Exception e) {
        // isNumber accepts forms that parseLong rejects, such as "1.5". Those throw here, and the
        // speed is stored as -1.
        switchPort.setIfSpeed(-1L);
        logger.debug("Got unknown IfSpeedBps: {}", interfaceVendor.getSpeed());
      }

      procesVlanPorts(interfaceVendor, switchPort);

      setPanDevice(customerId, interfaceVendor.getDevice().getEntityId(), managerId, switchPort,
          sdms);

      // Reset before the conditional link, so a port with no IP CIDR or logical device loses any
      // earlier router interface.
      switchPort.setRouterInterfaces(new HashSet<>());
      if(interfaceVendor.getIpCidr()!=null){
        if(interfaceVendor.getLogicalDevice() != null){
          setRouterInterface(customerId,interfaceVendor.getLogicalDevice().getEntityId(),managerId,
              switchPort, sdms);
        }
      }

      ret.add(switchPort);

    } catch (Exception e) {
      logger.error("Error in mapping pan switch port", e);
      throw Throwables.propagate(e);
    }

    logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
        this.getClass(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    stopwatch.stop();
    return ret;
  }

  /**
   * Clears the device link. It then loads the canonical PAN device whose type is derived from the
   * device id, and points the port at it. It also appends a message adding this port's key to the
   * device's ports field. A null device id leaves the link empty, and any lookup exception is only
   * logged.
   */
  private void setPanDevice(int customerId, String deviceId, String managerId,
      SwitchPort switchPort, List<SelfDescribingMessageDO> sdms) {
    switchPort.setDevice(null);
    if (deviceId != null) {
      String deviceGuid = generateGuid(managerId, deviceId);
      try {
        logger.info("deviceGuid : {}", deviceGuid);
        PANDevice panDevice = (PANDevice) sessionUtils
            .get(customerId, generateGuid(managerId, deviceId), getDeviceEntityType(deviceId),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (panDevice != null) {
          switchPort.setDevice(Reference.createCanonicalRef(panDevice));
          List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
          fieldUpdateDataList.add(GenericReferenceUtils
              .createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD, PORTS,
                  Lists.newArrayList(switchPort.getModelKey().getKey())));
          sdms.add(GenericReferenceUtils
              .createGenericReferenceSDM(panDevice.getModelKey().getKey(), fieldUpdateDataList,
                  customerId, panDevice.getModelKey().getKey(), currentTime));
          logger.info("Added switch port {} to pan device {}", switchPort.getName(),
              panDevice.getName());
        } else {
          logger.error("Could not find pan device with guid {}", deviceGuid);
        }
      } catch (Exception ex) {
        CommonUtils.logException(logger, ex, "Exception while adding switch port to pan device",
            new HashSet<>());
      }

    }
  }

  /**
   * Links the port to the router interface built from manager, logical device id and port name,
   * but only if that interface already exists. Otherwise nothing is linked on this pass, and
   * errors are only logged.
   */
  private void setRouterInterface(int customerId, String deviceId, String managerId,
      SwitchPort switchPort, List<SelfDescribingMessageDO> sdms) {
    switchPort.setRouterInterfaces(new HashSet<>());
    String riGuid = getRouterInterfaceGuid(managerId, deviceId, switchPort.getName());
    try {
      Reference riRef = sessionUtils.createRef(customerId,riGuid, ObjectType.ROUTER_INTERFACE);
      if (sessionUtils.checkEntityExistence(riRef)) {
        switchPort.addRouterInterface(riRef);
      } else {
        logger.info("Router interface {} not created yet for switch port {}", riGuid,
            switchPort.getName());
      }
    } catch (Exception ex) {
      CommonUtils
          .logException(logger, ex, String.format(
              "Exception while setting router interface %s for switch port %s", riGuid,
              switchPort.getName()));
    }
  }

  /**
   * Fetches or creates the bundled port and refills its active ports from the member names. For
   * each member port already stored, it appends a message pointing that member's bundled port
   * reference here. Missing members are logged and skipped. Any exception is logged and the port
   * built so far is returned, which is null only if it was never obtained.
   */
  private SwitchPort processAggregateEthernetPort(int customerId, String managerId,
      PanInterfaceSwitchPort interfaceVendor,
      List<SelfDescribingMessageDO> sdms) {
    BundledSwitchPort bundledSwitchPort = null;
    try {
      String bundledSwitchPortGuid = generateGuid(managerId, interfaceVendor.getEntityId());
      bundledSwitchPort =
          (BundledSwitchPort) sessionUtils.getOrCreateObject(customerId, bundledSwitchPortGuid,
              ObjectType.BUNDLED_SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());
      if (bundledSwitchPort.getModelKey() == null) {
        bundledSwitchPort.setModelKey(sessionUtils.getOrCreateModelKey(customerId,
            bundledSwitchPortGuid, ObjectType.BUNDLED_SWITCH_PORT));
      }
      bundledSwitchPort.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
      // active ports are rebuilt from the current members
      bundledSwitchPort.getActivePorts().clear();
      if (NullOrEmpty.isFalse(interfaceVendor.getAeMembers())) {
        for (String aeMember : interfaceVendor.getAeMembers()) {
          // Rebuilds the member's entity id as "[device entity id]-[converted member name]" and
          // hashes it with the same manager hostname used for standalone ports.
          String switchPortEntityId = String.format("[%s]-[%s]",
              interfaceVendor.getDevice().getEntityId(),CiscoUtils.getCiscoCatalystPortEntityId(aeMember));
          String switchPortGuid = generateGuid(managerId, switchPortEntityId);
          Reference switchPortRef = sessionUtils.createRefWithName(customerId,switchPortGuid,
              ObjectType.SWITCH_PORT,aeMember);
          if (sessionUtils.checkEntityExistence(switchPortRef)) {
            bundledSwitchPort.addActivePort(switchPortRef);
            List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();
            fieldUpdateDataList.add(GenericReferenceUtils
                .createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD,
                    BUNDLED_SWITCH_PORT_REFERENCE,
                    Lists.newArrayList(bundledSwitchPort.getModelKey().getKey())));
            sdms.add(GenericReferenceUtils
                .createGenericReferenceSDM(switchPortRef.getModelKey().getKey(), fieldUpdateDataList,
                    customerId, switchPortRef.getModelKey().getKey(), currentTime));
          } else {
            logger.error("Switch port with guid {} not created yet, skipping bundled switch port reference", switchPortGuid);
          }
        }
      }
    } catch (Exception ex) {
      CommonUtils.logException(logger, ex, String
          .format("Exception while processing aggregate switch port for switch port %s",
              interfaceVendor.getName()));
    }

    return bundledSwitchPort;
  }

  /**
   * Resets the VLANs, sets the access VLAN to null and sets the mode to OTHER. A positive tag
   * becomes the access VLAN with mode ACCESS, while tag "0" adds nothing. A non-empty port list
   * adds each trimmed id and forces TRUNK. For example, tag "10" with ports [" 20", "30"] gives
   * VLANs 10, 20 and 30, access VLAN 10 and mode TRUNK. Non-numeric entries throw
   * NumberFormatException out of transform.
   */
  private void procesVlanPorts(PanInterfaceSwitchPort interfaceVendor, SwitchPort switchPort) {
    logger.info("Processing vlan ports for SwitchPort {}", interfaceVendor.getEntityId());
    switchPort.setVlans(Sets.newHashSet());
    switchPort.setMode(SwitchPortMode.OTHER);
    switchPort.setAccessVlan(null);
    if (NullOrEmpty.isFalse(interfaceVendor.getTag())) {
      int vlanId = Integer.parseInt(interfaceVendor.getTag());
      if (vlanId > 0) {
        Vlan v = new Vlan();
        v.setStart(vlanId);
        v.setEnd(vlanId);
        switchPort.setAccessVlan(v);
        switchPort.addVlan(v);
        switchPort.setMode(SwitchPortMode.ACCESS);
      }
    }
    if (NullOrEmpty.isTrue(interfaceVendor.getVlanPorts())) {
      logger.info("No port vlans");
      return;
    }

    int[] vlanIds = interfaceVendor.getVlanPorts().stream().map(String::trim)
        .mapToInt(Integer::parseInt).toArray();
    for (int vlanId : vlanIds) {
      Vlan v = new Vlan();
      v.setStart(vlanId);
      v.setEnd(vlanId);
      switchPort.addVlan(v);
    }
    switchPort.setMode(SwitchPortMode.TRUNK);
  }

  @Override
  protected PANInterfaceSwitchPortCoreEntity createCoreEntityInstance() {
    return new PANInterfaceSwitchPortCoreEntity();
  }

  private ObjectType getDeviceEntityType(String deviceId) {
    // device id for virtual series contains type NSXVMSeriesDevice
    if (deviceId.contains("[NSXVMSeriesDevice]")) {
      return ObjectType.PAN_NSX_VMSERIES_DEVICE;
    } else {
      return ObjectType.PAN_PHYSICAL_DEVICE;
    }
  }

  private String getRouterInterfaceGuid(String managerId, String deviceId,
      String switchPortName) {
    // Example: manager "fw1", device "ld1" and port "ethernet1/1" give
    // "[fw1]-[[ld1]-[LogicalInterface]-[ethernet1/1]]".
    return String.format("[%s]-[[%s]-[%s]-[%s]]", managerId, deviceId,LOGICAL_INTERFACE
        ,switchPortName);
  }
}

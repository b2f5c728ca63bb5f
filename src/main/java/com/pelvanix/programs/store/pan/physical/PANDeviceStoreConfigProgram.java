/*
 * Turns one PAN firewall record into a canonical device object in the config store, picking a
 * physical or NSX VM-series device from the record's family. transform checks the management IP,
 * fetches or creates the canonical object, and fills in manager, naming, hardware, logical device,
 * IP and connection fields. For VM-series devices it then searches the customer's NSX fabric
 * agents for one with the same service device IP, links it, and adds a role for this device to
 * that agent's service VMs. transform stores customerId in a field that the fabric agent lookup
 * reads, so the lookup only works after transform has set it.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.pan.PanDevice;
import com.pelvanix.model.pan.PanDeviceEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.PANDevice;
import com.pelvanix.model.pan.core.PANDeviceCoreEntity;
import com.pelvanix.model.pan.core.PANLogicalDevice;
import com.pelvanix.model.pan.core.PANNSXVMSeriesDevice;
import com.pelvanix.model.pan.core.PANPhysicalDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.FabricAgent;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PANDeviceStoreConfigProgram extends
    BasePANStoreConfigProgram<PANDeviceCoreEntity> {
  /**
   * Written by each transform call and read by getFabricAgent, which has no customer parameter.
   */
  private int customerId;
  /**
   * Returns any VMs whose roles changed, followed by the device. Returns an empty list when the IP
   * is missing or malformed. Any exception, including a missing logical device, is logged and
   * rethrown through Throwables.propagate.
   */
  @Override
  protected List<IEntity> transform(PANDeviceCoreEntity newObj, int customerId,
      List<SelfDescribingMessageDO> sdms) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(),
        customerId, newObj.getVendorObject().getEntityId());
    this.customerId = customerId;
    List<IEntity> ret = new ArrayList<>();
    try {
      PanDeviceEntity panDeviceEntity = newObj.getVendorObject();
      PanDevice panDevice = panDeviceEntity.getEntity();
      // The hostname, not the raw manager id, keys the device and logical device guids, as
      // PANLogicalDeviceStoreConfigProgram and PANInterfaceSwitchPortStoreConfigProgram build them.
      String managerId = CommonUtils.extractHostname((panDeviceEntity).getManagerId());
      String entityGuid = generateGuid(managerId, panDeviceEntity.getEntityId());

      String ipAddress = panDevice.getIpAddress();
      // A null address, or one that is neither IPv4 nor IPv6, skips the record entirely and writes
      // nothing.
      if (ipAddress == null || (!IpAddress.isIpV4(ipAddress) && !IpAddress.isIpV6(ipAddress))) {
        logger.error("Invalid IP Address - '{}' for PAN Device with GUID - {}. Ignoring the SDM",
            ipAddress, entityGuid);
        return ret;
      }

      PANDevice panDeviceData;
      String entityType = getEntityType(panDevice);
      // The class passed always pairs with the type string. A family of "VM" gives
      // PANNSXVMSeriesDevice; any other family, or null, gives PANPhysicalDevice.
      if (entityType.equalsIgnoreCase("com.pelvanix.model.core.PANPhysicalDevice.config")) {
        panDeviceData = (PANDevice) ConfigStoreUtils
            .getOrCreateCanonicalObject(configStore, entityGuid, customerId,
                entityType, PANPhysicalDevice.class, currentTime);
      } else {
        panDeviceData =
            (PANDevice) ConfigStoreUtils.getOrCreateCanonicalObject(configStore, entityGuid,
                customerId, entityType, PANNSXVMSeriesDevice.class, currentTime);
      }
      panDeviceData.setManager(getManagerRef(newObj, customerId));
      panDeviceData.setName(panDevice.getHostname());
      panDeviceData.setObjectGuid(entityGuid);
      panDeviceData.setVendorId(panDevice.getSerial());

      // Throws when the record has no logical device, so the whole transform fails.
      setLogicalDevice(customerId, managerId, panDeviceData, panDevice.getLogicalDevice());

      panDeviceData.setVendor(VendorType.pan.getVendorName());
      panDeviceData.setSerial(panDevice.getSerial());
      panDeviceData.setModel(panDevice.getModel());
      panDeviceData.setVersion(panDevice.getSwVersion());

      setIp(panDeviceData, panDevice.getIpAddress());

      // The reference uses the VM-series object type. It is only used below, as the role added to
      // VMs.
      Reference deviceRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId,
          entityGuid, ObjectType.PAN_NSX_VMSERIES_DEVICE, panDevice.getIpAddress());

      // Only VM-series devices get a fabric agent. With no match, the link is cleared so an
      // earlier agent does not stay attached.
      if (panDevice.getIpAddress() != null && panDeviceData instanceof PANNSXVMSeriesDevice) {
        FabricAgent agent = getFabricAgent(panDevice.getIpAddress(), panDeviceData.getManager());
        if (agent != null) {
          ((PANNSXVMSeriesDevice) panDeviceData)
              .setFabricAgent(Reference.createCanonicalRef(agent));
          ret.addAll(setDeviceVMRole(entityGuid, deviceRef, agent.getServiceDevices()));
        } else {
          ((PANNSXVMSeriesDevice) panDeviceData).setFabricAgent(null);
        }
      }

      panDeviceData.setFamily(panDevice.getFamily());

      String connected = panDevice.getConnected();
      // Case-insensitive: "Yes" sets true, while null or any other text sets false.
      panDeviceData.setConnected((connected != null && connected.toLowerCase().equals("yes")));
      ret.add(panDeviceData);
    } catch (Exception e) {
      logger.error("Error in mapping pan device", e);
      throw Throwables.propagate(e);
    }

    logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
        this.getClass(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    stopwatch.stop();
    return ret;
  }

  /**
   * Loads each referenced VM at currentTime and adds deviceRef when the VM has no VM-series device
   * role yet. Only VMs changed this way are returned. A null set gives an empty list, and a VM
   * that cannot be found is logged and skipped.
   */
  private List<IEntity> setDeviceVMRole(String entityGuid, Reference deviceRef,
      Set<Reference> vmsRef) throws Exception {
    List<IEntity> ret = new ArrayList<>();
    if (vmsRef != null) {
      for (Reference vmRef : vmsRef) {
        Optional<VirtualMachineData> vmOp =
            ConfigStoreUtils.retrieveCanonicalObject(configStore, vmRef.getModelKey(),
                VirtualMachineData.class, currentTime);
        if (vmOp.isPresent()) {
          VirtualMachineData vm = vmOp.get();
          if (!VirtualMachineDataHelper.hasRole(vm.getRoles(),
              ObjectType.PAN_NSX_VMSERIES_DEVICE)) {
            vm.addRole(deviceRef);
            ret.add(vm);
          }
        } else {
          logger.error("Failed to find vm {} for pan device {} at time {}", vmRef.getModelKey(),
              entityGuid, currentTime);
        }
      }
    }
    return ret;
  }

  /**
   * Clears the link first. It then points it at the logical device keyed by manager hostname and
   * logical device entity id, or throws when the record names none.
   */
  private void setLogicalDevice(int customerId, String managerId,
      PANDevice panDeviceData, PanReference logicalDevice) {
    panDeviceData.setLogicalDevice(null);
    if(logicalDevice != null){
      Reference logicalDeviceRef = ProgramUtils.createCanonicalRef(configStore,
          customerId, generateGuid(managerId, logicalDevice.getEntityId()),
          PANLogicalDevice.ENTITY_TYPE);
      panDeviceData.setLogicalDevice(logicalDeviceRef);
      return;
    }
    throw new RuntimeException("Logical Device not set for Pan device " + panDeviceData.getObjectGuid());
  }

  private void setIp(PANDevice panDeviceData, String ipAddress) {
    // Cleared first so a null address leaves no earlier value. A non-null address is stored as a
    // single host: a /32 prefix for IPv4, /128 for IPv6.
    panDeviceData.setIpAddress(null);
    if(ipAddress != null){
      panDeviceData.setIpAddress(IpAddress.create(ipAddress, IpAddress.isIpV6(ipAddress) ? 128 : 32, IPAddressType.ENDPOINT));
    }
  }

  /**
   * Scans every latest canonical NSX fabric agent for the stored customerId and returns the first
   * whose service device IP text equals ipAddress exactly, or null. An agent qualifies only if it
   * has no partner service agent, or if that partner's key equals the manager's key. Store errors
   * are logged and rethrown.
   */
  private FabricAgent getFabricAgent(String ipAddress, Reference manager) {
    FabricAgent ret = null;
    try {
      Iterable<FabricAgent> fabricAgents = ConfigStoreUtils.retrieveAllLatest(configStore,
          BaseCoreEntity.PropertyName._canonical.name(),
          ObjectType.NSX_FABRIC_AGENT.getNumber(), FabricAgent.class, customerId);
      for (FabricAgent fabricAgent : fabricAgents) {
        if (fabricAgent.getPartnerServiceAgent() == null
            || fabricAgent.getPartnerServiceAgent().getModelKey().getKey()
            .equals(manager.getModelKey().getKey())) {
          IpAddress deviceIP = fabricAgent.getServiceDeviceIp();
          if (deviceIP != null && ipAddress.equals(deviceIP.getIpAddress())) {
            ret = fabricAgent;
            break;
          }
        }
      }
    } catch (Exception e) {
      logger.error(String
          .format("Failed to fetch FabricAgent. ipAddr: %s , manager: %s", ipAddress,
              manager.getModelKey().getKey()), e);
      throw Throwables.propagate(e);
    }
    return ret;
  }

  /**
   * For example, "vm" or "VM" gives the VM-series type string, while "pa" or null gives the
   * physical one.
   */
  private String getEntityType(PanDevice panDevice) {
    String entityType;
    if ("vm".equalsIgnoreCase(panDevice.getFamily())) {
      entityType = "com.pelvanix.model.core.PANNSXVMSeriesDevice.config";
    } else {
      entityType = "com.pelvanix.model.core.PANPhysicalDevice.config";
    }
    return entityType;
  }

  @Override
  protected PANDeviceCoreEntity createCoreEntityInstance() {
    return new PANDeviceCoreEntity();
  }


}

/*
 * Turns one vendor cloud VM record into a canonical CloudVirtualMachine, fetched or created
 * through sessionUtils under a GUID derived from the vendor type and entity id, and returns it as
 * the only entity in a list. transform first saves the customer id and vendor type in fields, and
 * the helpers below read those fields, so they give correct results only when called from within
 * transform after that step. Memory and CPU come from lookups keyed by the VM size. NIC references
 * are built for every NIC id, while the network reference is set only when that network already
 * exists.
 */
package com.pelvanix.programs.store.cloud;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cloud.CloudVMExtended;
import com.pelvanix.model.cloud.core.CloudVirtualMachine;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudVMStoreConfigProgram extends BaseCloudStoreConfigProgram {

  /**
   * GB-to-MB factor for getMemory; a size lookup of 4 becomes 4 * 1024 = 4096 MB.
   */
  private static final int UNIT_GB_TO_MB = 1024;

  /**
   * Both fields are overwritten at the start of each transform call and read by processNetwork,
   * getVnics, getMemory and getCpuInfo.
   */
  private int customerId;
  private String vendorType;
  private final static int RETRY_COUNT = 2;

  /**
   * Transforms Vendor object to Canonical object
   */
  @Override
  protected List<IEntity> transform(BaseCoreEntity newObj, int customerId,
      List<SelfDescribingMessageDO> sdms) {

    this.customerId = customerId;

    // Cache current object
    BaseEntity cloudVMVendorObj = newObj.getVendorObject();
    logger.info("Invoked the transform for CloudVMStoreConfigProgram cid:{}", customerId);

    // Extract vendor data
    vendorType = cloudVMVendorObj.getVendorType();
    try {

      // Create canonical object and set base properties
      String vmGuid = getCloudUtils()
          .getCloudEntityGuid(vendorType, ObjectType.CLOUD_VIRTUAL_MACHINE, cloudVMVendorObj.getEntityId());
      List<IEntity> entities = Lists.newArrayList();
      CloudVMExtended vmExt = getCloudUtils().getCloudVM(cloudVMVendorObj.getEntityData());
      ObjectType vmOT = getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_VIRTUAL_MACHINE, vendorType);
      // Returns the stored canonical VM for this GUID or a new one; the setters below overwrite
      // its fields with the current vendor values.
      CloudVirtualMachine cloudVM = (CloudVirtualMachine) sessionUtils
          .getOrCreateObject(customerId, vmGuid, vmOT, CANONICAL);

      // Set base properties user for all cloud object
      cloudVM.setVendorId(vmExt.getId());
      cloudVM.setRegion(vmExt.getRegion());
      cloudVM.setInstanceType(vmExt.getSize());
      cloudVM.setName(vmExt.getName());
      cloudVM.setTags(convertToGenericTags(getCloudUtils().getMapfromProtoEntries(vmExt.getTagsList())));
      // NIC references are created without checking that the NIC entities exist, unlike the
      // network reference in processNetwork.
      cloudVM.setVnics(getVnics(vmExt));

      // Set the vm runtime information
      ServerRuntime svrRuntime = new ServerRuntime();
      svrRuntime.setPowerState(vmExt.getPowerState());
      cloudVM.setRuntime(svrRuntime);

      // Set resource information
      cloudVM.setMemoryMB(getMemory(vmExt));
      cloudVM.setCpuInfo(getCpuInfo(vmExt));
      cloudVM.setManager(getManagerRef(newObj, customerId));

      // Set additional properties
      cloudVM.setOsFullName(vmExt.getOsType());
      cloudVM.setProvisionedState(vmExt.getState());

      // Network processing
      processNetwork(vmExt.getCloudNetwork(), cloudVM, vmGuid, vmOT, sdms);

      // Set entity and return
      entities.add(cloudVM);
      return entities;
    } catch (Exception e) {
      CommonUtils.logException(logger, e,
          String.format("Error transforming cloud VM, cid %s", customerId));
      // Any failure is logged with the customer id and rethrown unchecked, so no partial entity
      // list is returned.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Processes cloud network reference and set it in CloudVM entity
   */
  private void processNetwork(String cloudNetwork, CloudVirtualMachine cloudVM,
      String vmGuid, ObjectType vmOT, List<SelfDescribingMessageDO> sdms) throws Exception{
    String networkGuid = getCloudUtils()
        .getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK, cloudNetwork);
    ObjectType networkOT = getCloudObjectMapper()
        .getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType);
    Reference networkRef = sessionUtils.createRef(customerId, networkGuid, networkOT);
    // If the network is not known, cloudNetwork is left untouched, so a VM fetched from the store
    // keeps whatever reference it already had.
    if(sessionUtils.checkEntityExistence(networkRef)) {
      cloudVM.setCloudNetwork(networkRef);
    }
  }

  private Set<Reference> getVnics(CloudVMExtended cloudVMExtended) {
    Set<Reference> refs = new HashSet<>();
    // An empty NIC id list gives an empty set.
    for (String vnicID : cloudVMExtended.getNicIdsList()) {
      String vnicGuid = getCloudUtils()
          .getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK_INTERFACE, vnicID);
      refs.add(sessionUtils.createRef(customerId, vnicGuid,
          getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK_INTERFACE, vendorType)));
    }

    return refs;
  }

  /**
   * Returns the vm memory size in MB
   */
  private int getMemory(CloudVMExtended cloudVMExtended) {
    // The size-based memory lookup is scaled by 1024 and cast to int; e.g. 16 becomes 16384.
    return (int) (UNIT_GB_TO_MB * getCloudUtils()
        .getCloudVMMemory(vendorType, cloudVMExtended.getSize(), customerId));
  }

  /**
   * Returns the vm cpu size
   */
  private CPUInfo getCpuInfo(CloudVMExtended cloudVMExtended) {
    // Only the core count is filled in; other CPUInfo fields keep whatever a new CPUInfo holds.
    int cpuCore = getCloudUtils()
        .getCloudVMCpu(vendorType, cloudVMExtended.getSize(), customerId);
    CPUInfo cpuInfo = new CPUInfo();
    cpuInfo.setCpuCores(cpuCore);
    return cpuInfo;
  }
}

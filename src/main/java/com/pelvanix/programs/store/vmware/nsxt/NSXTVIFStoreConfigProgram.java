/*
 * Turns one NSX-T virtual interface record into model updates that tie a NIC to its logical ports
 * and layer-2 network. transform decodes the record into a Vif protobuf. Depending on the cloud
 * feature flag and the manager type from the record's associated entities, it then takes either
 * the AWS path, which looks up or builds an AWS interface and its runtime, or the vCenter path,
 * which finds the matching Vnic. Both paths pass the NIC to lPortAttachmentHandling, which links
 * it to each attached logical port, updates its layer-2 network and IP addresses, and appends
 * change messages to the caller's sdms list. The two instance fields carry the associated-entity
 * values from extractAssociatedEntities to the later steps of the same call.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.vmware.nsx.model.IpAddressInfo;
import com.vmware.nsx.model.VirtualNetworkInterface;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.LogicalPortAttachment;
import com.pelvanix.dp.nsxt.Vif;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.aws.core.AwsInterfaceRuntime;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.LPortAttachmentMapping;
import com.pelvanix.model.protobufs.NNICL2Mapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.nsx.mapper.VifToVnicMapper;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Changed entities are returned from transform, while change messages are only ever appended to
 * the sdms list passed in by the caller.
 */
public class NSXTVIFStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

  /**
   * Both fields are set by extractAssociatedEntities for each Vif, from its own associated
   * entities; a Vif that names no manager type is a vcenter one.
   */
  private String managed_by_server;
  /**
   * Read by setLogicalPortForVifAWS, createInterface and generateSDMToCreateRefInLP. When
   * enableNsxCloud is false, neither field is reset for the new Vif.
   */
  private String manager_type = ModelConstants.NSXTConstants.NSXTSupportedManagerTypes.vcenter.name();

  @Override
  protected List<IEntity> transform(
      BaseNsxtCoreEntity newObj, int customerId, List sdms) {
    // Runs before setLogicalPort and generateSDMToCreateRefInLP, both of which branch on
    // enableNsxCloud.
    loadNsxCloudFeatureFlag();
    List<IEntity> ret = new ArrayList<>();
    NSXTEntity nsxtEntity = newObj.getVendorObject();
    logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
    // The hostname part of the manager id is combined with NSX ids through GenericGuid to build
    // the guids of fabric nodes and logical ports.
    String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());

    try {
      // The entity data holds a Base64-encoded serialized Vif. Each path later parses the JSON
      // form of that Vif, taken from getJsonVif, into a VirtualNetworkInterface.
      Vif vif = Vif.newBuilder().mergeFrom(Base64.decodeBase64(nsxtEntity.getEntityData().getBytes())).build();
      ret.addAll(setLogicalPort(customerId, managerId, vif, sdms, nsxtEntity));
    } catch (Exception e) {
      logger.error("Error setting logical port for vif={}", nsxtEntity.getEntityId());
      // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in
      // RuntimeException. A failing record therefore fails the whole transform rather than
      // returning a partial list.
      throw Throwables.propagate(e);
    }

    return ret;
  }

  private List<IEntity> setLogicalPort(int customerId, String managerId, Vif vifproto, List sdms, NSXTEntity nsxtEntity) throws Exception{
    if(enableNsxCloud) {
      extractAssociatedEntities(nsxtEntity);
      // valueOf throws IllegalArgumentException when manager_type is not a constant name, and
      // transform logs and rethrows it. For example, "aws" takes the AWS path, while "vcenter" or
      // any other constant takes the vCenter path.
      switch (ModelConstants.NSXTConstants.NSXTSupportedManagerTypes.valueOf(manager_type)) {
        case aws:
          return setLogicalPortForVifAWS(customerId, managerId, vifproto, sdms);
        default:
          return setLogicalPortForVif(customerId, managerId, vifproto, sdms);
      }
    }
    return setLogicalPortForVif(customerId, managerId, vifproto, sdms);
  }

  private void extractAssociatedEntities(NSXTEntity nsxtEntity) {
    List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();
    // Resetting at the start of each Vif keeps values from an earlier record from carrying over.
    managed_by_server = null;
    manager_type = ModelConstants.NSXTConstants.NSXTSupportedManagerTypes.vcenter.name();
    for (KeyValue kv : kvs) {
      String value = kv.getValue();
      // Empty values are skipped, so the field keeps its value from the lines above.
      if(NullOrEmpty.isTrue(value)) {
        continue;
      }
      String key = kv.getKey();
      // When a key repeats, the last non-empty value wins.
      switch (key) {
        case "managed_by_server": managed_by_server = value;
          break;
        case "manager_type": manager_type = value;
          break;
        default:
          logger.error("Unhandled key encountered of type {} of NSXT Vif {} in associated entities", key, nsxtEntity.getEntityId());
      }
    }
  }

  /**
   * Looks up the AWS instance and interface by guids derived from managed_by_server and the Vif. A
   * missing interface or runtime is built here, and the instance gets a reference to the
   * interface.
   */
  private List<IEntity> setLogicalPortForVifAWS(int customerId, String managerId, Vif vifproto, List sdms) throws Exception {
    // The AWS path needs managed_by_server from the associated entities. If the Vif names none,
    // this fails with NullPointerException.
    Preconditions.checkNotNull(managed_by_server);
    List<IEntity> ret = new ArrayList<>();
    VirtualNetworkInterface vif = NSXTCustomObjectMapper.getNSXTCustomMapper().readValue(vifproto.getJsonVif(), VirtualNetworkInterface.class);
    // The lookup may yield null. That case is handled below, where the instance is only updated
    // and returned when it exists.
    AWSInstanceData instanceData = (AWSInstanceData) sessionUtils.get(customerId,
            AWSUtils.getObjectGuid(managed_by_server, vif.getOwnerVmId()), ObjectType.AWS_INSTANCE,
            BaseCoreEntity.PropertyName._canonical.name()).get();
    String awsInterfaceGuid = getAWSVmGuid(vif, managed_by_server);
    AwsInterface awsInterface = (AwsInterface) sessionUtils.get(customerId, awsInterfaceGuid, ObjectType.AWS_INTERFACE, BaseCoreEntity.PropertyName._canonical.name()).get();
    boolean interfaceCreated = false;
    if(awsInterface == null) {
      logger.warn("awsInterface not found for vif externalId:{}", vif.getExternalId());
      awsInterface = createInterface(customerId, awsInterfaceGuid, instanceData, vif);
      interfaceCreated = true;
      logger.info("awsInterface added with model key:{}",
              awsInterface.getModelKey().getKey());
    }

    // For a newly built interface, this lookup uses the model key that createInterface assigned.
    AwsInterfaceRuntime awsInterfaceRuntime = (AwsInterfaceRuntime) session.get(awsInterface.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();

    if(awsInterfaceRuntime == null) {
      awsInterfaceRuntime = createInterfaceRuntime(customerId, awsInterface);
    }

    if(instanceData != null) {
      instanceData.addVnic(Reference.createRef(awsInterface.getModelKey(), awsInterface.getObjectGuid(), BaseCoreEntity.PropertyName._canonical.name()));

      ret.add(instanceData);
    }
    ret.add(awsInterfaceRuntime);
    List<LogicalPortAttachment> lportAttachmentList = vifproto.getLportAttachmentsList();
    if(NullOrEmpty.isFalse(lportAttachmentList)) {
      lPortAttachmentHandling(customerId, managerId, sdms, ret, vif, awsInterface, lportAttachmentList);
    }
    // A PARENT attachment has already added the NIC inside lPortAttachmentHandling, so this check
    // prevents a second copy. An interface that already existed is returned only through such an
    // attachment.
    if(interfaceCreated && !ret.contains(awsInterface)) {
      ret.add(awsInterface);
    }
    return ret;
  }

  private void lPortAttachmentHandling(int customerId, String managerId, List sdms, List<IEntity> ret,
                                       VirtualNetworkInterface vif, NumberedNetworkInterface numberedNetworkInterface,
                                       List<LogicalPortAttachment> lportAttachmentList)
          throws InterruptedException, ExecutionException {
    // For each attachment, a PARENT one links the NIC to its logical port and layer-2 network and
    // adds the NIC to ret. A CHILD one only emits a message marking the NIC as parent NIC. Any
    // other vif type produces nothing.
    for(LogicalPortAttachment lpa: lportAttachmentList) {
      Reference lpRef = (Reference)sessionUtils.createRef(customerId, new GenericGuid(lpa.getLportId(), managerId).getGuid(), ObjectType.NSXT_LOGICAL_PORT);
      // lp may be null here. l2Mapping then treats the port as having no layer-2 network.
      NSXTLogicalPort lp = (NSXTLogicalPort) session.get(lpRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if(lpa.getVifType().equals("PARENT")) {
        Reference l2Ref = l2Mapping(customerId, managerId, sdms, vif, numberedNetworkInterface, lpa, lpRef, lp);
        // This is set only after l2Mapping returns, because l2Mapping reads the NIC's previous
        // layer-2 reference to decide on a REMOVE message. The returned value can be null, which
        // clears the reference.
        numberedNetworkInterface.setLayer2Network(l2Ref);
        try {
          // A failure here is only logged, and the NIC is still returned with its previous
          // addresses.
          Set<IpAddress> ipAddresses = getIpAddressesForNIC(numberedNetworkInterface, vif);
          numberedNetworkInterface.setIpAddresses(ipAddresses);
        } catch (Exception e){
          logger.info("Error while computing ipaddresses for NICs {} from vif", numberedNetworkInterface.getModelKey());
        }
        // Each PARENT attachment adds the NIC again, so a Vif with two PARENT attachments puts it
        // in ret twice.
        ret.add(numberedNetworkInterface);
      } else {
        if("CHILD".equals(lpa.getVifType())) {
          logger.info("Adding NICs {} as parent NIC to logicalPort {}", numberedNetworkInterface.getName(), lpa.getLportId() );
          sdms.add(generateSDMToCreateRefInLP(customerId, managerId, numberedNetworkInterface.getObjectGuid(), lpa, true));
        }
      }
    }
  }

  /**
   * The vCenter path locates the Vnic through the fabric node that the Vif's host id maps to. A
   * Vif with no matching Vnic yields an empty list and no messages.
   */
  private List<IEntity> setLogicalPortForVif(int customerId, String managerId, Vif vifproto, List sdms) throws Exception{
    VifToVnicMapper vifToVnicMapper = new VifToVnicMapper(managerId, session, logger);
    VirtualNetworkInterface vif = NSXTCustomObjectMapper.getNSXTCustomMapper().readValue(vifproto.getJsonVif(), VirtualNetworkInterface.class);

    String nodeGuid = new GenericGuid(vif.getHostId(), managerId).getGuid();
    // getOrCreateModelKey gives a key even for a fabric node not seen before, in which case the
    // session lookup below can return null.
    ModelKey fnMK = sessionUtils.getOrCreateModelKey(customerId, nodeGuid, ObjectType.NSXT_FABRIC_NODE);
    NSXTFabricNode fn = (NSXTFabricNode)session.get(fnMK, BaseCoreEntity.PropertyName._canonical.name()).get();

    Vnic vnic = vifToVnicMapper.getVnicForVif(customerId, vifproto.getManagedByServer(), vifproto.getInstanceUuid(), vif.getDeviceKey(), fn);

    if(vnic == null) {
      logger.warn("Vnic not found for vif externalId:{}", vif.getExternalId());
      return Collections.emptyList();
    }
    List<IEntity> ret = new ArrayList<>();
    List<LogicalPortAttachment> lportAttachmentList = vifproto.getLportAttachmentsList();
    // Attachments are processed only when the Vnic found carries the same NIC id as the Vif's
    // device key. Otherwise the method returns an empty list.
    if (vnic.getNicId().equals(vif.getDeviceKey()) && NullOrEmpty.isFalse(lportAttachmentList)) {
      lPortAttachmentHandling(customerId, managerId, sdms, ret, vif, vnic, lportAttachmentList);
    }
    return ret;
  }

  /**
   * Records the logical port and attachment id on the NIC, emits the logical-port reference
   * message, and emits layer-2 mapping messages. It returns the port's layer-2 reference, or null
   * when the port or its network is unknown. For example, if the old reference is A and the port
   * now points at B, it emits ADD for B and REMOVE for A and returns B. If both are A, only ADD is
   * emitted.
   */
  private Reference l2Mapping(int customerId, String managerId, List sdms, VirtualNetworkInterface vif, NumberedNetworkInterface vnic, LogicalPortAttachment lpa, Reference lpRef, NSXTLogicalPort lp) throws InterruptedException, ExecutionException {
    vnic.setLp(lpRef);
    vnic.setLportAttachmentId(vif.getLportAttachmentId());

    try {
		IEntityAssociationService.EntityMap entityMap = new EntityAssociationService.EntityMap( session );
		// A failure here is only logged as a warning, so the rest of the mapping still proceeds.
		entityMap.add(customerId, "interfaceToNicIdAssociationEntity", vif.getLportAttachmentId(), vnic.getModelKey(), ObjectType.INTERFACE_TO_NIC_ID_ASSOCIATION);
	} catch (Exception e) {
		logger.warn("Error in creating id association entity from InterfaceId to Nic");
	}

    // false marks the NIC as attached directly, unlike the CHILD case in lPortAttachmentHandling,
    // which passes true.
    sdms.add(generateSDMToCreateRefInLP(customerId, managerId, vnic.getObjectGuid(), lpa, false));

    Reference l2Ref = null;
    Reference oldL2Ref = vnic.getLayer2Network();
    // l2Ref is taken from the port even when the Layer2Network entity is missing, in which case no
    // ADD message is emitted.
    if(lp!=null && lp.getLayer2Network() != null) {
      l2Ref = lp.getLayer2Network();
      Layer2Network l2Network = (Layer2Network)session.get(l2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if(l2Network != null) {
        sdms.add(NSXTSdmUtils.createNNICL2MappingSDM(l2Network.getVendorId(), l2Ref.getModelKey(), vnic.getModelKey(), NNICL2Mapping.NNICL2MappingType.ADD, customerId, currentTime));
      }
    }

    // This also fires when l2Ref is null, for example when the port was not found, so the NIC is
    // unmapped from its old network.
    if(oldL2Ref != null && !oldL2Ref.equals(l2Ref)) {
      logger.info("Old L2 MK {} in VNIC {}", oldL2Ref.getModelKey(), vnic.getModelKey());
      Layer2Network oldl2Network = (Layer2Network)session.get(oldL2Ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
      if(oldl2Network!=null) {
        sdms.add(NSXTSdmUtils.createNNICL2MappingSDM(oldl2Network.getVendorId(), oldL2Ref.getModelKey(), vnic.getModelKey(), NNICL2Mapping.NNICL2MappingType.REMOVE, customerId, currentTime));
      }
    }
    return l2Ref;
  }

  private String getAWSVmGuid(VirtualNetworkInterface nsxtvif, String accountId) {
    // Colons in the external id become commas before the guid is built, so "a:b" is used as "a,b".
    return AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_INTERFACE, nsxtvif.getExternalId().replace(':',','));
  }

  /**
   * Builds a new AWS interface whose interface name, NIC id and attachment id all come from the
   * Vif's lport attachment id. The display name is set only when the instance is known. The
   * interface references its instance and account manager, both derived from managed_by_server.
   */
  private AwsInterface createInterface(int customerId, String awsInterfaceGuid, AWSInstanceData instanceData, final VirtualNetworkInterface vif) throws Exception {
    AwsInterface awsInterface = new AwsInterface();
    if(null != instanceData) {
      awsInterface.setName(
              ProgramFunctions.getServerNetworkInterfaceName(instanceData.getName(), vif.getLportAttachmentId()));
    }
    awsInterface.setInterfaceName(vif.getLportAttachmentId());
    awsInterface.setNicId(vif.getLportAttachmentId());
    awsInterface.setDescription(vif.getDescription());
    awsInterface.setLportAttachmentId(vif.getLportAttachmentId());
    awsInterface.setObjectGuid(awsInterfaceGuid);
    setIpAddress(awsInterface, vif);
    // 615 is the entity type id of an AWS interface
    ModelKey aiMK = ModelKey.create(customerId, ObjectType.AWS_INTERFACE_VALUE, ((Pair<Long, ?>) configStore.getOrCreateObjectIdWithStatus(customerId, awsInterfaceGuid).get()).getLeft());
    Reference awsInstanceRef = sessionUtils.createRef(customerId,
            AWSUtils.getObjectGuid(managed_by_server, vif.getOwnerVmId()), ObjectType.AWS_INSTANCE);
    awsInterface.setModelKey(aiMK);
    awsInterface.setVirtualMachine(awsInstanceRef);
    Reference awsAccountManagerRef = sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(managed_by_server, ObjectType.AWS_ACCOUNT_MANAGER, ""), ObjectType.AWS_ACCOUNT_MANAGER);
    awsInterface.setManager(awsAccountManagerRef);
    return awsInterface;
  }

  /**
   * The runtime shares the interface's model key and copies its name, description, guid and
   * manager.
   */
  private AwsInterfaceRuntime createInterfaceRuntime(int customerId, AwsInterface awsInterface) throws Exception {
    AwsInterfaceRuntime awsInterfaceRuntime = new AwsInterfaceRuntime();
    awsInterfaceRuntime.setName(awsInterface.getName());
    awsInterfaceRuntime.setDescription(awsInterface.getDescription());
    awsInterfaceRuntime.setObjectGuid(awsInterface.getObjectGuid());
    awsInterfaceRuntime.setModelKey(awsInterface.getModelKey());
    awsInterfaceRuntime.setManager(awsInterface.getManager());
    // The GO and FW translation references are both derived from the interface's model key string.
    String translationEntityGuid = VnicRuntime.getGOTransGuid(awsInterface.getModelKey().getKey());
    awsInterfaceRuntime.setGoTransEntity(sessionUtils.createRef(customerId, translationEntityGuid, ObjectType.VNIC_GO_TRANSLATION_ENTITY));
    awsInterfaceRuntime.setFwTransEntity(sessionUtils.createRef(customerId, VnicRuntime.getFWTransGuid(awsInterface.getModelKey().getKey()), ObjectType.VNIC_FW_TRANSLATION_ENTITY));
    return awsInterfaceRuntime;
  }

  private SelfDescribingMessageDO generateSDMToCreateRefInLP(int customerId, String managerId, String nicObjectGuid, LogicalPortAttachment lpa, boolean isParentNic){
    logger.info("Emitting a CREATE_REF_IN_LP SDM for NIC with guid {}", nicObjectGuid);
    // The logical port guid is built the same way as lpRef in lPortAttachmentHandling, so both
    // refer to the same port.
    LPortAttachmentMapping.Builder lpMap =  LPortAttachmentMapping.newBuilder()
            .setNicId(nicObjectGuid)
            .setLogicalPortId(new GenericGuid(lpa.getLportId(), managerId).getGuid())
            .setIsParentNic(isParentNic);
    // manager_type holds the value from the latest extractAssociatedEntities call, which is the
    // current Vif's value only while the cloud flag is on.
    if(enableNsxCloud && NullOrEmpty.isFalse(manager_type)) {
      lpMap.setNicType(manager_type);
    }
    // Each message carries exactly one payload, the serialized mapping, and is stamped with
    // currentTime.
    return SelfDescribingMessageDO.newBuilder()
            .setCustomerId(customerId)
            .setType("com.pelvanix.model.change.MapVif")
            .setSourceId(this.getClass().getName())
            .setHashKey("LogicalPort")
            .setTimestamp(currentTime)
            .addPayloads(lpMap.build().toByteString())
            .build();
  }

  /**
   * Null entries and empty strings are skipped. Every remaining address is added with prefix
   * length 32.
   */
  private void setIpAddress(final AwsInterface awsInterface,
                            final VirtualNetworkInterface vif) {
    List<IpAddressInfo> ipInfoList = vif.getIpAddressInfo();
    if(NullOrEmpty.isFalse(ipInfoList)) {
      for(IpAddressInfo ipInfo : ipInfoList) {
        if(null != ipInfo) {
          for (String ipAddress : ipInfo.getIpAddresses()) {
            if (NullOrEmpty.isFalse(ipAddress)) {
              awsInterface.addIpAddress(ipAddress, 32);
            }
          }
        }
      }
    }
  }

  private Set<IpAddress> getIpAddressesForNIC(NumberedNetworkInterface nic, VirtualNetworkInterface vif) {
    Set<IpAddress> nicIpAddressesFromVif = new HashSet<>();
    // Only addresses from sources other than vifNsxt and ipfix count as already known, so a Vif
    // address matching one of them is not added again.
    Set<String> currentIpAddresses = nic.getIpAddresses().stream().filter(ipAddress -> !(ipAddress.getSource() == IpAddress.IpAddressSource.vifNsxt || ipAddress.getSource() == IpAddress.IpAddressSource.ipfix)).map(ipAddress -> ipAddress.getIpAddress()).collect(Collectors.toSet());
    if(NullOrEmpty.isFalse(vif.getIpAddressInfo())) {
      vif.getIpAddressInfo().forEach((ipAddressInfo) -> {
        if (NullOrEmpty.isFalse(ipAddressInfo.getIpAddresses())) {
          ipAddressInfo.getIpAddresses().forEach((ipAddress) -> {
            // Non-IPv4 addresses reported by the Vif are ignored.
            if (IpAddress.isIpV4(ipAddress)) {
              if (!currentIpAddresses.contains(ipAddress)) {
                IpAddress ipaddress = IpAddress.create(ipAddress, 32, IPAddressType.ENDPOINT);
                ipaddress.setSource(IpAddress.IpAddressSource.vifNsxt);
                nicIpAddressesFromVif.add(ipaddress);
              }
            }
          });
        }
      });
    }

    Set<IpAddress.IpAddressSource> excludeIpSources = new HashSet<>();
    excludeIpSources.add(IpAddress.IpAddressSource.vifNsxt);
    // ipfix entries survive only when the Vif contributed no new address.
    if(NullOrEmpty.isFalse(nicIpAddressesFromVif)) {
      excludeIpSources.add(IpAddress.IpAddressSource.ipfix);
    }

    Set<IpAddress> ipAddresses = nic.getIpAddresses().stream().filter(ipAddress -> !excludeIpSources.contains(ipAddress.getSource())).collect(Collectors.toSet());
    ipAddresses.addAll(nicIpAddressesFromVif);
    return ipAddresses;
  }
}

/*
 * Converts one stored NSX-T transport node record, made of JSON entity data plus key/value
 * associated entities, into model entities. These are the transport node, its fabric node, host
 * virtual switches, transport-VLAN L2 networks, node file systems and, when the KVM/bare-metal
 * flags allow it, host interfaces. transform resolves transport zones first and then walks the
 * associated key/values to collect base64 protobuf and JSON payloads. It processes them in a fixed
 * order, because later steps read the hostVirtualSwitchMap and fabric node that earlier steps
 * fill. Side messages go into the shared sdms list: deferred field references for zones not stored
 * yet, messages from generateDeleteSDMs for references that disappeared, custom events and status
 * events. postExecute later scans change messages for vmknic creates or renames and adds
 * denormalization messages for the entities associated with them.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vmware.nsx.model.TransportNode;
import com.vmware.nsx.model.TransportZoneEndPoint;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.EdgeNodeVMDeploymentInfo;
import com.pelvanix.dp.nsxt.NSXTHostSwitch;
import com.pelvanix.dp.nsxt.NSXTHostSwitches;
import com.pelvanix.dp.nsxt.NSXTNodeInterfaces;
import com.pelvanix.dp.nsxt.NamedTeamPolicyData;
import com.pelvanix.dp.nsxt.RemoteTunnelEndpoint;
import com.pelvanix.dp.nsxt.TransportNodeData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NodeFileSystem;
import com.pelvanix.model.core.NodeStatusProperty;
import com.pelvanix.model.core.PhysicalServer;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.DenormalizationEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTHostVirtualSwitch;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNodeTeamPolicy;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportZone;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.GenericReferenceMapping;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.NSXProgramUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXTTransportNodeStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

   /**
    * Replaced on every transform call and bound to that call's session, mapper and customerId, so
    * storeInterfaces and the RTEP step use the helper built earlier in the same call.
    */
   private NetworkInterfaceHelper networkInterfaceHelper;
   private static final String HOST_SWITCH_KEY = "hostSwitch";
   public static final String ENABLED = "ENABLED";

   /**
    * Builds the entity list for one transport node. Transport node entities come from
    * getOrCreateObject, so existing stored objects are updated in place rather than replaced. The
    * result holds the host switches, then the transport node, and ends with the fabric node;
    * helper methods add VLANs, file systems, interfaces and hosts along the way. Any exception,
    * including checked protobuf and JSON parse failures, is rethrown unchecked through
    * Throwables.propagate, so one bad record fails the whole transform.
    */
   @Override
   protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
      // Runs before anything else so the per-customer flags read later (enableKvm, enableBm,
      // breakVcDependency) match this customer.
      loadFeatureFlags(customerId);
      List<IEntity> ret = new ArrayList<IEntity>();
      NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();

      logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
      try {
         // Only the hostname part of the manager id goes into every guid below, so the same vendor
         // id under two managers yields two different objects.
         String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
         NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();

         networkInterfaceHelper = new NetworkInterfaceHelper(sessionUtils, session, configStore, mapper, customerId);

         TransportNode vendorObj = mapper.readValue(nsxtEntity.getEntityData(), TransportNode.class);

         String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, vendorObj.getId(), managerId);
         NSXTTransportNode tn = (NSXTTransportNode) this.sessionUtils.getOrCreateObject(customerId,
                 guid, ObjectType.NSXT_TRANSPORT_NODE, BaseCoreEntity.PropertyName._canonical.name());
         Reference managerRef = getManagerRef(newObj, customerId);
         tn.setManager(managerRef);
         tn.setName(vendorObj.getDisplayName());
         tn.setMaintenanceMode(vendorObj.getMaintenanceMode());
         tn.setVendorId(vendorObj.getId());

         // Uses the transport node's own vendor id with the fabric node object type, which is how
         // a transport node and its fabric node are paired.
         String fabricGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_FABRIC_NODE, vendorObj.getId(), managerId);
         Reference fabricNodeRef =  sessionUtils.createRef(customerId, fabricGuid, ObjectType.NSXT_FABRIC_NODE);

         tn.setFabricNode(fabricNodeRef);

         // An object that already carries a model key keeps it; only a new object gets one created
         // for its guid.
         ModelKey tnMK = tn.getModelKey();
         if (tnMK == null) {
            tnMK = this.sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.NSXT_TRANSPORT_NODE);
         }
         tn.setModelKey(tnMK);
         Set<String> tzMks = Sets.newHashSet();
         Set<Reference> tzRefs = Sets.newHashSet();
         Set<String> vlanSwitchNames = Sets.newHashSet();

         List<KeyValue> associatedEntities = nsxtEntity.getAssociatedEntities();
         // Besides returning the zone ids, this call adds the VLAN host switch names carried in
         // tn_data to vlanSwitchNames.
         Set<String> tzIds = getTzIds(vendorObj, associatedEntities, vlanSwitchNames);
         Map<String, Set<String>> switchNameToTZIds = new HashMap<>();
         // Each zone id is split by whether the zone is already stored. For example, if zone A is
         // stored and zone B is not, tzRefs ends as {A} and tzMks as {B}.
         for (String tz : tzIds) {
            String tzGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_ZONE, tz, managerId);
            Reference reference = sessionUtils.createRef(customerId, tzGuid, ObjectType.NSXT_TRANSPORT_ZONE);
            // A failed zone lookup is logged and the zone is added to tzMks, so it is deferred like
            // a zone that is not stored yet.
            try {
               NSXTTransportZone entity = (NSXTTransportZone) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
               if (entity != null) {
                  // Host switches of VLAN zones are collected so storeInterfaces can treat
                  // interfaces on those switches differently.
                  if ("VLAN".equals(entity.getType())) {
                     vlanSwitchNames.add(entity.getHostSwitchName());
                  }
                  String switchName = entity.getHostSwitchName();
                  if (NullOrEmpty.isFalse(switchName)) {
                     // This map is only used by processHostSwitches, and only for switches whose
                     // own protobuf carries no zone ids.
                     Set<String> transportZoneIds = switchNameToTZIds.computeIfAbsent(switchName, k -> new HashSet<>());
                     transportZoneIds.add(tz);
                  }
                  tzRefs.add(reference);
               } else {
                  tzMks.add(reference.getModelKey().getKey());
               }
            } catch (Exception e) {
               logger.error("Unable to fetch the reference={} from store", reference.getModelKey());
               tzMks.add(reference.getModelKey().getKey());
            }
         }

         // When some zones are missing, only the found ones are set, and only if there are any, so
         // an all-missing run leaves the previously stored zones untouched.
         if (tzRefs.size() > 0) {
            tn.setTransportZones(tzRefs);
         }

         if (tzMks.size() > 0) {
            logger.info("TransportZone entity doesn't exist: {}", vendorObj.getTransportZoneEndpoints().size());
            // The fieldRef message asks for the missing zone keys to be added to the node's
            // transportZones field later. It is sourced from the node's model key and hashed by
            // entity id, with a retry count starting at 0.
            GenericReferenceMapping.Builder gr = GenericReferenceMapping.newBuilder();
            gr.setSrcMK(tnMK.getKey());
            gr.addAllDestMKs(tzMks);
            gr.setFieldName("transportZones");
            gr.setRetryCount(0);
            SelfDescribingMessageDO sdm0 = SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                    .setType("com.pelvanix.model.update.fieldRef").setSourceId(this.sdmSourceId).setHashKey(nsxtEntity.getEntityId())
                    .setTimestamp(this.currentTime)
                    .addPayloads(gr.build().toByteString()).build();
            sdms.add(sdm0);
         } else {
            // Reached only when no zone is missing, so an empty tzRefs here clears the node's
            // zones.
            tn.setTransportZones(tzRefs);
         }
         List<KeyValue> kvs = associatedEntities;

         Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap = new HashMap<>();
         String nodeInterfaceValue = null;
         String tnStatusVendorObjStr = null;
         boolean onlyVlanBasedTN = false;
         boolean isEdgeNode = false;
         RemoteTunnelEndpoint rTEPInfo = null;
         String managedByServer = null;
         String hostSwitchData = null;
         boolean isLastEdgeClusterFetchSuccessful = false;
         // Most keys just remember their value, so if a key repeats, the last one wins.
         // node_deployment_info is instead processed on every occurrence.
         for (KeyValue kv : kvs) {
            String key = kv.getKey();
            String value = kv.getValue();
            if ("host_switch_transport_vlan".equals(key)) {
               hostSwitchData = value;
            } else if ("managed_by_server".equals(key)) {
               managedByServer = value;
            } else if ("edge_cluster_for_tn".equals(key)) {
               // The presence of this key alone marks the edge cluster fetch as successful. Only a
               // non-empty value also sets the edge cluster and marks the node as an edge node.
               isLastEdgeClusterFetchSuccessful = true;
               if (NullOrEmpty.isFalse(value)) {
                  String edgeClusterGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_EDGE_CLUSTER, value, managerId);
                  Reference edgeClusterRef =  sessionUtils.createRef(customerId, edgeClusterGuid, ObjectType.NSXT_EDGE_CLUSTER);
                  tn.setEdgeCluster(edgeClusterRef);
                  isEdgeNode = true;
               }
            } else if ("transport_node_status".equals(key)) {
               tnStatusVendorObjStr = value;
            } else if ("node_interfaces".equals(key))  {
               nodeInterfaceValue = value;
            } else if ("is_tn_vlan_only".equals(key)) {
               onlyVlanBasedTN = Boolean.valueOf(value);
            } else if ("node_deployment_info".equals(key)) {
               processNodeDeploymentInfo(customerId, sdms, tn, value);
            } else if ("remote_tunnel_endpoint".equals(key)) {
               // The decoded RTEP data is kept and stored only after host switches and interfaces,
               // because storing it needs the filled hostVirtualSwitchMap.
               rTEPInfo = RemoteTunnelEndpoint.parseFrom(Base64.getDecoder().decode(value.getBytes()));
            } else if ("INSTALL_MODE".equals(key)) {
               if (NullOrEmpty.isFalse(value)) {
                  tn.setInstallationMode(value);
               }
            }
         }
         // The fabric node is always loaded or created, even without any fabricNodeKey entries,
         // because interfaces, subtypes and the returned list all use it.
         NSXTFabricNode fabricNode = (NSXTFabricNode)sessionUtils.getOrCreateObject(customerId,
                 fabricNodeRef.getObjectGuid(), ObjectType.NSXT_FABRIC_NODE, BaseCoreEntity.PropertyName._canonical.name());
         // The model key is taken from fabricNodeRef so the stored fabric node and the transport
         // node's reference share one key.
         fabricNode.setModelKey(fabricNodeRef.getModelKey());
         fabricNode.setManager(managerRef);
         // Collects the fabric node entries, which carry the prefix fabricNodeKey in front of the
         // vendor field name, for example fabricNodeKeyhas_vm.
         List<KeyValue> fnKeyVals = kvs.stream().filter(k -> k.getKey().contains("fabricNodeKey")).collect(Collectors.toList());
         if(fnKeyVals.size()>0){
            logger.info("Processing the FabricNode store information {}",nsxtEntity.getEntityId());
            JsonParser parser = new JsonParser();
            // The raw entity JSON is parsed again because node_deployment_info is read from it as
            // JSON here, not through the mapped TransportNode.
            JsonObject entityDataJson = parser.parse(nsxtEntity.getEntityData()).getAsJsonObject();
            JsonObject nodeDeploymentInfo = CommonUtils.getJsonObject(entityDataJson, "node_deployment_info");
            if (null != nodeDeploymentInfo) {
               List<String> ipAddresses = getEdgeNodeIPAddresses(nodeDeploymentInfo);
               // Edge node IPs found here repeat the management-VM lookup already done for a
               // node_deployment_info key, so both sources can contribute messages.
               if (null != ipAddresses && ipAddresses.size() > 0) {
                  processNodeDeploymentInfo(customerId, sdms, tn, ipAddresses);
               }
            }
            try {
               // Failures are logged and rethrown, unlike the RTEP step below, so a fabric node
               // mapping error aborts the transform.
               processFabricNodeProperties(fabricNode, fnKeyVals, nodeDeploymentInfo, ret,sdms, nsxtEntity.getEntityId(), customerId, managerId, managerRef);
            } catch (Exception e) {
               logger.error ("Error in mapping NSXT Fabric Node", e);
               throw Throwables.propagate(e);
            }
         }

         // Host switches must be built before storeInterfaces and the RTEP step, since both look
         // up switches in hostVirtualSwitchMap by name.
         if (hostSwitchData != null) {
            processHostSwitches(hostSwitchData, managedByServer, customerId, managerId, tn, vendorObj, switchNameToTZIds, hostVirtualSwitchMap, ret);
         }

         // Subtype 887 is set for EdgeNode and 886 for any other non-empty node type. An empty
         // node type leaves the existing subtypes as they are.
         if(NullOrEmpty.isFalse(fabricNode.getNodeType()) && "EdgeNode".equals(fabricNode.getNodeType())) {
            tn.setSubTypes(Sets.newHashSet(887));
         } else if (NullOrEmpty.isFalse(fabricNode.getNodeType())) {
            tn.setSubTypes(Sets.newHashSet(886));
         }

         if (NullOrEmpty.isFalse(tnStatusVendorObjStr)) {
            if (!isEdgeNode) {
               // Status and status events are not updated for edge nodes.
               NSXTTransportNodeStatusStoreUtil statusStoreUtil = new NSXTTransportNodeStatusStoreUtil();
               // Within this branch isEdgeNode is always false, so the status util always gets
               // false for that argument.
               sdms.addAll(statusStoreUtil.setStatusAndRaiseEvents(tn, tnStatusVendorObjStr, isEdgeNode, isLastEdgeClusterFetchSuccessful, currentTime));
            }
            // File system and CPU/memory data are stored for edge nodes as well, since only the
            // status update above is gated.
            processFileSystemConfig(tn, tnStatusVendorObjStr, customerId, ret);
         }
       if (nodeInterfaceValue != null) {
          storeInterfaces(customerId, nodeInterfaceValue, ret, sdms, onlyVlanBasedTN, fabricNodeRef, fabricNode, hostVirtualSwitchMap, tnMK, vlanSwitchNames);
       }
       if (rTEPInfo != null) {
          // RTEP failures are logged and swallowed, so the host switch reconciliation and events
          // below still run.
          try {
             this.networkInterfaceHelper.storeRTEPInterfaces(customerId, rTEPInfo, tn, hostVirtualSwitchMap, ret, managerId, Reference.createCanonicalRef(tn));
          } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Not able to store rteps for : %s", tn.getObjectGuid()), new HashSet<>());
          }
       }
          // The current switches replace the node's switch set. Any reference that was on the node
          // but is no longer built goes to generateDeleteSDMs under the node's key. For example,
          // old {S1, S2} and new {S2, S3} yields {S1}. Without host_switch_transport_vlan the map
          // is empty, so every old switch is in that difference.
          HashSet<NSXTHostVirtualSwitch> nsxtHostVirtualSwitches = new HashSet<>(hostVirtualSwitchMap.values());
          Set<Reference> hostSwitchRefs = nsxtHostVirtualSwitches.stream().map(Reference::createCanonicalRef).collect(Collectors.toSet());
          Sets.SetView<Reference> tobeDeleted = Sets.difference(tn.getHostSwitches(), hostSwitchRefs);
          generateDeleteSDMs(sdms, tnMK, tobeDeleted);
          tn.setHostSwitches(hostSwitchRefs);
          ret.addAll(nsxtHostVirtualSwitches);

         ret.add(tn);

         // Exactly one of these events is sent on every run. An OPEN goes out when the node has
         // neither stored nor pending zones; otherwise a CLOSE goes out, which ends an earlier
         // OPEN once a zone appears.
         if (tzMks.isEmpty() && tzRefs.isEmpty()) {
            logger.info("No transport zone attached to the {} transport node.", tnMK);
            sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTNoTzAttachedOnTnEvent, tnMK,
                    Collections.emptyList(), managerRef.getModelKey(), CustomEventInfo.OperationType.OPEN, currentTime));
         } else {
            logger.info("Closing any open NSXTNoTzAttachedOnTnEvent for the {} transport node.", tnMK);
            sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTNoTzAttachedOnTnEvent, tnMK,
                    Collections.emptyList(), managerRef.getModelKey(), CustomEventInfo.OperationType.CLOSE, currentTime));
         }

         ret.add(fabricNode);
         return ret;
      } catch (Exception e) {
         throw Throwables.propagate(e);
      }

   }

   /**
    * Attaches the base fabric node properties, then reads three values from the fabricNodeKey
    * entries and passes them to processFNProperties. Entries with an empty value are skipped, and
    * a repeated key keeps its last value. For discovered_node_id, the text after the first colon
    * becomes hostMoid, so "x:host-12" gives "host-12". A value with no colon is kept whole, since
    * indexOf returns -1 and the substring starts at 0. has_vm is true only for the exact string
    * "true". nodeDeploymentInfo may be null when the entity JSON lacks it.
    */
   private void processFabricNodeProperties(NSXTFabricNode fabricNode, List<KeyValue> fnKeyVals, JsonObject nodeDeploymentInfo, List<IEntity> ret,
           List<SelfDescribingMessageDO> sdms,String entityId, int cid, String managerId, Reference managerRef) throws Exception {
      NSXTNodeStoreUtils nodeStoreUtils = new NSXTNodeStoreUtils(nodeDeploymentInfo, entityId, managerId,
              cid, this.sessionUtils, this.session, enableKvm, enableBm, breakVcDependency);
      nodeStoreUtils.attachFNProperties(fabricNode,managerRef);
      String computeManager = null;
      String hostMoid = null;
      boolean hasVm = false;
      for(KeyValue kv : fnKeyVals){
         String value = kv.getValue();
         if (NullOrEmpty.isTrue(value))
            continue;
         String key = kv.getKey();
         switch (key) {
            case "fabricNodeKeymanaged_by_server":
               computeManager = value;
               break;
            case "fabricNodeKeydiscovered_node_id":
               hostMoid = value.substring(value.indexOf(':') + 1);
               break;
            case "fabricNodeKeyhas_vm":
               hasVm = value.equals("true");
         }
      }
      nodeStoreUtils.processFNProperties(fabricNode, computeManager, hostMoid, hasVm, sdms,ret);
   }

   /**
    * Returns the ip_addresses strings only when resource_type is EdgeNode and the array exists;
    * otherwise it returns an empty list, never null. Each array element must be a JSON primitive,
    * or getAsString throws.
    */
   private List<String> getEdgeNodeIPAddresses(JsonObject entity) {
      String resourceType = CommonUtils.getAsString(entity, "resource_type");
      List<String> ipAddresses = new ArrayList<>();
      if ("EdgeNode".equals(resourceType)) {
         JsonArray ipAddressesJsonArray = entity.getAsJsonArray("ip_addresses");
         if (ipAddressesJsonArray != null) {
            for (JsonElement ipAddress : ipAddressesJsonArray) {
               ipAddresses.add(ipAddress.getAsString());
            }
            return ipAddresses;
         }
      }
      return ipAddresses;
   }

   /**
    * Decodes the base64 protobuf host switch list and builds one host virtual switch per entry.
    * The guid comes from the transport node's vendor id, the manager and the switch name. Each
    * switch gets its transport VLAN network, VDS reference, uplink and pNIC sets, named team
    * policies and zone references, then is put into hostVirtualSwitchMap by name. Two entries with
    * the same name share a guid, and the later one overwrites the map entry. Every VLAN network
    * created is added to entitiesToStore; the switches themselves are added by transform.
    */
   private void processHostSwitches(String hostSwitchData, String managedByServer, int customerId, String managerId, NSXTTransportNode
           tn, TransportNode vendorObj, Map<String, Set<String>> switchNameToTZIds,
            Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap, List<IEntity> entitiesToStore) throws Exception {
      NSXTHostSwitches nsxtHostSwitches = NSXTHostSwitches.parseFrom(Base64.getDecoder().decode(hostSwitchData.getBytes()));
      for (NSXTHostSwitch nsxtHostSwitch : nsxtHostSwitches.getHostSwitchList()) {
         String hostSwitchName = nsxtHostSwitch.getHostSwitchName();
         String hostSwitchType = nsxtHostSwitch.getHostSwitchType();
         Reference tnVlanRef = null;
         if (nsxtHostSwitch.hasTransportVlanId()) {
            int transportVlanId = nsxtHostSwitch.getTransportVlanId();
            // The VLAN range has the same start and end, so it describes a single VLAN. For
            // example, transport VLAN 100 gives the range 100–100.
            Layer2Network tnVlan = Layer2Utils.getOrCreateVlanBasedL2(customerId, Vlan.create(transportVlanId, transportVlanId), this.session);
            if (tnVlan.getModelKey() == null) {
               ModelKey vlanMk = this.sessionUtils.getOrCreateModelKey(customerId, tnVlan.getObjectGuid(), ObjectType.VLAN_L2_NETWORK);
               tnVlan.setModelKey(vlanMk);
            }
            tnVlanRef = Reference.createCanonicalRef(tnVlan);
            entitiesToStore.add(tnVlan);
         } else {
            logger.info("transport vlan not set for {}, {}", tn.getObjectGuid(), customerId);
         }
         String hostSwitchGuid = NSXTGuidCreator.getHostSwitchGuid(vendorObj.getId(), managerId, hostSwitchName);
         NSXTHostVirtualSwitch hostSwitch = (NSXTHostVirtualSwitch) this.sessionUtils.getOrCreateObject(customerId,
                 hostSwitchGuid, ObjectType.NSXT_HOST_VIRTUAL_SWITCH, BaseCoreEntity.PropertyName._canonical.name());
         hostSwitch.setName(hostSwitchName);
         hostSwitch.setSwitchType(hostSwitchType);
         hostSwitch.setUuid(nsxtHostSwitch.getHostSwitchId());
         String switchId = hostSwitch.getUuid();
         // Without a uuid the switch name is used as the id for the VDS lookup.
         if (NullOrEmpty.isTrue(switchId)) {
            switchId = hostSwitchName;
         }
         Reference vdsRef = NSXTSdmUtils.getHostSwitchReference(switchId, hostSwitchType, managerId, managedByServer, customerId, session, configStore, logger);
         if (vdsRef != null) {
            hostSwitch.setVirtualDistributedSwitch(vdsRef);
         }
         hostSwitch.setIsVdsLAGEnabled(nsxtHostSwitch.getIsVdsLAGEnabled());
         hostSwitch.setActivePnicDeviceKey(Sets.newHashSet(nsxtHostSwitch.getActivePnicDeviceNameList()));
         hostSwitch.setStandbyPnicDeviceKey(Sets.newHashSet(nsxtHostSwitch.getStandbyPnicDeviceNameList()));
         hostSwitch.setActiveVDSUplinkName(Sets.newHashSet(nsxtHostSwitch.getActiveVDSUplinkNameList()));
         hostSwitch.setStandbyVDSUplinkName(Sets.newHashSet(nsxtHostSwitch.getStandbyVDSUplinkNameList()));
         hostSwitch.setMtu(nsxtHostSwitch.getMtu());
         // tnVlanRef is null when the protobuf has no transport VLAN, which clears any VLAN set on
         // an earlier run.
         hostSwitch.setTransportVlan(tnVlanRef);
         hostSwitch.setManager(tn.getManager());
         if (hostSwitch.getModelKey() == null) {
            ModelKey hsMk = this.sessionUtils.getOrCreateModelKey(customerId, hostSwitchGuid,
                    ObjectType.NSXT_HOST_VIRTUAL_SWITCH);
            hostSwitch.setModelKey(hsMk);
         }

         List<NamedTeamPolicyData> policyData = nsxtHostSwitch.getTeamPolicyDataList();
         // The policy set is rebuilt from scratch each run, so policies no longer reported are
         // dropped from the switch.
         Set<NSXTTransportNodeTeamPolicy> namedTeamPolicies = new HashSet<>();
         for (NamedTeamPolicyData data : CollectionUtils.emptyIfNull(policyData)) {
            NSXTTransportNodeTeamPolicy teamPolicy = new NSXTTransportNodeTeamPolicy();
            String namedPolicyGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_NAMED_TEAM_POLICY, data.getName(),
                    managerId);
            Reference namedTeamPolicyRef = this.sessionUtils.createRefWithName(customerId, namedPolicyGuid,
                    ObjectType.NSXT_NAMED_TEAM_POLICY, data.getName());
            teamPolicy.setPolicy(namedTeamPolicyRef);
            teamPolicy.setPolicyType(data.getPolicyType());
            teamPolicy.setActiveUplinks(Sets.newHashSet(data.getActiveUplinksList()));
            teamPolicy.setStandbyUplinks(Sets.newHashSet(data.getStandbyUplinksList()));
            namedTeamPolicies.add(teamPolicy);
         }
         hostSwitch.setNamedTeamPolicies(namedTeamPolicies);
         Set<Reference> tzRefsAtHostSwitch = nsxtHostSwitch.getTzIdsList().stream().map(tzId -> {
            String tzGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_ZONE, tzId, managerId);
            return sessionUtils.createRef(customerId, tzGuid, ObjectType.NSXT_TRANSPORT_ZONE);
         }).collect(Collectors.toSet());
         // Zone ids from the switch itself win. The zone map built in transform is the fallback
         // and only holds zones that were already stored and had this host switch name.
         if (nsxtHostSwitch.getTzIdsList().isEmpty()) {
            for (String tzId : CollectionUtils.emptyIfNull(switchNameToTZIds.get(hostSwitchName))) {
               String tzGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_ZONE, tzId, managerId);
               Reference tzRef = sessionUtils.createRef(customerId, tzGuid, ObjectType.NSXT_TRANSPORT_ZONE);
               tzRefsAtHostSwitch.add(tzRef);
            }
         }
         hostSwitch.setTransportZones(tzRefsAtHostSwitch);
         hostVirtualSwitchMap.put(hostSwitchName, hostSwitch);
      }
   }

   /**
    * Decodes the base64 EdgeNodeVMDeploymentInfo protobuf and hands its IP list to the list
    * overload.
    */
   private void processNodeDeploymentInfo(int customerId, List<SelfDescribingMessageDO> sdms,
           NSXTTransportNode tn, String value) throws Exception {
      EdgeNodeVMDeploymentInfo deploymentInfo = EdgeNodeVMDeploymentInfo.parseFrom(Base64.getDecoder().decode(value.getBytes()));
      List<String> ipAddresses = deploymentInfo.getIpAddressesList();
      processNodeDeploymentInfo(customerId, sdms, tn, ipAddresses);
   }

   /**
    * Looks up the management VM by the node's IPs and adds messages that link that VM's device to
    * the node and to its pNIC. It needs the node's model key, which transform sets before any call
    * here.
    */
   private void processNodeDeploymentInfo(int customerId, List<SelfDescribingMessageDO> sdms,
                                          NSXTTransportNode tn, List<String> ipAddresses) throws Exception {
      logger.info("Getting vm by ip for ipAddresses - {}, for tn - {}", String.join(",", ipAddresses), tn.getModelKey());
      VirtualMachineData managementVm = NSXProgramUtils.getManagementVmByIPsForNSXTEntity(customerId, tn.getModelKey().getKey(),
              ipAddresses, configStore, currentTime,sessionUtils);
      NSXProgramUtils.updateDeviceAndAddGenericRefSdms(customerId, sdms, tn,
              managementVm, session, logger);
      NSXProgramUtils.addGenericRefSdmToAddDeviceRefToPnic(managementVm, tn.getModelKey(), customerId, session, sdms);
   }

   /**
    * Returns the union of zone ids from the vendor endpoints and from every tn_data entry, with
    * duplicates collapsed by the set. As a side effect it adds the tn_data VLAN host switch names
    * to vlanHostSwitches. A malformed tn_data value throws InvalidProtocolBufferException, which
    * transform rethrows.
    */
   private Set<String> getTzIds(TransportNode vendorObj, List<KeyValue> associatedEntities,
                                Set<String> vlanHostSwitches) throws InvalidProtocolBufferException {
      Set<String> tzIds = new HashSet<>();
      for (TransportZoneEndPoint transportZoneEndPoint : vendorObj.getTransportZoneEndpoints()) {
         tzIds.add(transportZoneEndPoint.getTransportZoneId());
      }

      for (KeyValue kv : associatedEntities) {
         if ("tn_data".equals(kv.getKey())) {
            TransportNodeData transportNodeData = TransportNodeData.parseFrom(Base64.getDecoder().decode(kv.getValue()));
            tzIds.addAll(transportNodeData.getTzsList());
            if (NullOrEmpty.isFalse(transportNodeData.getVlanHostSwitchesList())) {
               vlanHostSwitches.addAll(transportNodeData.getVlanHostSwitchesList());
            }
         }
      }

      return tzIds;
   }

   /**
    * Decodes the base64 interface list and has the helper create or update the vmknics against the
    * fabric node and host switches. When the KVM/BM path applies, it also mirrors them onto the
    * host. Vmknic references that were on the fabric node but are not returned now go to
    * generateDeleteSDMs under the fabric node's key, and the new set replaces the old one. The
    * KVM/BM path applies only when at least one of the two flags is on and the fabric node has a
    * server reference of one of those host types.
    */
   private void storeInterfaces(int customerId, String nodeInterfaceValue, List<IEntity> ret, List<SelfDescribingMessageDO> sdms,
                                           boolean onlyVlanBasedTN, Reference fabricNodeRef, NSXTFabricNode fabricNode,
                                           Map<String, NSXTHostVirtualSwitch> hostVirtualSwitchMap,
                                           ModelKey tnMK, Set<String> vlanSwitchNames) throws Exception {
      NSXTNodeInterfaces interfaceList = NSXTNodeInterfaces.parseFrom(Base64.getDecoder().decode(nodeInterfaceValue));
      boolean isEnableKVMorBM = false;
      if(enableBm || enableKvm) {
         Reference hostRef = fabricNode.getServer();
         // KVM/BM is enabled and the host is a KVM (1235) or bare-metal (1234) host
         if(hostRef != null && (ObjectType.KVM_HOST_VALUE == hostRef.getModelKey().getObjectType() || ObjectType.BAREMETAL_HOST_VALUE == hostRef.getModelKey().getObjectType())) {
            isEnableKVMorBM = true;
         }
      }

      Set<Reference> vmknics = networkInterfaceHelper.createOrUpdateInterfaces(interfaceList, fabricNode, fabricNodeRef,
                          hostVirtualSwitchMap, ret, isEnableKVMorBM, vlanSwitchNames, new Reference(tnMK), onlyVlanBasedTN, sdms);

      if(isEnableKVMorBM){
         createOrUpdateInterfacesInHost(fabricNode.getServer(), interfaceList, vmknics, customerId, sdms, ret);
      }

      Set<Reference> oldVmknics = fabricNode.getVmknics();
      Sets.SetView<Reference> toBeDeleted = Sets.difference(oldVmknics, vmknics);
      generateDeleteSDMs(sdms, fabricNodeRef.getModelKey(), toBeDeleted);
      fabricNode.setVmknics(vmknics);
   }

   /**
    * Loads or creates the bare-metal or KVM host named by hostRef and gives it the same vmknic set
    * as the fabric node. It then replaces its NICs with those mapped from the interface list,
    * sending references that dropped out to generateDeleteSDMs under the host's key. Any other
    * host type is logged and left untouched.
    */
   private void createOrUpdateInterfacesInHost(Reference hostRef, NSXTNodeInterfaces interfaceList, Set<Reference> vmknics,
                                               int customerId, List sdms, List<IEntity> ret) throws Exception {
      PhysicalServer host = null;
      switch (hostRef.getModelKey().getObjectType()){
         case ObjectType.BAREMETAL_HOST_VALUE:
            host = (PhysicalServer) this.sessionUtils.getOrCreateObject(customerId,
                    hostRef.getObjectGuid(), ObjectType.BAREMETAL_HOST, BaseCoreEntity.PropertyName._canonical.name());
            break;
         case ObjectType.KVM_HOST_VALUE:
            host = (PhysicalServer) this.sessionUtils.getOrCreateObject(customerId,
                    hostRef.getObjectGuid(), ObjectType.KVM_HOST, BaseCoreEntity.PropertyName._canonical.name());
            break;
         default:
            break;
      }
      if(host == null) {
         logger.info("Unidentified hostRef {}. KVM/BM feature flag is enabled but host type we are getting is not supported yet.", hostRef);
         return;
      }
      host.setVmknics(vmknics);

      Set<Reference> hostNics = networkInterfaceHelper.mapHostNics(interfaceList, host, ret);
      Sets.SetView<Reference> toBeDeleted = Sets.difference(host.getNics(), hostNics);
      generateDeleteSDMs(sdms, hostRef.getModelKey(), toBeDeleted);
      host.setNics(hostNics);
      ret.add(host);
   }

   /**
    * Returns every input message followed by the denormalization messages derived from them; the
    * input list itself is not changed. Only change messages are read. Within them, only VMKNIC
    * change events count, and only those that are creates or that change a property whose path
    * equals "name", ignoring case. Each such vmknic is traced through its first object guid to its
    * association entity, and one denorm message is added per associated entity reference. A lookup
    * that finds nothing is logged and skipped. Any exception is logged and rethrown, so one bad
    * payload fails the whole call.
    */
   @Override
   public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
      List<SelfDescribingMessageDO> retSDMs = new ArrayList<>(sdms);
      for (SelfDescribingMessageDO sdm : sdms) {
         if ("com.pelvanix.model.change".equals(sdm.getType())) {
            long sdmTime = sdm.getTimestamp();
            // A session is opened per message at that message's timestamp, so association lookups
            // see the store as of the change.
            ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, sdmTime,
                changeEventQueue);
            IEntityAssociationService.EntityMap entityMap =
                new EntityAssociationService.EntityMap(session);
            for (ByteString payload : sdm.getPayloadsList()) {
               try {
                  ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                  ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                  ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
                  if (objectType != ObjectType.VMKNIC) continue;
                  boolean isCreateEvent = false;
                  if (changeEvent.getEventType() == ChangeEventType.CREATE) {
                     isCreateEvent = true;
                  }
                  boolean isPropertyChanged = false;
                  for (PropertyChange pc : changeEvent.getChangeList()) {
                     if (pc.getPropertyPath().equalsIgnoreCase("name")) {
                        isPropertyChanged = true;
                        break;
                     }
                  }
                  if (!isPropertyChanged && !isCreateEvent) {
                     logger.info("Neither a PropertyChange seen for entity mk:{}, nor a create event", modelKey.getKey());
                     continue;
                  }
                  Iterable<String> objectGuids = session.getConfigStore().getObjectGUIDForId(sdm.getCustomerId(), modelKey.getObjectId()).get();
                  if (NullOrEmpty.isTrue(objectGuids)) {
                     logger.warn("Cannot find guid for vmknic mk:{}", modelKey.getKey());
                     continue;
                  }
                  IdAssociationEntity idAssociationEntity = null;
                  Set<Reference> associatedNetopaEntities = new HashSet<>();
                  if (objectType == ObjectType.VMKNIC) {
                     // Only the first guid returned for the object id is used.
                     idAssociationEntity = entityMap.get(modelKey.getCustomerId(), "netopaVtepIdAssociationEntity", objectGuids.iterator().next(), ObjectType.VTEPID_NETOPA_ENTITY_ASSOCIATION);
                     if (null == idAssociationEntity) {
                        logger.warn("Cannot find idAssociationEntity for vmknic, mk:{}", modelKey.getKey());
                        continue;
                     }
                     associatedNetopaEntities = idAssociationEntity.getAssociatedEntities();
                     if (NullOrEmpty.isTrue(associatedNetopaEntities)) {
                        logger.warn("No netopa Entity associated with vmknic, mk:{}", modelKey.getKey());
                        continue;
                     }
                  }

                  for (Reference netopaEntityRef : associatedNetopaEntities) {
                     // The denorm event uses the session's init time, which is set from the change
                     // message's timestamp.
                     DenormalizationEvent denormalizationEvent = DenormalizationEvent.newBuilder().setModelKey(netopaEntityRef.getModelKey().getKey()).setEvtTimestamp(session.getSessionInitTime()).build();
                     SelfDescribingMessageDO denormSdm = ProgramUtils.createSDM(sdm.getTimestamp(), modelKey.getCustomerId(), netopaEntityRef.getModelKey().getKey(), "com.pelvanix.model.denorm", this.getClass().getName(), denormalizationEvent);
                     retSDMs.add(denormSdm);
                     logger.info("Generated Denorm Event for Netopa Entity, mk:{}", netopaEntityRef.getModelKey().getKey());
                  }
               } catch (Exception ex) {
                  logger.error("Failure in postExecute for sdm, customerid:{}, type:{}, hashkey:{}", sdm.getCustomerId(), sdm.getType(), sdm.getHashKey());
                  throw Throwables.propagate(ex);
               }
            }
         }
      }
      return retSDMs;
   }

   /**
    * Reads node_status.system_status from the status JSON and does nothing when either level is
    * missing. When present, it replaces the node's CPU, memory and swap figures. When file_systems
    * is also present, the node's file system references are replaced with one NodeFileSystem per
    * entry, each keyed by the node vendor id, file system name and mount point. Without
    * file_systems, the existing references are kept.
    */
   private void processFileSystemConfig(NSXTTransportNode tn, String tnStatusVendorObjStr, int customerId,
                                        List<IEntity> entitiesToStore) throws Exception {
      JsonParser parser = new JsonParser();
      JsonObject obj = parser.parse(tnStatusVendorObjStr).getAsJsonObject();
      if (obj.has("node_status") && obj.getAsJsonObject("node_status").has("system_status")) {
         JsonObject systemObj = obj.getAsJsonObject("node_status").getAsJsonObject("system_status");
         NodeStatusProperty nodeStatusProperty = new NodeStatusProperty();
         long cpuCores = CommonUtils.getAsLong(systemObj, "cpu_cores");
         nodeStatusProperty.setCpuCores(cpuCores);
         long memTotal = CommonUtils.getAsLong(systemObj, "mem_total");
         long swapTotal = CommonUtils.getAsLong(systemObj, "swap_total");
         nodeStatusProperty.setMemTotal(memTotal);
         nodeStatusProperty.setSwapTotal(swapTotal);
         tn.setNodeStatusProperty(nodeStatusProperty);

         if (systemObj.has("file_systems")) {
            JsonArray fileSystems = systemObj.getAsJsonArray("file_systems");
            Set<Reference> fileSystemRefs = new HashSet<>();
            for (JsonElement je : fileSystems) {
               JsonObject fileSystem = je.getAsJsonObject();
               String name = CommonUtils.getAsString(fileSystem, "file_system");
               String mount = CommonUtils.getAsString(fileSystem, "mount");

               // Name and mount both go into the guid, so the same device mounted at two paths
               // gives two objects.
               String guid = GuidUtils.getNodeFileSystemGuid(tn.getVendorId(), name, mount);
               NodeFileSystem nodeFileSystem = (NodeFileSystem) this.sessionUtils.getOrCreateObject(customerId,
                       guid, ObjectType.NODE_FILE_SYSTEM, BaseCoreEntity.PropertyName._canonical.name());

               nodeFileSystem.setFileSystem(name);
               nodeFileSystem.setMount(mount);
               nodeFileSystem.setName(name);
               String type = CommonUtils.getAsString(fileSystem, "type");
               // total is read as an int.
               int total = CommonUtils.getAsInt(fileSystem, "total");
               nodeFileSystem.setType(type);
               nodeFileSystem.setTotal(total);
               if (nodeFileSystem.getModelKey() == null) {
                  ModelKey modelKey = this.sessionUtils.getOrCreateModelKey(customerId, guid,
                          ObjectType.NODE_FILE_SYSTEM);
                  nodeFileSystem.setModelKey(modelKey);
               }
               nodeFileSystem.setManager(tn.getManager());
               entitiesToStore.add(nodeFileSystem);
               fileSystemRefs.add(Reference.createCanonicalRef(nodeFileSystem));
            }

            tn.setFileSystems(fileSystemRefs);
         }
      }
   }
}

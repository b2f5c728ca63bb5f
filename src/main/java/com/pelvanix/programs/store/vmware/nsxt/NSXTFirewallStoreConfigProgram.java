/*
 * Converts an NSX-T firewall status record into a canonical firewall entity and a runtime entity,
 * both keyed by one GUID derived from the manager hostname. transform parses the JSON and ignores
 * any status whose context is not transport_nodes. It records the DFW enabled or disabled flag
 * from the associated entities and adds open or close custom events to sdms.
 * handleFirewallRuntimeInfos then builds one published version record for the firewall plus one
 * per associated host, diffs it against the previously stored set, and appends trigger messages.
 * Hosts come from fabric-node inventory when breakVcDependency is set, otherwise from a base64
 * vcHostPairList associated entity.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;
import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._name;
import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._runtime;
import static com.pelvanix.model.protobufs.ObjectType.NSXT_FIREWALL;
import static com.pelvanix.model.protobufs.ObjectType.NSXT_MANAGER;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vmware.nsx.model.FirewallStatus;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.VcHostPairList;
import com.pelvanix.model.core.FirewallVersionRuntimeInfo;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.NSXTFirewallConfigData;
import com.pelvanix.model.core.NSXTFirewallRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.firewall.functions.HostFirewallRuntimeComputation;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXTFirewallStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

  /**
   * State stamped on every FirewallVersionRuntimeInfo built here, both for the firewall itself and
   * for each host.
   */
  private static final String PUBLISHED_STATE = "published";
  /**
   * Hostname of the current manager. It is set at the start of each transform call and read later
   * by getHostReferencesFromFabricNodes to load the manager entity, so transform must set it
   * before host lookup runs.
   */
  private String managerId;

  /**
   * Returns an empty list for non transport-node contexts; otherwise returns two entities,
   * canonical first and runtime second. Events and trigger messages go into the caller-supplied
   * sdms list. A parse failure, or any error after it, is logged and rethrown unchecked through
   * Throwables.propagate.
   */
  @Override
  protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
    loadFeatureFlags(customerId);
    List<IEntity> ret = new ArrayList<>();
    NSXTEntity nsxtEntity = newObj.getVendorObject();
    this.managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
    logger.info("NSXTFirewallStoreConfigProgram: Starting transform for {} customerId {}", nsxtEntity.getEntityId(),
        customerId);
    FirewallStatus vendorObject = null;
    NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
    try {
      vendorObject = mapper.readValue(nsxtEntity.getEntityData(), FirewallStatus.class);
    } catch (Exception e) {
      logger.warn("Unable to parse FirewallStatus from JSON data", e);
      throw Throwables.propagate(e);
    }
    // Any other context yields an empty result with no events and no entity updates.
    if (!vendorObject.getContext().equals("transport_nodes")) {
      return ret;
    }

    String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
    // The GUID depends only on the type name and the manager hostname, so every status record from
    // the same manager maps to the same firewall entity and runtime.
    String fwGuid = VMwareModelUtils.getObjectGuid("NSXT_FIREWALL", managerId);
    try {
      // Fetched or created before the loop because its model key serves as both the anchor and the
      // related entity of the DFW events below.
      NSXTManager nsxtManager = (NSXTManager)ConfigStoreUtils.getOrCreateCanonicalObject(configStore, managerId, customerId, NSXTManager.ENTITY_TYPE, NSXTManager.class, currentTime);
      NSXTFirewallConfigData fw = (NSXTFirewallConfigData) sessionUtils.getOrCreateObject(customerId, fwGuid, NSXT_FIREWALL, _canonical.name());
      fw.setObjectGuid(fwGuid);
      Reference fwRef = sessionUtils.createRef(customerId, fwGuid, NSXT_FIREWALL);
      // A newly created object has no model key yet; an existing one keeps the key it already has.
      if(fw.getModelKey() == null) {
        fw.setModelKey(fwRef.getModelKey());
      }
      fw.setName("NSX-T Firewall");
      fw.setManager(getManagerRef(newObj, customerId));
      fw.setVendorId(vendorObject.getId());
      fw.setAssetIdentifier(vendorObject.getDisplayName());
      List<KeyValue> associatedEntities = nsxtEntity.getAssociatedEntities();
      // emptyIfNull lets a status with no associated entities pass through with no DFW status
      // change and no event.
      for (KeyValue keyValue : CollectionUtils.emptyIfNull(associatedEntities)) {
        String key = keyValue.getKey();
        logger.info("key {} value {} for dfw firewall ",key,keyValue.getValue());
        if (key.equalsIgnoreCase("DFW_FIREWALL_STATUS")) {
          if(keyValue.getValue() != null) {
            // The value is base64 text. Only a decoded "false", ignoring case and surrounding
            // whitespace, means disabled. Any other decoded text, for example "true" or "yes",
            // counts as enabled.
            String firewallStatus = new String(Base64.getDecoder().decode(keyValue.getValue()));
            if (firewallStatus.trim().equalsIgnoreCase("false")) {
              fw.setDfwFirewallStatus("DISABLED");
              // open event
              SelfDescribingMessageDO openEventSDM = NSXTSdmUtils.createCustomEventSDM(
                      ObjectType.NSXTDFWFirewallDisabledEvent,
                      fw.getModelKey(), Arrays.asList(nsxtManager.getModelKey()),
                      nsxtManager.getModelKey(), CustomEventInfo.OperationType.OPEN, currentTime);
              logger.info("Firewall status event open for nsxt manager", nsxtManager.getModelKey());
              sdms.add(openEventSDM);
            } else {
              // Emits the same event type as the disabled branch but with operation CLOSE. One of
              // the two events is added on every run that carries this key, not only when the
              // status changes.
              fw.setDfwFirewallStatus("ENABLED");
              // closing event
              SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDM(
                      ObjectType.NSXTDFWFirewallDisabledEvent,
                      fw.getModelKey(), Arrays.asList(nsxtManager.getModelKey()),
                      nsxtManager.getModelKey(), CustomEventInfo.OperationType.CLOSE, currentTime);
              logger.info("Firewall status event close for nsxt manager", nsxtManager.getModelKey());
              sdms.add(closeEventSDM);
            }
          }
          else {
            // A null value leaves the DFW status field as it was on the stored entity.
            logger.warn("DFW Firewall Status value is null");
          }
        }
      }
      ret.add(fw);
      // Shares fwGuid and the model key with the canonical entity, but is read and written under
      // the runtime property.
      NSXTFirewallRuntime firewallRuntime = (NSXTFirewallRuntime) sessionUtils.getOrCreateObject(customerId, fwGuid, NSXT_FIREWALL, _runtime.name());
      firewallRuntime.setName("NSXT Firewall Runtime");
      firewallRuntime.setVendorId(vendorObject.getId());
      firewallRuntime.setObjectGuid(fwGuid);
      firewallRuntime.setManager(getManagerRef(newObj, customerId));
      if(null == firewallRuntime.getModelKey()) {
        firewallRuntime.setModelKey(fwRef.getModelKey());
      }
      logger.info("firewall status vendor object: {}", vendorObject);
      handleFirewallRuntimeInfos(customerId, sdms, nsxtEntity, vendorObject, firewallRuntime, fwRef);
      // Replaces the exclusions on each run with a single reference derived from the manager
      // hostname.
      firewallRuntime.setFirewallExclusions(createFirewallExclusion(customerId,managerId));
      ret.add(firewallRuntime);
      return ret;
    } catch (Exception e) {
      logger.error("Error in mapping FirewallStatus", e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Replaces the runtime's version infos and queues host-firewall trigger messages for any
   * differences. When the VC dependency is not broken and no vcHostPairList entry exists, it
   * returns early and leaves the stored version infos and sdms untouched.
   */
  private void handleFirewallRuntimeInfos(int customerId, List sdms, NSXTEntity nsxtEntity, FirewallStatus vendorObject, NSXTFirewallRuntime firewallRuntime, Reference fwRef) throws InvalidProtocolBufferException {
    logger.info("NSXTFirewallStoreConfigProgram: Firewall associated entities: {}", nsxtEntity.getAssociatedEntities());
    EntityAssociationService entityAssociationService = new EntityAssociationService(session);
    List<KeyValue> vcHostPairListKeyValue = Lists.newArrayList();
    if (!breakVcDependency) {
      // Several entries may match, but only the first is decoded later.
      vcHostPairListKeyValue = CollectionUtils.emptyIfNull(nsxtEntity.getAssociatedEntities()).stream()
              .filter(associatedEntity -> associatedEntity.getKey().equals("vcHostPairList"))
              .collect(Collectors.toList());
      if(NullOrEmpty.isTrue(vcHostPairListKeyValue)) {
        logger.info("No VC_HOST_PAIR_LIST found in associated entities for NSXT firewall: {}", nsxtEntity.getEntityId());
        return;
      }
    }
    // getRevision turns a null revision into 0.
    FirewallVersionRuntimeInfo status = new FirewallVersionRuntimeInfo(fwRef, getRevision(vendorObject.getRevision()),
            PUBLISHED_STATE, true);
    // Copied before setVersionRuntimeInfos replaces the set, so the diff compares the previous
    // contents with the new ones.
    Set<FirewallVersionRuntimeInfo> oldStatusList = Sets.newHashSet(firewallRuntime.getVersionRuntimeInfos());
    Set<FirewallVersionRuntimeInfo> fwStatusList = getFirewallRuntimeInfos(customerId, vcHostPairListKeyValue, vendorObject, entityAssociationService,
            status);
    firewallRuntime.setVersionRuntimeInfos(fwStatusList);
    List<SelfDescribingMessageDO> hostFirewallTriggerSDMs = new HostFirewallRuntimeComputation().diffFirewallVersionRuntimeInfos(firewallRuntime.getModelKey(), oldStatusList, fwStatusList,
            this.getClass().getSimpleName(),session);
    // A null or empty diff result adds nothing to sdms.
    if (NullOrEmpty.isFalse(hostFirewallTriggerSDMs)) {
      logger.info("Triggering hostFirewallTriggerSDMs - OldStatusList: {} . NewStatusList: {}", oldStatusList, fwStatusList);
      sdms.addAll(hostFirewallTriggerSDMs);
    }
  }

  /**
   * The result holds the firewall's own entry plus one entry per host reference, all with the same
   * revision and published state. Entries that are equal under FirewallVersionRuntimeInfo equality
   * collapse into one.
   */
  private Set<FirewallVersionRuntimeInfo> getFirewallRuntimeInfos(int customerId, List<KeyValue> vcHostPairListKeyValue, FirewallStatus vendorObject, EntityAssociationService entityAssociationService, FirewallVersionRuntimeInfo status) throws InvalidProtocolBufferException {
    Set<FirewallVersionRuntimeInfo> fwStatusList = new HashSet<>();
    fwStatusList.add(status);
    Set<Reference> hostReferences = getHostReferences(customerId, vcHostPairListKeyValue, entityAssociationService);
    logger.info("NSXTFirewallStoreConfigProgram: Host References for firewall runtime: {}", hostReferences);
    for(Reference hostRef : hostReferences) {
      FirewallVersionRuntimeInfo hostFirewallVersionStatus = new FirewallVersionRuntimeInfo(hostRef, getRevision(vendorObject.getRevision()), PUBLISHED_STATE, true);
      fwStatusList.add(hostFirewallVersionStatus);
    }
    return fwStatusList;
  }

  /**
   * breakVcDependency picks the host source: fabric nodes under the manager, or the decoded
   * vcHostPairList entry.
   */
  private Set<Reference> getHostReferences(int customerId, List<KeyValue> vcHostPairListKeyValue, EntityAssociationService entityAssociationService) throws InvalidProtocolBufferException {
    if (breakVcDependency) {
      return getHostReferencesFromFabricNodes(customerId, entityAssociationService);
    }
    return getHostReferencesFromAssociatedEntities(customerId, vcHostPairListKeyValue, entityAssociationService);
  }

  /**
   * Walks from the manager to its first fabric-node inventory, then to each member fabric node,
   * then to that node's host and vCenter. It resolves associated host references per host IP and
   * vCenter name. Failures are logged, not thrown: a node missing either reference is skipped, a
   * lookup error skips that host, and a failure loading the manager or inventory returns whatever
   * was collected so far.
   */
  private Set<Reference> getHostReferencesFromFabricNodes(int customerId, EntityAssociationService entityAssociationService) {
    Set<Reference> hostReferences = new HashSet<>();
    ModelKey modelKey = sessionUtils.getModelKey(customerId, managerId, NSXT_MANAGER);
    try {
      NSXTManager nsxtManager = (NSXTManager) session.get(modelKey, _canonical.name()).get();
      // object type 817 marks the fabric node inventory of the manager
      List<Reference> fabricNodeInventories = nsxtManager.getInventorySet().stream().filter(inventory -> inventory.getModelKey().getObjectType() == ObjectType.NSXT_FABRIC_NODE_INVENTORY_VALUE).collect(Collectors.toList());
      if (NullOrEmpty.isFalse(fabricNodeInventories)) {
        // When several inventories match, only the first is read.
        InventoryData inventoryData = (InventoryData) session.get(fabricNodeInventories.get(0).getModelKey(), _canonical.name()).get();
        List<String> fabricNodeMks = inventoryData.getInventory().getMemberModelKeyList();
        for (String fabricNodeMk : fabricNodeMks) {
          NSXTFabricNode fabricNode = (NSXTFabricNode) session.get(ModelKey.create(fabricNodeMk), _canonical.name()).get();
          if (null == fabricNode) {
            continue;
          }
          Reference hostRef = fabricNode.getServer();
          Reference vcRef = fabricNode.getVcRef();
          if (hostRef != null && vcRef != null) {
            HostData host = (HostData) session.get(hostRef.getModelKey(), _canonical.name()).get();
            // The vCenter is passed by its _name property here, whereas the associated-entities
            // path passes a vCenter GUID or raw address.
            String vcName = (String) session.retrieve(vcRef.getModelKey(), _name.name()).get();
            // The primary IP is lowercased before lookup, as in the associated-entities path.
            try {
              hostReferences.addAll(
                      entityAssociationService.getAssociatedReferences(customerId, host.getPrimaryIpAddress().toLowerCase(), ObjectType.HOST,
                              vcName));
            } catch (Exception e) {
              logger.error("Unable to get associated entities  {}", host.getPrimaryIpAddress(), e);
            }
          } else {
            if (hostRef == null) {
               logger.error("Host Ref is not set in fabricNode with model Key - {}", fabricNode.getModelKey());
            }
            if (vcRef == null) {
              logger.error("VC Ref is not set in fabricNode with model Key - {}", fabricNode.getModelKey());
            }
          }
        }
      }
      else {
        logger.error("Couldn't find fabricNodeInventory in NSX-T manager with managerId - {}", managerId);
      }
    } catch (Exception e) {
      logger.error("NSXT Manager for modelkey - {} couldn't be fetched", modelKey, e);
    }
    return hostReferences;
  }

  /**
   * Decodes the first vcHostPairList value as a base64 protobuf. Each pair maps a vCenter address
   * to host IP arrays. Lookup errors per IP are logged and skipped, while a protobuf decode error
   * propagates to the caller.
   */
  private Set<Reference> getHostReferencesFromAssociatedEntities(int customerId, List<KeyValue> vcHostPairListKeyValue, EntityAssociationService entityAssociationService) throws InvalidProtocolBufferException {
    VcHostPairList vcHostPairList = VcHostPairList.newBuilder().mergeFrom(org.apache.commons.codec.binary.Base64.decodeBase64(vcHostPairListKeyValue.get(0).getValue())).build();
    List<KeyValueDO> vcHostPair = vcHostPairList.getVcHostPairList();
    Set<Reference> hostReferences = new HashSet<>();

    if(vcHostPair != null) {
      vcHostPair.forEach(vcHostPairItem -> {
        // key is the VC ip/fqdn, value holds ':'-separated JSON arrays of host IPs
        String vcIP = vcGuidExtractor(vcHostPairItem.getKey(), customerId);
        String hostString = vcHostPairItem.getValue();
        String[] hostStringArray = hostString.split("(?<=\\]):(?=\\[)");
        for (String hostListString : hostStringArray) {
          JsonArray jsonArray = (JsonArray) new JsonParser().parse(hostListString);

          jsonArray.forEach(hostIPString -> {
            try {
              String hostIP = removeDoubleBraces(hostIPString.toString()).toLowerCase();
              hostReferences.addAll(
                      entityAssociationService.getAssociatedReferences(customerId, hostIP, ObjectType.HOST,
                              vcIP));

            } catch (Exception e) {
              logger.error("Unable to get associated entities  {}", hostIPString, e);
            }
          });
        }
      });
    }
    return hostReferences;
  }

  /**
   * The exclusion GUID derives from the manager hostname, so each manager maps to one exclusion
   * reference.
   */
  private Set<Reference> createFirewallExclusion(int customerId, String managerId) {
    Set<Reference> firewallExclusions = new HashSet<>();
    String fwExGuid = VMwareModelUtils.getObjectGuid("NSXT_FIREWALL_EXCLUSION", managerId);
    firewallExclusions.add(sessionUtils.createRefWithName(customerId, fwExGuid, ObjectType.FIREWALL_EXCLUSION, "NSXT_FIREWALL_EXCLUSION"));
    return firewallExclusions;
  }

  private long getRevision(Long revision) {
    if (revision == null) {
      return 0L;
    }
    return revision;
  }

  /**
   * Removes at most one leading and one trailing double quote; quotes inside the string stay.
   */
  private String removeDoubleBraces(String input){
    return input.replaceAll("^\"|\"$", "");
  }

  /**
   * Maps a vCenter IP or FQDN to that vCenter's object GUID. If the lookup or the GUID read
   * throws, it logs the address and returns the input unchanged, so callers always receive a
   * non-exception value.
   */
  private String vcGuidExtractor(String vcIpOrFQDN, int customerId){
    try {
      VCManager vcMgr = new VmwareUtils(session).getVCByIPorFQDN(customerId, vcIpOrFQDN).orNull();
      return vcMgr.getObjectGuid();
    } catch (Exception e){
      logger.error("VC unavailable for ip/fqdn : {}", vcIpOrFQDN);
    }
    return vcIpOrFQDN;
  }
}

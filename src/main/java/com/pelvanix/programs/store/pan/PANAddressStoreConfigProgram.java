/*
 * Turns one PAN address-base snapshot into stored entities: the canonical data object and runtime
 * object for each address and each address group, plus a firewall-relationship entity for any
 * runtime that lacks one. transform reads the vendor object, resolves the manager reference and an
 * optional vCenter, then runs the address pass and the group pass, both appending to the shared
 * result list and the shared change-message list. Each address or group is handled in its own try
 * block, so a failure there is logged and only that item is dropped. IP change messages are built
 * only when a vCenter is linked to the PAN manager.
 */
package com.pelvanix.programs.store.pan;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.PANHelper;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.pan.PanAddress;
import com.pelvanix.model.pan.PanAddressGroup;
import com.pelvanix.model.pan.PanAddressbase;
import com.pelvanix.model.pan.PanAddressbaseEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.PANAddressData;
import com.pelvanix.model.pan.core.PANAddressGroupData;
import com.pelvanix.model.pan.core.PANAddressGroupRuntime;
import com.pelvanix.model.pan.core.PANAddressRuntime;
import com.pelvanix.model.pan.core.PANAddressbaseCoreEntity;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.GroupingObjectSingletonDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PANAddressStoreConfigProgram extends BasePANStoreConfigProgram<PANAddressbaseCoreEntity> {

  /**
   * Device group name that marks an address or group as shared; the comparison is exact and
   * case-sensitive.
   */
  public static final String SHARED = "shared";

  @Override
  protected boolean shouldStoreVendorEntity() {
    return false;
  }

  /**
   * Builds the full entity list for one snapshot. The cast below runs outside the try block, so a
   * vendor object of another type fails the call directly. Any failure inside the try, such as
   * resolving the manager reference, is rethrown unchecked, and the partly built list is never
   * returned.
   */
  @Override @SuppressWarnings("unchecked")
  protected List<IEntity> transform(PANAddressbaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
    final Stopwatch stopwatch = Stopwatch.createStarted();
    logger.info("Starting transform for {} customerId {}", getClass(), customerId);
    List<IEntity> ret = new ArrayList<>();

    PanAddressbaseEntity panAddressbaseEntity = (PanAddressbaseEntity) newObj.getVendorObject();
    PanAddressbase panAddressbase = panAddressbaseEntity.getEntity();
    String managerId = panAddressbaseEntity.getManagerId();

    List<PanAddress> addresses = panAddressbase.getAddress();
    List<PanAddressGroup> addressGroups = panAddressbase.getAddressGroups();
    
    try {
      Reference managerRef = getManagerRef(managerId, customerId);

      // Determine VC associated with this PAN.
      ModelKey vcMk = null;
      // vcMk stays null when no vCenter is found, and both passes then skip their IP diff or
      // translation step.
      Optional<VCManager> vcManagerOptional =
          new VmwareUtils(session).getVCForPAN(managerRef.getModelKey());
      if (vcManagerOptional.isPresent()) {
        vcMk = vcManagerOptional.get().getModelKey();
        logger.info("VC manager found {} for PAN {}", vcMk, managerRef.getModelKey());
      }

      // A null or empty address list skips the address pass; the group pass still runs on its own
      // check.
      if (NullOrEmpty.isFalse(addresses)) {
        processPANAddresses(addresses, managerId, managerRef, vcMk, ret, sdms);
      }
      
      if (NullOrEmpty.isFalse(addressGroups)) {
        processPANAddressGroups(addressGroups, managerId, managerRef, vcMk, ret, sdms);
      }
    } catch (Exception e) {
      logger.error("Error in mapping pan address data", e);
      throw Throwables.propagate(e);
    }
    logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", getClass(), customerId, 
        ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    // The elapsed time is read for the log before the stopwatch stops, so the stop only ends
    // timing.
    stopwatch.stop();
    return ret;
  }

  /**
   * For each address, loads or creates its canonical data and runtime objects under a GUID built
   * from the manager id and vendor entity id, so the same address maps to the same stored objects
   * on every run. Appends to ret and, when a vCenter is known, appends IP range change messages to
   * sdms.
   */
  private void processPANAddresses(List<PanAddress> addresses, String managerId, Reference managerRef, ModelKey vcMk, List<IEntity> ret, List<SelfDescribingMessageDO> sdms) {
    logger.info("Processing PanAddress size {}", addresses.size());
    
    int customerId = managerRef.getModelKey().getCustomerId();
    for (PanAddress panAddress : addresses) {

      try {
        String panAddressGuid = generateGuid(managerId, panAddress.getEntityId());

        List<IPNumericRange> oldIpRangeList = new ArrayList<>();

        PANAddressData panAddressData = ConfigStoreUtils.getOrCreateCanonicalObject(
            configStore, panAddressGuid, customerId,
            "com.pelvanix.model.core.PANAddressData.config", PANAddressData.class, currentTime);

        // The previous numeric ranges are copied before resetPrimaryData, so the diff below can
        // compare the stored state with the newly parsed state.
        oldIpRangeList.addAll(panAddressData.getNumericRanges());
        PANHelper.resetPrimaryData(panAddressData);

        panAddressData.setName(panAddress.getName());
        panAddressData.setDescription(panAddress.getDescription());
        panAddressData.setVendorId(panAddress.getEntityId());
        panAddressData.setManager(managerRef);
        panAddressData.setDeviceGroup(createDeviceGroupRef(panAddress.getDeviceGroup(), customerId, managerId));

        String rawIPValues = "";
        if (NullOrEmpty.isFalse(panAddress.getIpRange())) {
          rawIPValues += panAddress.getIpRange();
        }
        if (NullOrEmpty.isFalse(panAddress.getIpNetmask())) {
          rawIPValues += panAddress.getIpNetmask();
        }

        panAddressData.setFqdn(panAddress.getFqdn());
        /* only if any of IPNumericRange, IPRange, IPNetwork is parsed then setting the raw ips string */
        if (!IpAddressUtils.parseIpRangesNew(rawIPValues).isEmpty()) {
          try {
            panAddressData.setIpsRawValue(rawIPValues);
          } catch (Exception e) {
            // A failure in the setter is logged and ignored, so the address is still stored
            // without its raw IP text.
            logger.error("Error while setting rawIPValues {} in panAddressData {}", rawIPValues,
                panAddressData.getName(), e);
          }
        } else {
          logger.warn("IP raw value {} format is not supported, hence not being set in PanAddress {}",
              rawIPValues, panAddressData.getName());
        }

        panAddressData.setObjectGuid(panAddressGuid);
        
        // A null device group throws here, and the outer catch drops this address.
        final boolean isShared = SHARED.equals(panAddress.getDeviceGroup().getName());
        panAddressData.setShared(isShared);
        
        // The runtime object is read under the same GUID and config name as the data object, but
        // under the runtime property.
        PANAddressRuntime panAddressRuntime = ConfigStoreUtils.getOrCreateObject(
            configStore, panAddressGuid, customerId, "com.pelvanix.model.core.PANAddressData.config", 
            PANAddressRuntime.class, currentTime, BaseCoreEntity.PropertyName._runtime.name());
        panAddressRuntime.setName(panAddress.getName());
        panAddressRuntime.setDescription(panAddress.getDescription());
        panAddressRuntime.setVendorId(panAddress.getEntityId());
        panAddressRuntime.setManager(managerRef);
        panAddressRuntime.setObjectGuid(panAddressGuid);
        // Translated members and both firewall info fields are cleared on every run; they are not
        // carried over from the stored runtime.
        panAddressRuntime.setTranslatedMembers(Sets.newHashSet());
        panAddressRuntime.setFirewallInfo(null);
        panAddressRuntime.setIndirectFirewallInfo(null);
        // The relationship entity is created only once; after that the stored reference keeps it
        // from being created again.
        if (panAddressRuntime.getGoFwRelationshipEntity() == null) {
          createAndUpdateGOFWRelationshipEntity(customerId, panAddressRuntime, ret);
        }

        ret.add(panAddressRuntime);


        // Set host ips only if VC association exists. Otherwise, compute_manager_mks will stay empty
        if (vcMk != null) {
          Set<ModelKey> vcMks = Sets.newHashSet(vcMk);
          // Empty compute manager keys mean this is the first run with a vCenter, so the old
          // ranges are cleared and every current range is reported as new. Keys that are already
          // set are not replaced.
          if (panAddressRuntime.getComputeManagerMks().isEmpty()) {
            oldIpRangeList.clear();
            panAddressRuntime.setComputeManagerMks(vcMks);
          }
          // A data object without a model key gets one from the session, with the type
          // PAN_ADDRESS.
          ModelKey addressDataMk = panAddressData.getModelKey() != null ? panAddressData.getModelKey() :
            new SessionUtils(session).getOrCreateModelKey(customerId,
              panAddressGuid, ObjectType.PAN_ADDRESS);
           IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), addressDataMk,
              vcMks, oldIpRangeList,panAddressData.getNumericRanges(), getClass().getSimpleName(), sdms);
        }

        // The result order for each address is: relationship entity, if any, then runtime, then
        // data.
        ret.add(panAddressData);
      } catch (Exception e) {
        logger.error("Error while storing pan address {}", panAddress.getName(), e);
      }
    }
    
  }

  /**
   * Groups are stored like addresses, with extra steps: member references, IP parsing from netmask
   * and range lists, and an optional link to a security group named in the filter. nsxManagerId is
   * resolved once for all groups; it stays null when there is no PAN manager object or no NSX
   * manager on it, and the security group lookup is then skipped.
   */
  @SuppressWarnings("unchecked")
  private void processPANAddressGroups(List<PanAddressGroup> addressGroups, String managerId, 
      Reference managerRef, ModelKey vcMk, List<IEntity> ret, List<SelfDescribingMessageDO> sdms) throws Exception {
    logger.info("Processing PanAddressGroup size {}", addressGroups.size());

    int customerId = managerRef.getModelKey().getCustomerId();
    String nsxManagerId = null;
    PANManager panManager = (PANManager) session.get(managerRef.getModelKey(),
        BaseCoreEntity.PropertyName._canonical.name()).get();
    if (panManager != null) {
      nsxManagerId = panManager.getNsxManager() == null ? null : panManager.getNsxManager().getName();
      logger.info("Found NSX managerId {} associated with PAN manager {}", nsxManagerId, panManager.getModelKey());
    } else {
      logger.warn("PAN manager object not yet created for {}", managerRef.getModelKey());
    }
    
    for (PanAddressGroup panAddressGroup : addressGroups) {

      try {
        String panAddressGroupGuid = generateGuid(managerId, panAddressGroup.getEntityId());

        // This reference is built only to supply the key from which the range-and-IP inclusion
        // GUID is derived below.
        Reference panAGRef = sessionUtils.createRef(customerId,
            panAddressGroupGuid, ObjectType.PAN_ADDRESS_GROUP);
        PANAddressGroupData panAddressGroupData = ConfigStoreUtils.getOrCreateCanonicalObject(
            configStore, panAddressGroupGuid, customerId, "com.pelvanix.model.core.PANAddressGroupData.config",
            PANAddressGroupData.class, currentTime);

        // The reset runs before the setters and addMember calls below, so they refill the object
        // just reset.
        PANHelper.resetPrimaryData(panAddressGroupData);

        panAddressGroupData.setName(panAddressGroup.getName());
        panAddressGroupData.setDescription(panAddressGroup.getDescription());
        panAddressGroupData.setVendorId(panAddressGroup.getEntityId());
        panAddressGroupData.setManager(managerRef);
        panAddressGroupData.setDeviceGroup(createDeviceGroupRef(panAddressGroup.getDeviceGroup(), customerId, managerId));

        String filter = panAddressGroup.getFilter();
        // An empty filter is stored as null, but the local filter keeps its original value. An
        // empty string therefore still reaches getMorFromFilter, which returns null with a
        // warning.
        panAddressGroupData.setFilter(NullOrEmpty.isTrue(filter) ? null : filter);

        List<PanReference> members = panAddressGroup.getMember();
        if (members != null) {
          for (PanReference member : members) {
            String guid = generateGuid(managerId, member.getEntityId());
            try {
              Reference reference = null;
              // "address" members map to PAN_ADDRESS references and "address-group" members to
              // PAN_ADDRESS_GROUP references. Any other type is logged and skipped.
              if ("address".equals(member.getType())) {
                reference = ConfigStoreUtils.getOrCreateReference(configStore,
                    customerId, guid, ObjectType.PAN_ADDRESS, member.getName());
              } else if ("address-group".equals(member.getType())) {
                reference = ConfigStoreUtils.getOrCreateReference(configStore,
                    customerId, guid, ObjectType.PAN_ADDRESS_GROUP, member.getName());
              } else {
                logger.warn("Skipping member {} with unsupported type {}", member.getEntityId(), member.getType());
              }
              if (reference != null) {
                panAddressGroupData.addMember(reference);
              }
            } catch (Exception e) {
              logger.error("Error in creating reference for: " + guid, e);
              // Throwables.propagate always throws, so one failed member reference reaches the
              // outer catch and drops the whole group.
              Throwables.propagate(e);
            }
          }
        }

        final boolean isShared = SHARED.equals(panAddressGroup.getDeviceGroup().getName());
        panAddressGroupData.setShared(isShared);

        // vendorId was just set to the entity id, so this GUID equals panAddressGroupGuid.
        panAddressGroupData.setObjectGuid(generateGuid(managerId, panAddressGroupData.getVendorId()));
        // Unlike addresses, the data object is added before its runtime. Later changes to it, such
        // as the associated security group, still appear in ret because the same instance is kept.
        ret.add(panAddressGroupData);

        // Copy to runtime.
        PANAddressGroupRuntime panAGRuntime = ConfigStoreUtils.getOrCreateObject(configStore,
            panAddressGroupGuid, customerId, "com.pelvanix.model.core.PANAddressGroupData.config", PANAddressGroupRuntime.class,
            currentTime, BaseCoreEntity.PropertyName._runtime.name());

        panAGRuntime.resetPrimaryData();
        panAGRuntime.setName(panAddressGroup.getName());
        panAGRuntime.setDescription(panAddressGroup.getDescription());
        panAGRuntime.setVendorId(panAddressGroup.getEntityId());
        panAGRuntime.setManager(managerRef);
        panAGRuntime.setObjectGuid(generateGuid(managerId, panAddressGroup.getEntityId()));
        panAGRuntime.setTranslatedMembers(Sets.newHashSet());

        // Points the runtime at a numeric-range entity whose GUID is derived from this group's
        // model key.
        panAGRuntime.setRangeAndIpInclusions(sessionUtils.createRef(customerId, 
            SecurityGroupRuntime.getRangeAndIpInclusionGuid(panAGRef.getModelKey().getKey()), 
            ObjectType.GO_NUMERIC_RANGE_ENTITY));

        Set<IpAddress> ips = new HashSet<>();
        Set<IpAddressRange> ipRanges = new HashSet<>();
        // Netmask and range entries are parsed into sets, so duplicate addresses or ranges
        // collapse to one.
        panAddressGroup.getIpNetmask()
        .forEach(ipMask -> ips.addAll(IpAddressUtils.parseNetworks(ipMask)));
        panAddressGroup.getIpRange()
        .forEach(ipRange -> ipRanges.addAll(IpAddressUtils.parseIpRanges(ipRange)));
        panAGRuntime.setIps(ips);
        panAGRuntime.setIpRanges(ipRanges);
        panAGRuntime.setFirewallInfo(null);
        panAGRuntime.setIndirectFirewallInfo(null);
        if (panAGRuntime.getGoFwRelationshipEntity() == null) {
          createAndUpdateGOFWRelationshipEntity(customerId, panAGRuntime, ret);
        }
        ret.add(panAGRuntime);

        // Store translated ip data only if VC association exists
        if (vcMk != null) {
          Set<ModelKey> vcMks = Sets.newHashSet(vcMk);
            // if security group is served by this address group, then store the ip address range of this address group
            GOIPTranslationStore translationStore = new GOIPTranslationStore(configStore.getKeyValStore());
            Set<IpAddress> ipAddresses = panAGRuntime.getIps();
            Set<IpAddressRange> ipAddressRanges = panAGRuntime.getIpRanges();
            Set<IPNumericRange> ipNumericRanges = new HashSet<>();
            // The lookup needs both an NSX manager and a filter. The security group GUID combines
            // the mor from the filter with the NSX manager id.
            if (nsxManagerId != null && filter != null) {
              String sgMor = getMorFromFilter(filter);
              if (sgMor != null) {
                String sgGuid = new GenericGuid(sgMor, nsxManagerId).getGuid();
                ModelKey sgModelKey = sessionUtils.getOrCreateModelKey(customerId, sgGuid, ObjectType.SECURITY_GROUP);
                GroupingObjectSingletonDO groupingObjectSingletonDO = translationStore
                    .get(sgModelKey);
                // Only when translated data exists for the security group are its ranges merged in
                // and the group linked to it.
                if (groupingObjectSingletonDO != null) {
                  ipNumericRanges.addAll(groupingObjectSingletonDO.getIpRangeList());
                  // setting associatedSg
                  panAddressGroupData.setAssociatedSg(Reference.createRef(sgModelKey, null));
                } else {
                  logger.info("could not find groupingObjectSingletonDO for mk {} ", sgModelKey);
                }
              }
            }
            // A failure while storing translation data is logged and does not drop the group,
            // because its data and runtime objects are already in ret.
            try {
              ModelKey agMK = panAGRuntime.getModelKey() != null ? panAGRuntime.getModelKey()
                  : new SessionUtils(session).getOrCreateModelKey(customerId, panAGRuntime.getObjectGuid(),
                      ObjectType.PAN_ADDRESS_GROUP);
              translationStore.storeIPRangeData(session.getSessionInitTime(), agMK, ipAddresses, ipAddressRanges,
                  ipNumericRanges, vcMks, sdmProcessorInstanceId, sdms, false);

            } catch (Exception e) {
              logger.error("Error while storing translation for pan address group runtime {}", panAGRuntime.getModelKey(),
                  e);
            }
        }
      } catch (Exception e) {
        logger.error("Error while storing pan address group {}", panAddressGroup.getName(), e);
      }
    }
  }

  /**
   * Matches one quoted token ending in "-securitygroup-" plus digits. Group 2 captures the
   * security group part, so "'web-securitygroup-12'" yields "securitygroup-12".
   */
  private Pattern filterPattern = Pattern.compile("'([^']*)-(securitygroup-\\d*)'");

  /**
   * Gets the security group mor from the given filter if one can be found
   */
  String getMorFromFilter(String filter) {
    // matches needs the whole filter to be that single quoted token, so a filter with two tokens
    // joined by "or" is rejected with a warning. Because the first part is greedy,
    // "'a-b-securitygroup-7'" still yields "securitygroup-7".
    if (filter != null && filter.matches(filterPattern.toString())) {
      Matcher m = filterPattern.matcher(filter);
      if (m.find()) {
        return m.group(2);
      }
      return null;
    }
    logger.warn("Only single sg filter supported. Skipping filter: " + filter);
    return null;
  }

  /**
   * Creates a firewall-relationship entity for an IP set runtime. Its GUID is derived from the
   * runtime's model key, so repeat calls for the same object give the same GUID. Sets the
   * runtime's reference to it and adds the entity to returnList.
   */
  private void createAndUpdateGOFWRelationshipEntity(int customerId, IPSetRuntime addressRuntime, 
      List<IEntity> returnList) throws Exception {
    GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
    ModelKey ipsetMk = getIPSetMk(customerId, addressRuntime);
    String guid = GuidUtils.getGOFWGuid(ipsetMk);
    gofwRelationshipEntity.setObjectGuid(guid);
    gofwRelationshipEntity.setManager(addressRuntime.getManager());
    gofwRelationshipEntity.setGoRef(Reference.createRef(ipsetMk, addressRuntime.getName()));
    addressRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, 
        ObjectType.GO_FW_RELATIONSHIP_ENTITY));
    returnList.add(gofwRelationshipEntity);
  }

  /**
   * Uses the runtime's own model key if present; otherwise gets one from its object GUID with the
   * type PAN_ADDRESS.
   */
  private ModelKey getIPSetMk(int customerId, IPSetRuntime ipSetRuntime) {
    if (ipSetRuntime.getModelKey() != null) {
      return ipSetRuntime.getModelKey();
    }
    return sessionUtils.getOrCreateModelKey(customerId, ipSetRuntime.getObjectGuid(), ObjectType.PAN_ADDRESS);
  }

  /**
   * Same steps as the IP set overload, for a security group runtime.
   */
  private void createAndUpdateGOFWRelationshipEntity(int customerId, SecurityGroupRuntime sgr, 
      List<IEntity> returnList) throws Exception {
    GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
    ModelKey sgMk = getSGMk(customerId, sgr);
    String guid = GuidUtils.getGOFWGuid(sgMk);
    gofwRelationshipEntity.setObjectGuid(guid);
    gofwRelationshipEntity.setManager(sgr.getManager());
    gofwRelationshipEntity.setGoRef(Reference.createRef(sgMk, sgr.getName()));
    sgr.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, 
        ObjectType.GO_FW_RELATIONSHIP_ENTITY));
    returnList.add(gofwRelationshipEntity);
  }

  /**
   * The fallback key uses the type PAN_ADDRESS_GROUP, unlike getIPSetMk.
   */
  private ModelKey getSGMk(int customerId, SecurityGroupRuntime securityGroupRuntime) {
    if (securityGroupRuntime.getModelKey() != null) {
      return securityGroupRuntime.getModelKey();
    }
    return sessionUtils.getOrCreateModelKey(customerId, securityGroupRuntime.getObjectGuid(), ObjectType.PAN_ADDRESS_GROUP);
  }

  @Override
  protected PANAddressbaseCoreEntity createCoreEntityInstance() {
    return new PANAddressbaseCoreEntity();
  }

  @Override
  protected String getVendorType() {
    // Vendor name taken from the pan vendor type.
    return VendorType.pan.getVendorName();
  }

}

/*
 * Turns one policy-manager Tier-0 record into a logical router entity and links it to segments,
 * interfaces and, for VMC, its SDDC. transform runs the base transform first, parses the JSON into
 * a Tier0 and fetches or creates the router under a GUID built from the manager hostname and
 * entity id. For on-prem records with associations, two helpers each decode a Base64 protobuf
 * parent-child relation: segment ids become the router's directly connected networks, and
 * interface ids become its router interfaces, with an inventory change message recording old
 * versus new. A VMC provider on the default path adds a field update message that sets the router
 * as the SDDC's default Tier-0 gateway.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx_policy.model.Tier0;
import com.pelvanix.collector.config.DPConstants;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.policyManager.PolicyManagerParentChildRelation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.vmc.core.Sddc;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class NSXPolicyManagerProviderStoreProgram extends BaseNsxPolicyStoreConfigProgram {

  /**
   * Only a VMC provider whose path equals this value exactly triggers the SDDC default gateway
   * update.
   */
  private static final String DEFAULT_VMC_PROVIDER_PATH = "/infra/tier-0s/vmc";

  @Override
  protected List<IEntity> transform(BasePolicyCoreEntity entity2, int customerId,
                                    List<SelfDescribingMessageDO> dataMessages) {

    //first transform the parent class
    logger.info("Starting transform for {} customerId {}", entity2.getVendorObject().getEntityId(), customerId);
    // The base entities come first in the returned list, and the router is appended after them.
    List<IEntity> ret = super.transform(entity2, customerId, dataMessages);
    PolicyManagerEntity entity = entity2.getVendorObject();
    String providerJson = entity.getEntityData();
    Stopwatch sw = Stopwatch.createStarted();
    // The hostname, not the raw manager id, feeds every GUID built in this class, for the router,
    // segments and interfaces alike.
    String managerId = CommonUtils.extractHostname(entity.getManagerId());
    Reference managerRef = getManagerRef(entity2, customerId);
    try {
      Tier0 provider = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(providerJson, Tier0.class);
      String providerGuid =
          getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER, managerId, entity.getEntityId());
      // An existing router under this GUID is reused, so the setters below overwrite its name,
      // manager, subtype and vendor id on every run.
      LogicalRouter lr = (LogicalRouter) sessionUtilsProxy.getOrCreateObject(customerId, providerGuid,
          ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._canonical.name());

      lr.setName(provider.getDisplayName());
      lr.setManager(managerRef);
      // The subtype array is replaced with a single element, not merged with any earlier subtypes.
      lr.setObjectSubTypesEnum(new ObjectType[] {ObjectType.POLICYMANAGER_PROVIDER});
      lr.setVendorId(entity.getEntityId());

      // Both association steps run only for on-prem records that carry at least one association;
      // in every other case the router's networks and interfaces are left as this method found
      // them.
      if(entity.getSddcType().equals(PolicyManagerSddcType.ONPREM.toString()) && entity.getAssociatedEntities().size() != 0) {
        associateSegmentsWithProvider(customerId, managerId, lr, entity);
        associateTier0Interfaces(customerId, managerId, lr, entity, dataMessages);
      }
      ret.add(lr);

      // If VMC provider is default t0 gateway, update the sddc entity
      if(entity2.getVendorObject().getSddcType().equals(DPConstants.PolicyManagerDPConstants.SDDC_TYPE.VMC.name())
              && DEFAULT_VMC_PROVIDER_PATH.equals(provider.getPath())) {
        // The manager entity is loaded only to follow its SDDC reference; without an SDDC nothing
        // is sent.
        NSXPolicyManager nsxPolicyManager = (NSXPolicyManager) session.get(managerRef.getModelKey(),
                                                                           BaseCoreEntity.PropertyName._canonical.name()).get();
        if(nsxPolicyManager != null && nsxPolicyManager.getSddc() != null) {
          Sddc sddc = (Sddc) session.get(nsxPolicyManager.getSddc().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
          if (sddc != null) {
            Reference lrRef = sessionUtils.createRef(customerId, providerGuid, ObjectType.LOGICAL_ROUTER);
            // The SDDC is not changed directly: an ADD update naming the router's key is queued in
            // dataMessages and applied to the SDDC by whoever processes that message.
            FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD,
                    Sddc.FieldsEnum.DEFAULTT0GATEWAY.getFieldName(), Lists.newArrayList(lrRef.getModelKey().getKey()));
            dataMessages.add(
                    GenericReferenceUtils.createGenericReferenceSDM(sddc.getModelKey().getKey(), Lists.newArrayList(fieldUpdateData),
                            customerId, sddc.getVendorId(), session.getSessionInitTime()));
          }
        }
      }

    } catch (Exception e) {
      logger.error("Could not transform Provider entity {} for customer {}", entity2.getVendorObject().getEntityId(), customerId, e);
      // propagate rethrows runtime exceptions as they are and wraps checked ones, and the finally
      // block still stops the stopwatch before the exception leaves.
      throw Throwables.propagate(e);
    } finally {
      sw.stop();
    }
    logger.info("Completed transform for Provider entity {} for customer {} in {} ms",
        entity2.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));
    return ret;
  }

  /**
   * Each child id in the relation becomes a Layer-2 GUID with the POLICYSEGMENT backing type and
   * is referenced as a POLICYMANAGER_SEGMENT. Duplicate ids collapse into one reference in the
   * set, and an empty child list gives an empty set.
   */
  private Set<Reference> getDirectlyConnectedNetworksReference(int customerId,
      PolicyManagerParentChildRelation relation, String managerId)
      throws Exception {
    logger.info("Found {} segments connected to this Provider instance for customer {}",
        relation.getChildrenList().size(), customerId);
    //Create the set of directly connected networks
    Set<Reference> directlyConnectedNetworksRef = Sets.newHashSet();
    for(String segment : relation.getChildrenList()) {
      String segmentGuid = Layer2Utils.getLayer2NetworkGuid(managerId,
          ILayer2Network.BackingNetworkType.POLICYSEGMENT, segment);
      directlyConnectedNetworksRef.add(sessionUtilsProxy
          .createRef(customerId, segmentGuid, ObjectType.POLICYMANAGER_SEGMENT));
    }
    return directlyConnectedNetworksRef;
  }

  /**
   * With no "segments" association the method returns early and the router keeps its current
   * networks; otherwise the decoded set replaces them outright.
   */
  private void associateSegmentsWithProvider(int customerId, String managerId,
      LogicalRouter lr, PolicyManagerEntity entity) throws Exception {
    String associatedSegmentsData = getAssociatedValue("segments", entity);
    if(NullOrEmpty.isTrue(associatedSegmentsData)) {
      return;
    }
    PolicyManagerParentChildRelation relation = PolicyManagerParentChildRelation
            .parseFrom(Base64.getDecoder().decode(associatedSegmentsData));
    Set<Reference> associatedSegments = getDirectlyConnectedNetworksReference(customerId, relation,
        managerId);
    lr.setDirectlyConnectedNetworks(associatedSegments);

  }

  /**
   * Reads the "Tier0InterfaceAssoc" association and returns early when it is empty. Otherwise each
   * child id becomes a ROUTER_INTERFACE GUID and then a reference, and that set replaces the
   * router's interfaces.
   */
  private void associateTier0Interfaces(int customerId, String managerId,
      LogicalRouter lr, PolicyManagerEntity entity,
      List<SelfDescribingMessageDO> dataMessages) throws Exception {

    String associatedInterfaceData  = getAssociatedValue("Tier0InterfaceAssoc", entity);
    if(NullOrEmpty.isTrue(associatedInterfaceData)) {
      return;
    }

    PolicyManagerParentChildRelation relation = PolicyManagerParentChildRelation
        .parseFrom(Base64.getDecoder().decode(associatedInterfaceData));
    Set<String> tier0InterfaceGuids = relation.getChildrenList().stream()
        .map(c -> getGuidCreator().createGuid(ObjectType.ROUTER_INTERFACE, managerId, c))
        .collect(Collectors.toSet());

    Set<Reference> associatedInterfaces = tier0InterfaceGuids.stream()
        .map(c -> sessionUtils.createRef(customerId, c, ObjectType.ROUTER_INTERFACE))
        .collect(Collectors.toSet());

    // The current references are copied before the setter below replaces them, so the change
    // message can compare the earlier set against the new one.
    Set<Reference> riRefsInLR = new HashSet<>(lr.getRouterInterfaces());

    lr.setRouterInterfaces(associatedInterfaces);

    InventoryUtils utils = new InventoryUtils(session);
    // The message receives the earlier and the new interface sets, with this class's name as its
    // third argument.
    dataMessages.add(
        utils.getInventoryChangeSDM(riRefsInLR, associatedInterfaces,
            NSXPolicyManagerProviderStoreProgram.class.getName()));
  }
}

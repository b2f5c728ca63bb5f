/*
 * Maps an HCX L2 extension received as JSON into the model's L2 extension object, resolving its
 * sites, compute managers and networks into references. transform parses the entity data with the
 * shared Gson and gets or creates the target object by a GUID built from the manager id and the
 * stretch id. It then fills the object from the source and destination halves of the vendor
 * record. Any failure is logged and an empty list is returned. postExecute adds messages for newly
 * created L2 extensions to the parent's output.
 */
package com.pelvanix.programs.store.vmware.hcx;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.hcx.core.BaseHcxCoreEntity;
import com.pelvanix.model.hcx.core.HcxL2Extension;
import com.pelvanix.model.hybridity.vmware.hcx.CloudType;
import com.pelvanix.model.hybridity.vmware.hcx.NetworkType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.hcx.core.HcxBaseEntity;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.store.vmware.hcx.network.HcxNetworkResolverFactory;
import com.pelvanix.programs.store.vmware.hcx.network.IHcxNetworkResolver;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcxL2ExtensionStoreConfigProgram extends BaseHcxStoreConfigProgram {
  private static final Logger logger = LoggerFactory.getLogger(HcxL2ExtensionStoreConfigProgram.class.getName());

  @Override
  protected List<IEntity> transform(BaseHcxCoreEntity newObj, int customerId,
                                    List<SelfDescribingMessageDO> sdms) {
    // Must come first: it sets managerId and utils, which the GUID and compute manager lookups
    // below read.
    List<IEntity> entities = super.transform(newObj, customerId, sdms);
    try {
      logger.info("Transforming entityType={}, entityId={}, for customerId={}",
          newObj.getVendorObject().getEntityType(), newObj.getObjectGuid(), customerId);
      HcxBaseEntity vendorObject = newObj.getVendorObject();
      HcxL2Extension vendorL2Extension = gson.fromJson(vendorObject.getEntityData(), HcxL2Extension.class);

      String l2ExtensionGuid = getGuidCreator().getGuid(ObjectType.HCX_L2_EXTENSION, managerId,
          vendorL2Extension.getStretchId());
      com.pelvanix.model.hybridity.vmware.hcx.HcxL2Extension hcxL2Extension =
          sessionUtils.getOrCreateObject(customerId, l2ExtensionGuid, ObjectType.HCX_L2_EXTENSION,
              BaseCoreEntity.PropertyName._canonical.name());

      // The name is taken from the destination network, not the source.
      hcxL2Extension.setName(vendorL2Extension.getDestinationNetwork().getNetworkName());
      hcxL2Extension.setVendorId(vendorL2Extension.getStretchId());
      // Gateway and netmask are both built with a fixed 32 as the second argument to
      // IpAddress.create.
      hcxL2Extension.setGateway(IpAddress.create(vendorL2Extension.getGateway(), 32));
      hcxL2Extension.setNetmask(IpAddress.create(vendorL2Extension.getNetmask(), 32));
      // The source endpoint is looked up as a local site and the destination endpoint as a remote
      // site.
      hcxL2Extension.setSourceSite(getSiteRef(customerId, vendorL2Extension.getSource().getEndpointId(), true));
      hcxL2Extension.setDestinationSite(getSiteRef(customerId, vendorL2Extension.getDestination().getEndpointId(), false));
      hcxL2Extension.setSourceCompute(getComputeManagerRef(vendorL2Extension.getSource().getResourceType(),
          vendorL2Extension.getSource().getResourceId()));
      hcxL2Extension.setDestinationCompute(getComputeManagerRef(vendorL2Extension.getDestination().getResourceType(),
          vendorL2Extension.getDestination().getResourceId()));
      HcxNetworkResolverFactory networkResolverFactory = new HcxNetworkResolverFactory(customerId, session);
      // NetworkType.valueOf throws on a type string that names no constant, which ends the mapping
      // through the catch below.
      IHcxNetworkResolver sourceNetworkResolver = networkResolverFactory.getHcxNetworkResolver(
          NetworkType.valueOf(vendorL2Extension.getSourceNetwork().getNetworkType()));
      // Each network is resolved against the compute reference set just above, so the compute
      // lookups must run before these calls.
      hcxL2Extension.setSourceL2Network(sourceNetworkResolver.resolveNetwork(
          vendorL2Extension.getSourceNetwork().getNetworkId(), vendorL2Extension.getSourceNetwork().getLayer2Id(),
          hcxL2Extension.getSourceCompute()));
      IHcxNetworkResolver destNetworkResolver = networkResolverFactory.getHcxNetworkResolver(
          NetworkType.valueOf(vendorL2Extension.getDestinationNetwork().getNetworkType()));
      hcxL2Extension.setDestL2Network(destNetworkResolver.resolveNetwork(
          vendorL2Extension.getDestinationNetwork().getNetworkId(), vendorL2Extension.getDestinationNetwork().getLayer2Id(),
          hcxL2Extension.getDestinationCompute()));
      // Without a features block, the proximity routing value on the object is left as it was.
      if(vendorL2Extension.getFeatures() != null) {
        hcxL2Extension.setProximityRouting(vendorL2Extension.getFeatures().isProximityRouting());
      }
      // Added only after every field is set, so on any exception the returned list stays empty.
      entities.add(hcxL2Extension);
      return entities;
    } catch (Exception e) {
      CommonUtils.logException(logger, e, String.format("Exception occurred while transforming HcxL2Extension"
          + " for customerId=%s entity=%s", customerId, newObj.getObjectGuid()));
    }
    return entities;
  }

  private Reference getSiteRef(int customerId, String endpointId, boolean isSource) {
    ObjectType ot = isSource ? ObjectType.HCX_LOCAL_SITE : ObjectType.HCX_REMOTE_SITE;
    return sessionUtils.createRef(customerId, getGuidCreator().getGuid(ot, managerId, endpointId), ot);
  }

  private Reference getComputeManagerRef(String resourceType, String resourceId) throws Exception {
    // Only vCenter compute is accepted, compared case-insensitively: for example "vc" passes and
    // any other type throws.
    if (!CloudType.VC.name().equalsIgnoreCase(resourceType)) {
      throw new IllegalArgumentException(String.format(
          "Unsupported Source Compute Manager Resource Type %s - Resource Id %s",
          resourceType, resourceId));
    }
    Set<Reference> sourceComputeManagerRefs = utils.getComputeManagerRefs(CloudType.VC,
        Lists.newArrayList(resourceId));
    if (NullOrEmpty.isTrue(sourceComputeManagerRefs)) {
      throw new IllegalStateException(String.format(
          "Compute Manager Not found for type %s and resource id = %s",
          CloudType.VC, resourceId));
    }
    // If several references come back, whichever the set's iterator yields first is used.
    return sourceComputeManagerRefs.iterator().next();
  }

  @Override
  public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
    List<SelfDescribingMessageDO> outSdms = super.postExecute(sdms);

    // Appends, after the parent's messages, those of change type whose event is a create of an HCX
    // L2 extension, with the change type name and the trigger label passed to
    // ProgramUtils.getFilteredSDMs.
    outSdms.addAll(ProgramUtils.getFilteredSDMs(sdms, sdm ->
            "com.pelvanix.model.change".equals(sdm.getType()) &&
                    EventUtils.isCreateChangeEventOfOT(EventUtils.getChangeEvent(sdm), ObjectType.HCX_L2_EXTENSION),
            "com.pelvanix.model.change.HcxL2ExtensionCreate",
            "L3GraphTrigger"));

    return outSdms;
  }
}

/*
 * Stores NSX distributed router entities, handing mapping to DistributedRouterEntityMapper. An
 * entity is processed only when the base check passes and a VC lookup for its NSX manager
 * succeeds. After execution, each change event in the outgoing change SDMs whose model key names a
 * logical router is re-emitted as its own LogicalRouterChange SDM with the L3GraphTrigger hash
 * key. These derived SDMs are appended after the original SDMs.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.DistributedRouterEntity;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.v4_0.DistributedRouterEdgeEntity;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.nsx.mapper.DistributedRouterEntityMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;

import java.util.List;

/**
 * Distributed Router store program.
 *
 */
public class DistributedRouterStoreConfigProgram extends BaseNsxStoreConfigProgram<DistributedRouterEntity,
        EdgeDevice> {

  @Override
  protected void doMap(DistributedRouterEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
    // A new mapper and association service are built on each call, both on the current session,
    // and the mapper adds its output to the supplied sdms list.
    new DistributedRouterEntityMapper(obj, session, customerId, executor,
            sdms, new EntityAssociationService(session)).map();
  }

  @Override
  protected DistributedRouterEntity createCoreEntityInstance() {
    return new DistributedRouterEntity();
  }

  @Override
  protected EdgeDevice getOrCreateDataEntityInstance(DistributedRouterEntity coreObj, int customerId) {
    // Always returns a new, empty EdgeDevice and does not use the core object or the customer id.
    return new EdgeDevice();
  }

  @Override
  protected String getVendorType() {
    return VendorType.vmware.name();
  }

  @Override
  protected boolean shouldProcess(DistributedRouterEntity newObj, int customerId) {
    // The base check runs first, so the VC lookup is skipped for entities the base class already
    // rejects.
    boolean continueProcessing = super.shouldProcess(newObj, customerId);
    if (!continueProcessing) {
      return false;
    }
    // The cast sits outside the try block, so only failures of the lookup itself are caught below.
    String managerId = ((DistributedRouterEdgeEntity) newObj.getVendorObject()).getManagerId();
    try {
      VmwareUtils vmwareUtils = new VmwareUtils(
              session);
      // An empty result means no VC is linked to this manager for the customer, and the entity is
      // dropped.
      return vmwareUtils.getVCForNSX(customerId, managerId).isPresent();
    } catch (Exception ex) {
      // Any lookup failure is treated like a missing VC: it is logged and the entity is skipped
      // instead of failing the run.
      logger.error("Failed to retrieve vc for nsx manager, not processing the entity further..", ex);
      return false;
    }
  }


  @Override
  public List<SelfDescribingMessageDO> postExecute(
          List<SelfDescribingMessageDO> sdms) {
    // Copying the input keeps every original SDM, unchanged and in order, with derived SDMs
    // appended after them.
    List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);

    // Post only earlier posted change SDMs for now
    for (SelfDescribingMessageDO sdm : sdms) {
      if (sdm.getType().equals("com.pelvanix.model.change")) {
        // Found a change SDM, send it further based on objecttype
        for (ByteString payload : sdm.getPayloadsList()) {
          try {
            // Each payload is decoded on its own, so a malformed payload is logged and skipped
            // while the rest of the same SDM are still processed.
            ChangeEvent changeEvent = ChangeEvent.newBuilder()
                    .mergeFrom(payload).build();
            ModelKey modelKey = new ModelKey(
                    changeEvent.getModelKey());
            ObjectType objectType = ObjectType
                    .valueOf(modelKey.getObjectType());
            String sdmType = null;

            // Only LOGICAL_ROUTER keys yield a derived type. Any other object type leaves sdmType
            // null, and nothing is added.
            if (objectType != null) {
              switch (objectType) {
                case LOGICAL_ROUTER:
                  sdmType = "com.pelvanix.model.change.LogicalRouterChange";
                  break;
                default:
                  // No trigger for other types of changes
                  break;
              }
            }

            if (sdmType != null) {
              // The derived SDM copies every field of the source, keeps only this one payload, and
              // overrides the type and hash key. Example: a change SDM with three payloads, two of
              // them for logical routers, adds two one-payload SDMs, so the returned list grows by
              // two.
              retSDMs.add(
                      SelfDescribingMessageDO.newBuilder()
                              .mergeFrom(sdm).clearPayloads()
                              .addPayloads(payload)
                              .setType(sdmType)
                              .setHashKey("L3GraphTrigger")
                              .build());
            }
          } catch (InvalidProtocolBufferException e) {
            // Only protobuf parse errors are caught, and the whole source SDM is printed in text
            // form for diagnosis.
            logger.error("Invalid change proto received in sdm: "
                    + TextFormat.printToString(sdm), e);
          }
        }
      }
    }
    return retSDMs;
  }
}

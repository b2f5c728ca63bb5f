/*
 * Handles CLI command output captured from NSX edge routers. Only output of the NsxRouterRoutes
 * command is mapped, through EdgeRoutesMapper. No data object is persisted and no manager
 * reference is kept. After execution, each change event in the outgoing change SDMs whose model
 * key names a route is re-emitted as its own RouteChange SDM with the L3GraphTrigger hash key,
 * appended after the unchanged input SDMs.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.EdgeRouterCLIData;
import com.pelvanix.model.vmware.nsx.core.EdgeRouterCLIDataEntity;
import com.pelvanix.programs.store.vmware.BaseVmwareStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsx.mapper.EdgeRoutesMapper;

import java.util.List;

public class EdgeCLIDataStoreProgram extends
        BaseVmwareStoreConfigProgram<EdgeRouterCLIDataEntity, EdgeRouterCLIData> {

  @Override
  protected void doMap(EdgeRouterCLIDataEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
    // The command name decides which mapper runs. The string comparison tolerates a null name, but
    // the vendor object must be a CommandOutput.
    if ("NsxRouterRoutes".equals(((CommandOutput) coreObj.getVendorObject()).getCommandName())) {
      EdgeRoutesMapper mapper = new EdgeRoutesMapper(coreObj, session, customerId, executor,
              sdms);
      mapper.map();
    } else {
      // Other commands are not treated as an error: they are logged and produce no SDMs from this
      // entity.
      logger.warn("No mapper found for entity type {}",
              ((CommandOutput) coreObj.getVendorObject()).getCommandName());
    }
  }

  @Override
  protected EdgeRouterCLIDataEntity createCoreEntityInstance() {
    return new EdgeRouterCLIDataEntity();
  }

  @Override
  protected EdgeRouterCLIData getOrCreateDataEntityInstance(EdgeRouterCLIDataEntity coreObj, int customerId) {
    // Always returns a new, empty instance and does not use its arguments.
    return new EdgeRouterCLIData();
  }

  @Override
  protected boolean doStoreDataObject(EdgeRouterCLIDataEntity obj, int customerId,
                                   List<SelfDescribingMessageDO> sdms) {
    // Nothing is stored here; return true for processing further.
    return true;
  }

  @Override
  protected String getVendorType() {
    return VendorType.vmware.name();
  }

  @Override
  protected Reference getManagerRef(EdgeRouterCLIDataEntity newObj, int customerId) {
    // No manager reference is derived for CLI data, so this returns null and storeManagerRef below
    // does nothing.
    return null;
  }

  @Override
  protected void storeManagerRef(EdgeRouterCLIDataEntity obj, int customerId) {
  }

  @Override
  public List<SelfDescribingMessageDO> postExecute(
          List<SelfDescribingMessageDO> sdms) {
    // The input list is copied so every original SDM is returned in order, with derived SDMs after
    // it.
    List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);

    // Post only earlier posted change SDMs for now
    for (SelfDescribingMessageDO sdm : sdms) {
      if (sdm.getType().equals("com.pelvanix.model.change")) {
        // Found a change SDM, send it further based on objecttype
        for (ByteString payload : sdm.getPayloadsList()) {
          try {
            // Payloads are parsed one at a time, so a bad payload is logged and skipped without
            // stopping the others in the same SDM.
            ChangeEvent changeEvent = ChangeEvent.newBuilder()
                    .mergeFrom(payload).build();
            ModelKey modelKey = new ModelKey(
                    changeEvent.getModelKey());
            ObjectType objectType = ObjectType
                    .valueOf(modelKey.getObjectType());
            String sdmType = null;

            if (objectType != null) {
              // Only ROUTE changes map to a derived type. Other types keep sdmType null, so
              // nothing is added.
              switch (objectType) {
                case ROUTE:
                  sdmType = "com.pelvanix.model.change.RouteChange";
                  break;
                default:
                  // No trigger for other types of changes
                  break;
              }
            }

            if (sdmType != null) {
              // Copies all fields of the source SDM but keeps just this payload, then sets the new
              // type and hash key. Example: one change SDM with two route payloads and one other
              // payload yields two extra SDMs, each with a single payload.
              retSDMs.add(
                      SelfDescribingMessageDO.newBuilder()
                              .mergeFrom(sdm).clearPayloads()
                              .addPayloads(payload)
                              .setType(sdmType)
                              .setHashKey("L3GraphTrigger")
                              .build());
            }
          } catch (InvalidProtocolBufferException e) {
            // Only parse failures are caught here, and the source SDM is logged in text format.
            logger.error("Invalid change proto received in sdm: "
                    + TextFormat.printToString(sdm), e);
          }
        }
      }
    }
    return retSDMs;
  }
}

/*
 * Turns a global manager record from a policy manager into an NSX global manager entity, appended
 * to whatever the base transform returns. The federation id comes from the entity's associated
 * values, and the mode and display name come from its raw JSON. A record without a federation id,
 * or whose mode is not ACTIVE, yields only the base result. Otherwise a global manager object
 * keyed by a GUID derived from the federation id is fetched or created, filled in and linked to
 * the reporting manager. Failures in that step are logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXGlobalManager;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Global manager transform
 */
public class NSXPolicyManagerGlobalManagerStoreProgram extends BaseNsxPolicyStoreConfigProgram {

   @Override
   protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
      logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);

      List<IEntity> ret = super.transform(newObj, customerId, sdms);

      PolicyManagerEntity entity = newObj.getVendorObject();

      // The federation id is looked up under the FEDERATION_ID associated value, not in the JSON
      // body, and it alone seeds the global manager GUID.
      String fedId = getAssociatedValue("FEDERATION_ID", entity);
      String providerJson = entity.getEntityData();
      JsonObject response = new JsonParser().parse(providerJson).getAsJsonObject();

      String mode = CommonUtils.getAsString(response, "mode");
      String displayName = CommonUtils.getAsString(response, "display_name");
      logger.info("FedID is {} and mode is {} for global manager {}" , fedId, mode, displayName);

      if (NullOrEmpty.isTrue(fedId)) {
         logger.error("Federation Id is null / empty for global manager {}. Exiting.", displayName);
         return ret;
      }

      // The comparison ignores case and a null mode fails it, so only an explicit ACTIVE in any
      // case goes on to create the global manager.
      if (!"ACTIVE".equalsIgnoreCase(mode)) {
         logger.info("Mode is not ACTIVE for global amanger {}. Ignoring.", displayName);
         return ret;
      }

      Stopwatch sw = Stopwatch.createStarted();
      // The manager reference is built before the try block, so a failure here is neither logged
      // by the catch below nor timed.
      Reference managerRef = getManagerRef(newObj, customerId);
      try {
         // Because the GUID depends only on the federation id, every manager that reports the same
         // federation id resolves to the same global manager object and adds its own reference to
         // it.
         String guid = PolicyManagerGuidCreator.getGlobalManagerGuid(fedId);
         NSXGlobalManager gblManager = (NSXGlobalManager) sessionUtilsProxy.getOrCreateObject(customerId, guid,
               ObjectType.NSX_GBL_MANAGER, BaseCoreEntity.PropertyName._canonical.name());
         gblManager.setName(displayName);
         gblManager.setFederationId(fedId);
         gblManager.setStatus(mode);
         gblManager.addPolicyManager(managerRef);
         ret.add(gblManager);
      }
      catch (Exception e) {
         logger.error("Could not transform Provider entity {} for customer {}",  newObj.getVendorObject().getEntityId(), customerId, e);
         // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in a
         // RuntimeException, so callers see only unchecked failures.
         throw Throwables.propagate(e);
      }
      finally {
         sw.stop();
      }
      logger.info("Completed transform for Provider entity {} for customer {} in {} ms",
            newObj.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));

      return ret;
   }
}

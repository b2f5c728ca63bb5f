/*
 * Turns an NSX controller-cluster vendor entity into an NSXControllerCluster core entity and
 * records on the owning NSX manager which cluster it uses. transform checks the entity guid, the
 * vendor object and its controller list, then loads the manager by hostname. A secondary or
 * transit manager reuses its primary's cluster reference. Otherwise a cluster is built and each
 * controller is mapped through NSXControllerConfigStore. When there are no controllers, a delete
 * message is queued and the reference is cleared. The manager is stored last. processDiff compares
 * controller sets with the state just before the current time and queues an inventory change
 * message.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
import com.pelvanix.model.vmware.nsx.core.NSXControllerClusterEntity;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.Controller;
import com.pelvanix.model.vmware.nsx.v4_0.Controllers;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerClusterDataEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxcontroller.NSXControllerConfigStore;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NSXControllerClusterStoreProgram
   extends GenericStoreConfigProgram<NSXControllerClusterEntity> {

   /**
    * Does nothing; shouldStoreVendorEntity returns false for this program.
    */
   @Override
   protected void storeVendorEntity(NSXControllerClusterEntity entity, String propertyName, long timestamp, ConfigKey key) {
   }

   /**
    * Returns at most one entity; every early exit returns the empty list.
    */
   @Override
   protected List<IEntity> transform(NSXControllerClusterEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {

      List<IEntity> ret = new ArrayList<>();

      String controllerClusterGuid = obj.getObjectGuid();

      if (controllerClusterGuid == null) {
         logger.error("NULL NSX Controller Cluster Entity GUID");
         return ret;
      }

      NSXControllerClusterDataEntity vendorObject = (NSXControllerClusterDataEntity) obj.getVendorObject();
      if (vendorObject == null) {
         logger.error("NULL vendorObject for NSX Controller Cluster Entity");
         return ret;
      }

      // A missing controller list differs from an empty one: here nothing is stored, while an
      // empty list still reaches the delete handling below.
      Controllers controllers = vendorObject.getEntityData();
      if (controllers == null) {
         logger.warn("No controllers configured for NSX manager {}", vendorObject.getManagerId());
         return ret;
      }

      try {
         String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());

         // Lookup manager reference if it is present
         NSXManager nsxManager = (NSXManager) sessionUtils.get(customerId, managerId, ObjectType.NSX_MANAGER,
            BaseCoreEntity.PropertyName._canonical.name()).get();
         // Without a stored manager there is nothing to attach the cluster to, so nothing is
         // created.
         if (nsxManager == null) {
            logger.error("NSX Manager is not present for {}", managerId);
            return ret;
         }
         Reference nsxManagerRef = Reference.createCanonicalRef(nsxManager);
         String nsxManagerId = nsxManager.getManagerId();

         logger.debug("NSX Manager mgr id {} modelKey {}", nsxManagerId, nsxManager.getModelKey().getKey());

         // Create NSX Controller cluster
         Reference controllerClusterRef;
         ManagerRoleType nsxManagerRole = nsxManager.getRole();
         // These roles never build their own cluster; whatever reference the primary holds,
         // possibly null, is copied onto this manager at the end.
         if ((nsxManagerRole == ManagerRoleType.SECONDARY) || (nsxManagerRole == ManagerRoleType.TRANSIT)) {
            // For secondary and transit NSX Managers, use primary Nsx Manager to get Nsx Controller Cluster
            VmwareUtils vmwareUtils = new VmwareUtils(session);
            NSXManager primaryNSXManager = vmwareUtils.getPrimaryNSXManager(nsxManager);
            if (null == primaryNSXManager) {
               logger.warn("Primary NSX Manager entity not found {}", nsxManager.getModelKey());
               return ret; // bail out
            }
            controllerClusterRef = primaryNSXManager.getControllerCluster();
         } else {
            // For standalone or primary NSX Manger, create Nsx Controller Cluster:Controller mapping
            controllerClusterRef = sessionUtils.createRefWithName(customerId, controllerClusterGuid,
               ObjectType.NSX_CONTROLLER_CLUSTER, controllerClusterGuid);
            // The cluster's model key comes from the entity guid, which is also its name and
            // object guid.
            logger.debug("NSX Controller Cluster Ref {}", controllerClusterRef.getModelKey().getKey());

            NSXControllerCluster data = new NSXControllerCluster();
            data.setName(controllerClusterGuid);
            data.setObjectGuid(controllerClusterGuid);
            data.setManager(nsxManagerRef);
            // Any role reaching this branch other than STANDALONE counts as universal, e.g.
            // PRIMARY gives MULTI_MANAGER and STANDALONE gives SINGLE_MANAGER.
            boolean isUniversal = !(nsxManagerRole == ManagerRoleType.STANDALONE);
            data.setScopeType(isUniversal ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);

            // Create NSX Controllers
            for (Controller controller : controllers.getController()) {
               // Each controller is mapped with the cluster and manager references and the
               // cluster's scope, and its own messages go into sdms.
               NSXControllerConfigStore controllerStore = new NSXControllerConfigStore(logger, session,
                  customerId, controller, controllerClusterRef, nsxManagerRef, nsxManagerId, data.getScopeType());
               Reference controllerRef = controllerStore.map(sdms);
               // A controller whose mapping yields no reference is left out, but the cluster is
               // still returned.
               if (controllerRef != null) {
                  data.addController(controllerRef);
               } else {
                  logger.error("Controller reference is null");
               }
            }
            // The cluster is returned even when it has no controllers.
            ret.add(data);

            // Handle a special case when there are no controllers for a manager
            if (controllers.getController().size() == 0) {
               // With zero controllers, a delete message for the cluster key is queued alongside
               // the returned entity.
               logger.warn("No controllers configured for NSX manager {}", vendorObject.getManagerId());
               InventoryUtils inventoryUtils = new InventoryUtils(session);
               SelfDescribingMessageDO sdm = inventoryUtils.generateDeleteSDM(controllerClusterRef.getModelKey(),
                  this.getClass().getName(), vendorObject.getEntityId());
               sdms.add(sdm);
               // Nulling the reference makes the manager below drop its cluster link.
               controllerClusterRef = null;
            }
         }

         // Remember the last controller cluster
         nsxManager.setControllerCluster(controllerClusterRef);
         // The manager is written back on every path that gets here, including secondary and
         // transit.
         session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxManager, DebugContext.create(this.getClass().getName()));

      } catch (Exception e) {
         String msg = String.format("Error in mapping NSX Controller Cluster object [%s] error [%s]",
            obj.getObjectGuid(),
            e.getMessage());
         // Runtime exceptions are rethrown unchanged; checked ones are wrapped with the entity
         // guid in the message.
         Throwables.propagateIfInstanceOf(e, RuntimeException.class);
         throw new RuntimeException(msg, e);
      }

      return ret;
   }

   @Override
   protected NSXControllerClusterEntity createCoreEntityInstance() {
      return new NSXControllerClusterEntity();
   }

   @Override
   protected String getVendorType() {
      return String.valueOf(VendorType.vmware);
   }

   @Override
   protected boolean shouldStoreVendorEntity() {
      return false;
   }

   @Override
   protected Reference getManagerRef(NSXControllerClusterEntity newObj, int customerId) {

      NSXControllerClusterDataEntity vendorObject = (NSXControllerClusterDataEntity) newObj.getVendorObject();
      String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
      // Builds the manager reference from the same hostname key that transform uses for the
      // lookup.
      return sessionUtils.createRefWithName(customerId, managerId, ObjectType.NSX_MANAGER, managerId);
   }

   @Override
   protected <T extends IEntity> void processDiff(T coreEntity, int customerId, DiffResult diff,
      List<SelfDescribingMessageDO> sdms) {

      // A null diff or null entity yields no message.
      if (diff != null) {
         if (coreEntity == null) {
            return;
         }

         try {
            // Reading at currentTime - 1 gives the cluster as it was before this run's write,
            // which is the baseline for the comparison.
            IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(configStore, currentTime - 1);
            NSXControllerCluster oldCoreEntity = (NSXControllerCluster)sessionAtOldTime.get(coreEntity.getModelKey(),
               BaseCoreEntity.PropertyName._canonical.name()).get();
            // A cluster with no earlier version produces no change message.
            if (oldCoreEntity != null) {

               // Mark object inventory modified
               Set<Reference> oldControllers = oldCoreEntity.getControllers();
               Set<Reference> newControllers = ((NSXControllerCluster) coreEntity).getControllers();
               SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(oldControllers, newControllers, this.getClass().getName());
               // Only a non-null change message is queued.
               if (sdm != null) {
                  sdms.add(sdm);
               }
            }
         } catch (Exception e) {
            logger.error(String.format("Error in processing diff for nsx controller cluster %s", coreEntity.getModelKey()), e);
            // Errors are logged with the model key and then rethrown.
            throw Throwables.propagate(e);
         }
      }
   }

}

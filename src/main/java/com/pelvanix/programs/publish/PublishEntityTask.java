/*
 * Builds one publishable entity from a stored configuration record and sends it through an
 * EntityPublisher, returning a PublishStatus instead of throwing. call() parses the model key.
 * getEntity then reads the canonical property value as of the entity's timestamp and resolves the
 * tenant org ID and the manager ID through the two caches. It maps the record to an EC2Instance or
 * a VSphereVM with an UpdateInfo attached. Any exception on this path is caught in call() and
 * reported as an ERROR status carrying the exception message.
 */
package com.pelvanix.programs.publish;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.LoadingCache;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.publish.model.BaseEntity;
import com.pelvanix.programs.publish.model.EC2Instance;
import com.pelvanix.programs.publish.model.EntityType;
import com.pelvanix.programs.publish.model.UpdateInfo;
import com.pelvanix.programs.publish.model.VSphereVM;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishEntityTask implements Callable<PublishStatus> {
    private static final Logger logger = LoggerFactory.getLogger(PublishEntityTask.class);
    /**
     * Reporter URI written into every UpdateInfo that createOp builds.
     */
    public static final String NI_URI = "ni://1.1.1.1:80";
    public final EntityPublisher publisher;
    private final ConfigStore configStore;
    public final EntityPublisherProgram.EntityInfo entityInfo;
    public final long taskId;
    /**
     * Maps a manager's model key to its ID; an absent value makes getEntity fail for that entity
     * instead of publishing it without a manager ID.
     */
    private final LoadingCache<String, Optional<String>> managerIdCache;
    /**
     * Maps a customer ID to the org ID that becomes the entity's tenant ID.
     */
    private final LoadingCache<Integer, String> customerOrgIdCache;

    public PublishEntityTask(long taskId,
      EntityPublisherProgram.EntityInfo entityInfo,
      ConfigStore configStore,
      EntityPublisher publisher,
      LoadingCache<String, Optional<String>> managerIdCache,
      LoadingCache<Integer, String> customerOrgIdCache) {
        Preconditions.checkNotNull(publisher, "publisher");
        Preconditions.checkNotNull(configStore, "configStore");
        Preconditions.checkNotNull(entityInfo, "entityInfo");
        Preconditions.checkNotNull(managerIdCache, "managerIdCache");
        Preconditions.checkNotNull(customerOrgIdCache, "customerOrgIdCache");

        this.taskId = taskId;
        this.entityInfo = entityInfo;
        this.publisher = publisher;
        this.configStore = configStore;
        this.managerIdCache = managerIdCache;
        this.customerOrgIdCache = customerOrgIdCache;
    }

    @Override public PublishStatus call() throws Exception {
        try {
            ModelKey key = ModelKey.create(entityInfo.modelKey);
            BaseEntity entity = getEntity(key.getObjectType());
            publisher.publish(entity);

            return new PublishStatus(taskId, entityInfo, PublishStatus.Status.OK, "");
        } catch (Exception e) {
            String msg = String.format("Error in publishing {%s}", e.getMessage());
            logger.error(msg, e);
            return new PublishStatus(taskId, entityInfo, PublishStatus.Status.ERROR, e.getMessage());
        }
    }

    /**
     * objectType comes from the ModelKey, while the record is read through a ConfigKey parsed from
     * the same string; only the AWS instance and VM object types are mapped to an entity.
     */
    private BaseEntity getEntity(int objectType) throws Exception {
        BaseEntity entity = null;

        String name = BaseCoreEntity.PropertyName._canonical.name();
        ConfigKey key  = ConfigKey.parseSerializedKey(entityInfo.modelKey);
        // Blocks on the store's future to read the canonical property as it stood at
        // entityInfo.timestamp; the last argument tells the store whether this property is
        // indexable for the key's object type.
        ConfigStore.ValueWithVersion<String> vv = configStore.getPropertyWithVersionAt(key, name, entityInfo.timestamp,
          ConfigStoreUtils.isIndexable(name, key.objectType)).get();

        if (vv == null || vv.value == null) {
            throw new IllegalStateException("No entity for ID " + entityInfo);
        }

        // Looked up before the type branch so both entity kinds share one tenant lookup; a cache
        // load failure propagates and ends as an ERROR status.
        String orgId = customerOrgIdCache.get(key.customerId);

        // 601: AWS instance
        if (objectType == ObjectType.AWS_INSTANCE_VALUE) {
            AWSInstanceData instance =
              (AWSInstanceData) ModelUtils.parseObject(vv.value, AWSInstanceData.class, ObjectType.AWS_INSTANCE_VALUE,
                BaseCoreEntity.PropertyName._canonical.toString());
            Optional<String> op = managerIdCache.get(instance.getManager().getModelKey().getKey());

            if (!op.isPresent()) {
                throw new IllegalStateException(
                  "No AWS manager ID (account) present for ID " + instance.getModelKey().getKey());
            }
            entity = createEC2Instance(entityInfo.modelKey, instance.getVendorId(), instance.getName(), op.get(), orgId);
            entity.setUpdateInfo(createOp(entityInfo.action, entityInfo.evtTimestamp));
        // 1: vSphere VM
        } else if (objectType == ObjectType.VM_VALUE) {
            VirtualMachineData vm = CommonUtils.parseObject(vv.value, VirtualMachineData.class);
            Optional<String> op = managerIdCache.get(vm.getManager().getModelKey().getKey());

            if (!op.isPresent()) {
                throw new IllegalStateException(
                  "No VSphere manager ID (VC UUID) present for ID " + vm.getModelKey().getKey());
            }
            entity = createVSphereVM(entityInfo.modelKey, vm.getVendorId(), vm.getName(), op.get(), orgId);
            entity.setUpdateInfo(createOp(entityInfo.action, entityInfo.evtTimestamp));
        }

        return entity;
    }

    private EC2Instance createEC2Instance(String entityId, String resourceId, String resourceName, String accountId, String orgId) {
        EC2Instance instance = new EC2Instance();

        instance.setTenantId(orgId);
        instance.setEntityId(entityId);
        instance.setEntityType(EntityType.EC2Instance);
        instance.setResourceId(resourceId);
        instance.setName(resourceName);
        // The AWS manager ID must be a decimal long: "123456789012" parses, while a non-numeric
        // value throws NumberFormatException, which call() turns into an ERROR status.
        instance.setAccountId(Long.parseLong(accountId));
        return instance;
    }

    private VSphereVM createVSphereVM(String entityId, String resourceId, String resourceName, String vcUUID, String orgId) {
        VSphereVM vm = new VSphereVM();

        vm.setTenantId(orgId);
        vm.setEntityId(entityId);
        vm.setEntityType(EntityType.VSphereVM);
        vm.setResourceId(resourceId);
        vm.setName(resourceName);
        // Unlike the EC2 account ID, this manager ID is kept as a string without parsing.
        vm.setVcUUID(vcUUID);
        return vm;
    }

    /**
     * Stamps the update with the event timestamp from entityInfo, not the timestamp used to read
     * the record.
     */
    private UpdateInfo createOp(UpdateInfo.Action action, long time) {
        UpdateInfo updateInfo = new UpdateInfo();

        updateInfo.setAction(action);
        updateInfo.setReporterUri(NI_URI);
        updateInfo.setUpdateTimestamp(time);
        return updateInfo;
    }
}

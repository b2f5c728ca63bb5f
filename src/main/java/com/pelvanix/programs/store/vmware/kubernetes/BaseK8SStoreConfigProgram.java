/*
 * Shared base for store programs that turn Kubernetes objects reported by an NSX-T manager into
 * core entities. It fills common metadata such as name, creation time, vendor id, labels and
 * annotations, and links each entity to its manager, to its cluster and, for services and pods, to
 * its namespace. A link is set directly only when the target entity already exists; otherwise it
 * becomes a pending FieldUpdateData. All pending updates for one object are sent as a single
 * generic reference SDM appended to the caller's sdms list. Vendor entities are never stored.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.container.k8s.Label;
import com.pelvanix.container.k8s.ObjectMeta;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.core.kubernetes.K8SDataEntity;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class BaseK8SStoreConfigProgram
    extends GenericStoreConfigProgram<com.pelvanix.model.vmware.common.core.BaseCoreEntity> {

  /**
   * Keys that name the reference field each pending FieldUpdateData fills in, one key per link
   * kind.
   */
  private static final String MANAGER_KEY = "manager";
  private static final String CLUSTER_KEY = "cluster";
  private static final String NAMESPACE_KEY = "namespace";
  /**
   * Compared case-insensitively in createEndpointIP to skip placeholder IP values.
   */
  private static final String NONE_IP = "none";

  @Override
  protected boolean shouldStoreVendorEntity() {
    return false;
  }

  /**
   * The manager reference is built from the host name part of the vendor object's manager id,
   * under the NSX-T manager type, the same way setManager builds it.
   */
  @Override
  protected Reference getManagerRef(
      final com.pelvanix.model.vmware.common.core.BaseCoreEntity newObj, final int customerId) {
    final String managerId = CommonUtils.extractHostname(newObj.getVendorObject().getManagerId());
    return sessionUtils.createRef(customerId, managerId, ObjectType.NSXT_MANAGER);
  }

  @Override
  protected void storeVendorEntity(
      final com.pelvanix.model.vmware.common.core.BaseCoreEntity entity,
      final String propertyName,
      final long timestamp,
      final ConfigKey key) {
    // Vendor entities are not stored for Kubernetes objects
  }

  @Override
  protected com.pelvanix.model.vmware.common.core.BaseCoreEntity createCoreEntityInstance() {
    return new com.pelvanix.model.vmware.common.core.BaseCoreEntity();
  }

  @Override
  protected String getVendorType() {
    return VendorType.vmware.name();
  }

  /**
   * Each label becomes a KUBERNETES tag with its key and a one-element value list; labelList must
   * not be null, because it is iterated directly.
   */
  public List<GenericTag> convertToGenericTags(final List<Label> labelList) {
    final List<GenericTag> labels = new ArrayList<>();
    for (Label label : labelList) {
      labels.add(
          new GenericTag(
              TagSource.KUBERNETES, label.getKey(), Collections.singletonList(label.getValue())));
    }
    return labels;
  }

  public IpAddress createEndpointIP(final String ipStr) {
    IpAddress ipAddress = null;
    if (NullOrEmpty.isFalse(ipStr) && !ipStr.toLowerCase().equals(NONE_IP)) {
      ipAddress = IpAddress.create(ipStr, 32, IPAddressType.ENDPOINT);
    }
    return ipAddress;
  }

  /**
   * The caller's sdms list and the object's hash key are needed because pending links found here
   * are flushed into sdms at the end. The manager, cluster and namespace setters must all run
   * before createGenericRefForUpdateFields, which collects the updates they add.
   */
  protected void setObjectMetaData(
      final ObjectMeta objectMeta,
      final String managerId,
      final int customerId,
      final K8SDataEntity dataEntity,
      final ObjectType objectType,
      final com.pelvanix.model.vmware.common.core.BaseCoreEntity newObj,
      final List<SelfDescribingMessageDO> sdms,
      final String hashKey)
      throws Exception {

    dataEntity.setName(objectMeta.getName());
    dataEntity.setCreationTimestamp(objectMeta.getCreationTime());
    dataEntity.setVendorId(objectMeta.getUid());

    final List<FieldUpdateData> fieldUpdateDataList = new ArrayList<>();

    setManager(customerId, managerId, dataEntity, fieldUpdateDataList);

    dataEntity.setTags(convertToGenericTags(objectMeta.getLabelsList()));
    dataEntity.setAnnotations(convertToGenericTags(objectMeta.getAnnotationsList()));
    setCluster(objectMeta.getCluster(), managerId, customerId, dataEntity, fieldUpdateDataList);
    // Namespace links are made only for services and pods, the two types setNamespace can cast the
    // entity to.
    if (ObjectType.KUBERNETES_SERVICE.equals(objectType)
        || ObjectType.KUBERNETES_POD.equals(objectType)) {
      setNamespace(
          objectMeta.getNamespace(),
          objectMeta.getCluster(),
          managerId,
          customerId,
          dataEntity,
          objectType,
          fieldUpdateDataList);
    }
    createGenericRefForUpdateFields(
        fieldUpdateDataList, sdms, hashKey, customerId, newObj.getObjectGuid(), objectType);
  }

  protected void createGenericRefForUpdateFields(
      final List<FieldUpdateData> fieldUpdateDataList,
      final List<SelfDescribingMessageDO> sdms,
      final String hashKey,
      final int customerId,
      final String guid,
      final ObjectType objectType) {

    // Nothing is added when every link was set directly; otherwise one SDM carries all pending
    // updates for the source entity's model key, stamped with currentTime.
    if (CollectionUtils.isNotEmpty(fieldUpdateDataList)) {

      // create modelKey for the source entity
      final ModelKey srcMK = sessionUtils.getOrCreateModelKey(customerId, guid, objectType);

      logger.info(
          "Creating generic reference mapper: {} , {}, {}, {}",
          srcMK.getKey(),
          objectType,
          fieldUpdateDataList.toString(),
          currentTime);

      // Creating SDM for generic reference mapper for the pending reference updates
      sdms.add(
          GenericReferenceUtils.createGenericReferenceSDM(
              srcMK.getKey(), fieldUpdateDataList, customerId, hashKey, currentTime));
    }
  }

  protected void setManager(
      final int customerId,
      final String managerId,
      final BaseDataEntity entity,
      final List<FieldUpdateData> fieldUpdateData)
      throws Exception {

    // NSX-T managers are stored under the host name of the manager id
    final Reference managerRef =
        sessionUtils.createRef(customerId, CommonUtils.extractHostname(managerId), ObjectType.NSXT_MANAGER);
    // If the entity already holds an equal reference, the method returns without an existence
    // check or a pending update.
    if (entity.getManager() != null && entity.getManager().equals(managerRef)) {
      return;
    }
    if (sessionUtils.checkEntityExistence(managerRef)) {
      entity.setManager(managerRef);
      return;
    }

    // The manager is not stored yet, so the link is deferred as a pending ADD on the manager field
    // that carries the manager's model key string.
    fieldUpdateData.add(
        GenericReferenceUtils.createFieldUpdateData(
            FieldUpdateData.ActionTypeEnum.ADD,
            MANAGER_KEY,
            Lists.newArrayList(managerRef.getModelKey().getKey())));
  }

  protected void setCluster(
      final String cluster,
      final String managerId,
      final int customerId,
      final K8SDataEntity entity,
      final List<FieldUpdateData> fieldUpdateData)
      throws Exception {

    // The cluster GUID combines the cluster name with managerId exactly as passed; this method
    // does not strip it to a host name.
    final Reference clusterRef =
        sessionUtils.createRef(
            customerId, VMwareModelUtils.getObjectGuid(cluster, managerId), ObjectType.KUBERNETES_CLUSTER);
    if (entity.getCluster() != null && entity.getCluster().equals(clusterRef)) {
      return;
    }
    if (sessionUtils.checkEntityExistence(clusterRef)) {
      entity.setCluster(clusterRef);
      return;
    }

    fieldUpdateData.add(
        GenericReferenceUtils.createFieldUpdateData(
            FieldUpdateData.ActionTypeEnum.ADD,
            CLUSTER_KEY,
            Lists.newArrayList(clusterRef.getModelKey().getKey())));
  }

  protected void setNamespace(
      final String namespace,
      final String cluster,
      final String managerId,
      final int customerId,
      final K8SDataEntity entity,
      final ObjectType objectType,
      final List<FieldUpdateData> fieldUpdateData)
      throws Exception {
    // Namespace GUIDs are built only from the namespace name and the manager id, without the
    // cluster, so the same namespace name under one manager gives the same GUID inputs across
    // clusters.
    final String nameGuid =
        VMwareModelUtils.getObjectGuid(namespace, managerId);
    final Reference nameRef =
        sessionUtils.createRef(customerId, nameGuid, ObjectType.KUBERNETES_NAMESPACE);

    // Unlike setManager and setCluster, there is no early return for an unchanged reference, so an
    // existing namespace is always set again.
    if (sessionUtils.checkEntityExistence(nameRef)) {
      if (ObjectType.KUBERNETES_SERVICE.equals(objectType)) {
        ((KubernetesService) entity).setNamespace(nameRef);
      } else if (ObjectType.KUBERNETES_POD.equals(objectType)) {
        ((KubernetesPod) entity).setNamespace(nameRef);
      }
      return;
    }

    // A namespace that is not stored yet is deferred under the namespace key, as for the manager
    // and the cluster.
    fieldUpdateData.add(
        GenericReferenceUtils.createFieldUpdateData(
            FieldUpdateData.ActionTypeEnum.ADD,
            NAMESPACE_KEY,
            Lists.newArrayList(nameRef.getModelKey().getKey())));
  }
}

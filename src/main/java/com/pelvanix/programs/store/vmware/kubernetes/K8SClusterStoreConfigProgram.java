/*
 * Stores a Kubernetes cluster reported as a vendor entity: it decodes the Base64 entity data into
 * a Cluster message and fills a KubernetesCluster core entity from it, creating the entity if it
 * is not stored yet. It also records a mapping from the cluster UID to the API server host name in
 * the key-value store and links the NSX-T manager, possibly through a pending SDM. Finally it sets
 * the inventory set from the manager-scoped key. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.container.k8s.Cluster;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.kubernetes.KubernetesCluster;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.ManagerInventoryMapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.elasticsearch.common.Strings;

public class K8SClusterStoreConfigProgram
    extends BaseK8SStoreConfigProgram {

  @Override
  protected List<IEntity> transform(
      final com.pelvanix.model.vmware.common.core.BaseCoreEntity newObj,
      final int customerId,
      final List<SelfDescribingMessageDO> sdms) {
    final List<IEntity> ret = new ArrayList<>();
    final BaseEntity k8SEntity = newObj.getVendorObject();
    logger.info("Starting transform for {} customerId {}", k8SEntity.getEntityId(), customerId);
    try {
      // Entity data is Base64 text of a serialized Cluster message; invalid Base64 or invalid
      // message bytes fail here and are rethrown by the catch below.
      final Cluster cluster = Cluster.parseFrom(Base64.getDecoder().decode(k8SEntity.getEntityData()));
      final String guid = newObj.getObjectGuid();

      final KubernetesCluster entity =
          (KubernetesCluster)
                  sessionUtils
                  .getOrCreateObject(
                      customerId,
                      guid,
                      ObjectType.KUBERNETES_CLUSTER,
                      com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

      entity.setName(cluster.getName());

      final Set<IpAddress> ipAddresses = Sets.newHashSet();
      for (final String ipAddress :
          com.pelvanix.common.utils.CollectionUtils.emptyIfNull(cluster.getIpAddressList())) {
        // createEndpointIP returns null for empty or "none" entries, and those are skipped.
        final IpAddress endpointIp = createEndpointIP(ipAddress);
        if (endpointIp != null) {
          ipAddresses.add(endpointIp);
        }
      }
      entity.setIpAddresses(ipAddresses);

      final String managerId = CommonUtils.extractHostname(k8SEntity.getManagerId());
      // key is the vendor entity id scoped by the manager host name; it is later stored as the
      // entity's manager id and used for the inventory lookup.
      final String key = VMwareModelUtils.getObjectGuid(k8SEntity.getEntityId(), managerId);
      final String vendorId = cluster.getUid();
      if (!Strings.isNullOrEmpty(vendorId)) {
        entity.setVendorId(vendorId);
        // The UID-to-API-server mapping is written only when none exists, so the first API server
        // host stored for a UID is kept; a later report with a different API server leaves the
        // stored host unchanged.
        if (Strings.isNullOrEmpty(
            (String) super.configStore.getKeyValStore().get(customerId, vendorId).get())) {
          final String apiServer = CommonUtils.extractHostname(cluster.getApiServer());
          super.configStore.getKeyValStore().set(customerId, vendorId, apiServer, Long.MAX_VALUE).get();
        }
      }
      logger.info("Mapping the cluster name {} to the cluster UID {}", cluster.getApiServer(), entity.getVendorId());

      entity.setApiServer(cluster.getApiServer());

      final List<FieldUpdateData> updateDataList = new ArrayList<>();
      // The raw manager id is passed here because setManager strips it to the host name itself.
      setManager(customerId, k8SEntity.getManagerId(), entity, updateDataList);
      createGenericRefForUpdateFields(
              updateDataList,
              sdms,
              k8SEntity.getHashKey(),
              customerId,
              newObj.getObjectGuid(),
              ObjectType.KUBERNETES_CLUSTER);

      // Running-as is copied only when present, so an empty value leaves whatever the loaded
      // entity already held.
      if (NullOrEmpty.isFalse(cluster.getRunningAs())) {
        entity.setRunningAs(cluster.getRunningAs());
      }
      entity.setManagerId(key);
      final ManagerInventoryMapper inventoryMapper =
          new ManagerInventoryMapper(super.configStore, super.dataModel);
      entity.setInventorySet(
          inventoryMapper.map(customerId, ObjectType.KUBERNETES_CLUSTER, key));
      ret.add(entity);
    } catch (final Exception e) {
      logger.error("Error in mapping K8S Cluster entity", e);
      // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones in
      // RuntimeException, so the caller sees no checked exception.
      throw Throwables.propagate(e);
    }
    return ret;
  }
}

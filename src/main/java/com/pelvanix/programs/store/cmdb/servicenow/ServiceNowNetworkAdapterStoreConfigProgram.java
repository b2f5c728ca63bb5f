/*
 * Turns a ServiceNow network adapter record into an update of the server entity the adapter
 * belongs to. transform parses the record's JSON into a ServiceNowNetworkAdapterEntity, loads the
 * server by the guid built from the manager id and server sys id, and then takes either the delete
 * path or the add/modify path. Adapters live on the server as one property named "snowNwAdapters"
 * holding a base64-encoded ServiceNowAllNwAdapters protobuf. removeNwAdapterIfPresent decodes that
 * list, drops the entry with the record's sys id and that entry's IP reference, and hands back the
 * remaining list so both paths start without the old entry. The add path also links the server to
 * the endpoint IP entity, and the shared storeTime is replaced with the time returned alongside
 * the server entity.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAllNwAdapters;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowNetworkAdapterEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowNwAdapter;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.programs.store.cmdb.servicenow.utils.ServiceNowStoreConfigProgramUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ServiceNowNetworkAdapterStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

  @Override
  protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

    logger.info("Starting transform for {} customerId {} sysId {}", this.getClass(), customerId, newObj.getVendorObject().getVendorId());

    List<IEntity> resultEntityList = new ArrayList<IEntity>();

    GenericServiceNowEntity genericEntity = newObj.getVendorObject();

    try {


      ServiceNowNetworkAdapterEntity.Builder adapterBuilder = ServiceNowNetworkAdapterEntity.newBuilder();
      // JsonFormat.merge copies the JSON fields into the builder; fields missing from the JSON
      // keep protobuf defaults, so a record without a delete flag reads as not deleted.
      JsonFormat.merge(genericEntity.getData(), adapterBuilder);

      ServiceNowNetworkAdapterEntity adapterEntity = adapterBuilder.build();

      // Read before any presence check; when the record has no IP this is the default instance.
      // The delete path does not use it to find the reference to drop, since the stored entry's
      // own IP is used for that.
      IpAddress ipAddress = adapterEntity.getIpAddress();

      String sourceSnowEntityGuid = getObjectGuid(genericEntity.getManagerId(), adapterEntity.getServerEntitySysId());

      Pair<ServiceNowEntity, Long> entityStoreTimePair = ServiceNowStoreConfigProgramUtils.getCanonicalObjectByGuidWithTime(
          sourceSnowEntityGuid, customerId, configStore, storeTime);

      ServiceNowEntity serverEntity = entityStoreTimePair.getLeft();

      // Without a stored server there is nothing to attach the adapter to, so an empty list is
      // returned and nothing is written for this record.
      if (serverEntity == null) {
        logger.warn("Ignoring Snow network adapter with sysId {} because server entity {} not found", genericEntity.getVendorId(),
            sourceSnowEntityGuid);
        return resultEntityList;
      }

      // Replaced only once a server was found, using the time paired with that entity.
      this.storeTime = entityStoreTimePair.getRight();

      // The delete flag is checked before IP presence, so a delete record needs no IP address.
      if (adapterEntity.getIsDelete()) {
        resultEntityList.addAll(deleteNetworkAdapter(serverEntity, genericEntity, ipAddress, customerId));
      } else {
        if (adapterEntity.hasIpAddress()) {
          resultEntityList.addAll(addOrModifyNetworkAdapter(serverEntity, genericEntity, ipAddress, adapterEntity, customerId));
        } else {
          logger.warn("Ignoring Snow network adapter: {} with null IP address", genericEntity.getVendorId());
        }
      }

      return resultEntityList;

    } catch (Exception e) {
      logger.error("Error in storing ServiceNow network adapter entity: {} error: {}", genericEntity.getVendorId(),
          e.getStackTrace());
      // The failure is rethrown unchecked, so the caller sees it instead of an empty result.
      throw Throwables.propagate(e);
    }

  }

  private List<IEntity> addOrModifyNetworkAdapter(ServiceNowEntity serverEntity, GenericServiceNowEntity genericEntity,
      IpAddress ipAddress, ServiceNowNetworkAdapterEntity adapterEntity, int customerId) throws Exception {
    List<IEntity> resultEntityList = new ArrayList<IEntity>();
    ServiceNowAllNwAdapters.Builder existingAdaptersBuilder = ServiceNowAllNwAdapters.newBuilder();

    // When the bag exists but has no "snowNwAdapters" value, the builder stays empty and the
    // stored list will hold only this adapter.
    if (serverEntity.getProperties() != null) {
      // if there is properties blob present
      Optional<PropertyValue> propertyValueOptional = serverEntity
          .getProperties()
          .getPropertyValues()
          .stream()
          .filter(e -> e.getName().equals("snowNwAdapters"))
          .findFirst();
      if (propertyValueOptional.isPresent()) {
        existingAdaptersBuilder = removeNwAdapterIfPresent(serverEntity, customerId, genericEntity, ipAddress, false);
      }
    } else {
      // A missing bag is replaced by an empty one so the getProperties calls below never see null.
      PropertyBag properties = new PropertyBag();
      Set<PropertyValue> propertyValues = new HashSet<PropertyValue>();
      properties.setPropertyValues(propertyValues);
      serverEntity.setProperties(properties);
    }

    // now create proto and append to existing protobufs
    ServiceNowNwAdapter.Builder newAdapter = ServiceNowNwAdapter.newBuilder();
    newAdapter.setSysId(genericEntity.getVendorId());
    newAdapter.setIpAddress(adapterEntity.getIpAddress());
    existingAdaptersBuilder.addNwAdapter(newAdapter);
    // The old encoded value is removed before the new one is added, so the bag holds a single
    // "snowNwAdapters" entry.
    serverEntity.getProperties().getPropertyValues().removeIf(e -> e.getName().equals("snowNwAdapters"));
    serverEntity.getProperties().addPropertyValue(
        new PropertyValue("snowNwAdapters", BaseEncoding.base64().encode(
            existingAdaptersBuilder.build().toByteArray())));

    // add ip reference
    String ipEntityGuid = ServiceNowStoreConfigProgramUtils.getIpEntityGuid(customerId, ipAddress, configStore);
    // Links the server to the endpoint IP entity for the new address, creating that reference if
    // needed; any reference for the previous address was removed in removeNwAdapterIfPresent.
    serverEntity.addReferredVRNIEntity(ConfigStoreUtils.getOrCreateReference(configStore, customerId, ipEntityGuid,
        ObjectType.ENDPOINT_IP_ENTITY, ipAddress.getIpAddress()));

    // The server entity is returned even when the adapter's data is unchanged.
    resultEntityList.add(serverEntity);

    return resultEntityList;
  }


  /**
   * delete nw adapter related info and ip reference
   *
   **/
  private List<IEntity> deleteNetworkAdapter(ServiceNowEntity serverEntity, GenericServiceNowEntity genericEntity,
      IpAddress ipAddress, int customerId) throws Exception {

    List<IEntity> resultEntityList = new ArrayList<IEntity>();

    // A server with no property bag has no stored adapters, so the delete writes nothing and
    // returns an empty list.
    if (serverEntity.getProperties() != null) {
      // there is a properties blob on server entity

        ServiceNowAllNwAdapters.Builder allNwAdaptersBuilder = removeNwAdapterIfPresent(serverEntity, customerId, genericEntity,
            ipAddress, true);

        // clear existing entry from list in properties
        serverEntity.getProperties().getPropertyValues().removeIf(e -> e.getName().equals("snowNwAdapters"));

        // When the last adapter was removed, the property is left out altogether rather than
        // stored as an empty list.
        if (allNwAdaptersBuilder.getNwAdapterList().size() > 0) {
          serverEntity.getProperties().addPropertyValue(new PropertyValue("snowNwAdapters",
              BaseEncoding.base64().encode(allNwAdaptersBuilder.build().toByteArray())));
        }

        // Returned whether or not the adapter was in the list.
        resultEntityList.add(serverEntity);
      }

    return resultEntityList;
  }

  /**
   * Removes the adapter's entry and ip reference and retrieves the existing adapters list
   */
  private ServiceNowAllNwAdapters.Builder removeNwAdapterIfPresent(ServiceNowEntity serverEntity, int customerId,
      GenericServiceNowEntity genericEntity, IpAddress ipAddress, boolean isDelete) throws Exception {

    // Used only to get the model key of the old IP's entity.
    SessionUtils sessionUtils = new SessionUtils(sdmSession);

    // if there is already existing entry.. check if its different.
    // create a new protobuf with existing list
// if it exists, then remove the existing entry
    ServiceNowAllNwAdapters.Builder existingAdaptersBuilder = ServiceNowAllNwAdapters.newBuilder();

    // Callers make sure getProperties is not null before calling this method.
    Optional<PropertyValue> propertyValueOptional = serverEntity
        .getProperties()
        .getPropertyValues()
        .stream()
        .filter(e -> e.getName().equals("snowNwAdapters"))
        .findFirst();

    if (propertyValueOptional.isPresent()) {
      PropertyValue existingAdaptersValue = propertyValueOptional.get();
      // Decodes the stored base64 value and merges the protobuf bytes into the empty builder.
      existingAdaptersBuilder.mergeFrom(BaseEncoding.base64().decode(existingAdaptersValue.getValue()));

      // Matches on sys id only; if several entries shared a sys id, only the first would be
      // removed.
      Optional<ServiceNowNwAdapter> existingAdapterOptional = existingAdaptersBuilder.getNwAdapterList().stream()
          .filter(e -> e.getSysId().equals(genericEntity.getVendorId())).findFirst();

      if (existingAdapterOptional.isPresent()) {
        ServiceNowNwAdapter existingAdapter = existingAdapterOptional.get();
        IpAddress existingIpAddress = existingAdapter.getIpAddress();
        // The old entry's ip reference is dropped, even when its ip is unchanged: the add path
        // adds the reference again. The reference to drop is found by the model key of the old
        // IP's entity.
        ModelKey existingModelKey = sessionUtils.getOrCreateModelKey(customerId,
            ServiceNowStoreConfigProgramUtils.getIpEntityGuid(customerId, existingIpAddress, configStore),
            ObjectType.ENDPOINT_IP_ENTITY);
        serverEntity.getReferredVRNIEntities().removeIf(e -> e.getModelKey().equals(existingModelKey));

        // The repeated field is rebuilt without the match: copy it, remove the entry by equality,
        // clear the field, then add the rest back in their original order.
        List<ServiceNowNwAdapter> allAdapters = new ArrayList<>(existingAdaptersBuilder.getNwAdapterList());
        allAdapters.remove(existingAdapter);
        existingAdaptersBuilder.clearNwAdapter();
        existingAdaptersBuilder.addAllNwAdapter(allAdapters);
      }
    }
    // Holds the remaining adapters, or nothing when the property was absent.
    return existingAdaptersBuilder;
  }

}

/*
 * Applies a ServiceNow properties message to an entity that is already stored. The message's JSON
 * is parsed into a list of property entries, and the matching ServiceNowEntity is looked up by
 * GUID. Relation entries replace the entity's outbound relationships. Network adapter entries
 * replace a Base64-encoded adapter property and the references to endpoint IP entities. The
 * updated entity is returned as the only result. Outbound relationship changes are also marked as
 * significant for app compute.
 */
package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.cmdb.CMDBBaseEntity;
import com.pelvanix.model.cmdb.CMDBRelation;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAllNwAdapters;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntityType;
import com.pelvanix.model.cmdb.servicenow.ServiceNowNetworkAdapterEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowNwAdapter;
import com.pelvanix.model.cmdb.servicenow.ServiceNowProperties;
import com.pelvanix.model.cmdb.servicenow.ServiceNowRelationEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.programs.store.cmdb.servicenow.utils.ServiceNowStoreConfigProgramUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class ServiceNowEntityPropertiesStoreConfigProgram extends BaseServiceNowEntityStoreConfigProgram {

    /**
     * Returns an empty list when the target entity is not stored, and otherwise a one-element list
     * holding the updated entity. An exception from parsing or lookup is logged and rethrown
     * unchecked.
     */
    @Override
    protected List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        logger.info("Starting transform for sysid: {} customerId: {} currentTime: {}", newObj.getVendorObject()
                .getVendorId(), customerId, sdmTime);

        List<IEntity> resultEntityList = new ArrayList<>();
        GenericServiceNowEntity genericEntity = newObj.getVendorObject();
        logger.info("Going to store properties for: {}", genericEntity.getVendorId());
        try {
            // First parse the properties object
            ServiceNowProperties.Builder propertiesBuilder = ServiceNowProperties.newBuilder();
            // The entity's data field holds JSON text, and merge throws on malformed input, which
            // the outer catch rethrows.
            JsonFormat.merge(genericEntity.getData(), propertiesBuilder);
            ServiceNowProperties properties = propertiesBuilder.build();

            // Let's fetch the ServiceNow entity corresponding to this property
            String entityGuid = getObjectGuid(genericEntity.getManagerId(), genericEntity.getVendorId());
            Pair<ServiceNowEntity, Long> entityStoreTimePair = ServiceNowStoreConfigProgramUtils
                    .getCanonicalObjectByGuidWithTime(entityGuid, customerId, configStore, storeTime);
            ServiceNowEntity snowEntity = entityStoreTimePair.getLeft();
            if (snowEntity == null) {
                // There is no such ServiceNow entity for this properties
                logger.warn("Ignoring ServiceNow properties because servicenow entity {} not found", entityGuid);
                return resultEntityList;
            }
            // storeTime is replaced with the time returned together with the fetched entity. This
            // happens only after the null check, so a missing entity leaves it unchanged.
            storeTime = entityStoreTimePair.getRight();

            List<GenericServiceNowEntity> relationEntities = new ArrayList<>();
            List<GenericServiceNowEntity> nwAdapterEntities = new ArrayList<>();
            // Each entry is routed by its entity type, and entries of any type other than
            // NW_ADAPTER or RELATION are dropped.
            properties.getPropertyList().forEach(property -> {
                if (property.getEntityType().equals(ServiceNowEntityType.NW_ADAPTER)) {
                    nwAdapterEntities.add(property);
                } else if (property.getEntityType().equals(ServiceNowEntityType.RELATION)) {
                    relationEntities.add(property);
                }
            });

            // The relationships are replaced, not merged. The new set holds only this message's
            // relations, with failed parses (returned as null) filtered out, so a message with no
            // relations leaves an empty set.
            snowEntity.setOutboundRelationships(
                    relationEntities.stream()
                            .map(relation -> getRelationEntity(customerId, relation))
                            .filter(cmdbRelation -> cmdbRelation != null)
                            .collect(Collectors.toSet())
            );

            updateNwAdapters(snowEntity, nwAdapterEntities);

            resultEntityList.add(snowEntity);

            return resultEntityList;
        } catch (Exception e) {
            logger.error ("Error in storing ServiceNow entity: {}", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Parses one relation entry and returns a CMDBRelation with three parts: a sys id taken from
     * the entry's vendor id, a destination that references the child entity's GUID, and a type
     * from the parsed relation. The destination reference is looked up or created with type
     * SNOW_ENTITY and an empty name. Any failure is logged and yields null, which the caller
     * filters out.
     */
    private CMDBRelation getRelationEntity(int customerId, GenericServiceNowEntity sdmEntity) {

        try {
            ServiceNowRelationEntity.Builder relationBuilder = ServiceNowRelationEntity.newBuilder();
            JsonFormat.merge(sdmEntity.getData(), relationBuilder);
            ServiceNowRelationEntity relationEntity = relationBuilder.build();

            // create Relation entity
            // TODO: we should probably take a look if we can get the class for destination from ServiceNow
            String destSnowEntityGuid = getObjectGuid(sdmEntity.getManagerId(), relationEntity.getChildSysId());
            CMDBRelation currentRelation = new CMDBRelation ();
            currentRelation.setSysId(sdmEntity.getVendorId());
            currentRelation.setDestination(ConfigStoreUtils.getOrCreateReference(configStore, customerId,
                    destSnowEntityGuid, ObjectType.SNOW_ENTITY, ""));
            currentRelation.setType(relationEntity.getType());
            return currentRelation;
        } catch (Exception e) {
            logger.error("Error in parsing Relation entity: {}", e.getStackTrace());
        }
        return null;
    }

    /**
     * Builds a fresh adapter list and IP references from the adapter entries, then removes the
     * adapters and references stored earlier. The new ones are added only if at least one adapter
     * was parsed. An adapter whose JSON fails is logged and skipped, while the rest still go
     * through.
     */
    private void updateNwAdapters(ServiceNowEntity snowEntity, List<GenericServiceNowEntity> nwAdapterEntities) {

        ServiceNowAllNwAdapters.Builder allNwAdapters = ServiceNowAllNwAdapters.newBuilder();
        List<Reference> ipEntityRefs = new ArrayList<>();
        int customerId = snowEntity.getModelKey().getCustomerId();
        SessionUtils sessionUtils = new SessionUtils(sdmSession);
        nwAdapterEntities.forEach(nwAdapter -> {
            ServiceNowNetworkAdapterEntity.Builder builder = ServiceNowNetworkAdapterEntity.newBuilder();
            try {
                JsonFormat.merge(nwAdapter.getData(), builder);
                // Only the sys id and IP address are kept per adapter. The builder is never built,
                // and its IP address is read directly.
                allNwAdapters.addNwAdapter(ServiceNowNwAdapter.newBuilder()
                        .setSysId(nwAdapter.getVendorId())
                        .setIpAddress(builder.getIpAddress())
                        .build());

                // Each reference points at the endpoint IP entity's model key, looked up or
                // created through the session from an IP-derived GUID, and is labelled with the
                // textual IP address.
                ipEntityRefs.add(
                        Reference.createRef(
                                sessionUtils.getOrCreateModelKey(
                                        customerId,
                                        ServiceNowStoreConfigProgramUtils.getIpEntityGuid(
                                                customerId, builder.getIpAddress(), configStore),
                                        ObjectType.ENDPOINT_IP_ENTITY),
                                builder.getIpAddress().getIpAddress()));
            } catch (Exception ex) {
                logger.error("Error while parsing Network adapter object: {}, error: {}", nwAdapter.getVendorId(),
                        ex.getStackTrace());
            }
        });

        // Cleanup runs whether or not any new adapter parsed, so a message with no usable adapters
        // still removes the earlier ones.
        cleanUpExistingNwAdapters(snowEntity);

        // Adapters are stored as a single property named snowNwAdapters, whose value is the Base64
        // of the serialized list. cleanUpExistingNwAdapters reads back this exact name and
        // encoding.
        if (allNwAdapters.getNwAdapterList().size() > 0) {
            snowEntity.getProperties().addPropertyValue(
                    new PropertyValue("snowNwAdapters",
                    BaseEncoding.base64().encode(allNwAdapters.build().toByteArray()))
            );

            snowEntity.getReferredVRNIEntities().addAll(ipEntityRefs);
        }
    }

    /**
     * Finds the first snowNwAdapters property and decodes it. For each stored adapter, it removes
     * referred entities whose model key matches the endpoint IP entity resolved from that
     * adapter's IP GUID. The property itself is removed at the end. A failure for one adapter is
     * logged and the others continue, but a decode failure leaves the property and all references
     * in place.
     */
    private void cleanUpExistingNwAdapters(ServiceNowEntity snowEntity) {

        if (snowEntity.getProperties() != null) {
            ServiceNowAllNwAdapters.Builder allNwAdaptersBuilder = ServiceNowAllNwAdapters.newBuilder();
            Optional<PropertyValue> propertyValueOptional = snowEntity.getProperties().getPropertyValues().stream()
                    .filter(value -> value.getName().equals("snowNwAdapters"))
                    .findFirst();

            if (propertyValueOptional.isPresent()) {
                PropertyValue existingAdaptersValue = propertyValueOptional.get();
                int customerId = snowEntity.getModelKey().getCustomerId();

                try {
                    allNwAdaptersBuilder.mergeFrom(BaseEncoding.base64().decode(existingAdaptersValue.getValue()));
                    ServiceNowAllNwAdapters existingAdapters = allNwAdaptersBuilder.build();
                    existingAdapters.getNwAdapterList().forEach(existingAdapter -> {
                        try {
                            // Drop the references to the IP entities of the previously stored adapters
                            ModelKey ipEntityMk = ModelKey.create(customerId,
                                    EndpointIPEntity.ENTITY_TYPE,
                                    configStore.getObjectId(customerId,
                                            ServiceNowStoreConfigProgramUtils.getIpEntityGuid(customerId,
                                                    existingAdapter.getIpAddress(), configStore))
                                            .get());
                            snowEntity.getReferredVRNIEntities().removeIf(
                                    ref -> ref.getModelKey().equals(ipEntityMk));
                        } catch (Exception ex) {
                            logger.error("Error in cleaning up referred Ip entities from entity: {}",
                                    ex.getStackTrace());
                        }
                    });

                    // The property is removed by the instance found above, and only after its
                    // adapters decoded successfully.
                    snowEntity.getProperties().getPropertyValues().remove(existingAdaptersValue);
                } catch (Exception e) {
                    logger.error("Error in parsing all network adapters from entity: {}", e.getStackTrace());
                }
            }
        }
    }

    /**
     * Returns true if either the parent's check passes or the outbound relationships path is among
     * the changed paths. This program rewrites that field, so changes to it count as significant.
     */
    @Override
    protected boolean isSignificantFieldChangeForAppCompute(Set<String> changedPaths) {
        // check super conditions first
        if (super.isSignificantFieldChangeForAppCompute(changedPaths)) {
            return true;
        }
        if (changedPaths.contains(CMDBBaseEntity.FieldsEnum.OUTBOUNDRELATIONSHIPS.getFieldName())) {
            return true;
        }
        return false;
    }

}

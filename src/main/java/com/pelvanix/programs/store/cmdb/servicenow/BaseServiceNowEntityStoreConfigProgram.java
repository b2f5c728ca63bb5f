package com.pelvanix.programs.store.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowBaseEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.programs.store.cmdb.servicenow.utils.ServiceNowStoreConfigProgramUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the ServiceNow store programs. For each payload it parses the payload, has the
 * subclass transform it, stores the result and queues app-compute SDMs for changed entities.
 */
public abstract class BaseServiceNowEntityStoreConfigProgram extends BaseSDMProcessor {
  protected final Logger  logger = LoggerFactory.getLogger(this.getClass().getName());
  ISession sdmSession;
  protected long sdmTime;
  protected DebugContext debugContext;

  protected long storeTime;

  protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(
          @Nonnull final SelfDescribingMessageDO inputSDM) {
    // storeTime starts equal to the SDM time. getServiceNowEntity may move it, and storeData then
    // uses the moved value for the rest of this input.
    this.sdmTime = inputSDM.getTimestamp();
    this.storeTime = sdmTime;
    // This session is fixed at the SDM time and is used only for reads in getApplicationRefs.
    this.sdmSession = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, sdmTime, changeEventQueue);
    this.debugContext = DebugContext.create(this.getClass().getName());

    logger.info("Embedded Message Type {} Current Time {}", inputSDM.getType(), sdmTime);

    int customerId = inputSDM.getCustomerId();
    List<SelfDescribingMessageDO> sdms = new ArrayList<>();

    // A failure in any payload throws, so the remaining payloads are not processed and no SDMs are
    // returned for this input.
    for (ByteString payload : inputSDM.getPayloadsList()) {
      try {
        logger.debug("------payload.size (in KB)={}----", payload.size()/1024);
        ServiceNowCoreEntity newObj = createCoreEntityInstance();
        newObj.parseAndSetVendorObject(payload.toByteArray());
        logger.debug("------post parsing----");

        boolean changed = processObject(newObj, customerId, sdms);
        logger.debug("------post processing---- Changed {}", changed);
      } catch (Exception e) {
        String msg = String.format("Error in storage Error : [%s] ", e.getMessage());
        logger.error(msg, e);
        throw new RuntimeException(msg, e);
      }
      logger.debug("------payload----");
    }
    return Optional.of(ImmutableList.copyOf(sdms));
  }

  /**
   * Returns the model key from the config store for the given reference id.
   *
   * @param guid vendor reference identifier
   * @param entityType entity type of the guid
   * @param customerId customer id
   * @return model key
   */
  private ModelKey getBaseEntityModelKey(@Nonnull String guid, @Nonnull String entityType, int customerId) {
    try {
      // A null id means the guid is not yet known to the config store. preStoreChecks treats a
      // null key as not recently deleted.
      Long id = configStore.getObjectId(customerId, guid).get();
      if (id == null)
        return null;

      int ot = ModelObjectMapper.mapObjectType(entityType);
      return ModelKey.create(customerId, ot, id);
    } catch (Exception ex) {
      throw Throwables.propagate(ex);
    }
  }

  protected Reference getManagerRef(ServiceNowCoreEntity newObj, int customerId) {
    GenericServiceNowEntity vendorObject = newObj.getVendorObject();
    // The manager guid is the hostname extracted from the manager id. getObjectGuid derives it the
    // same way.
    String managerGuid = getManagerGuid(vendorObject.getManagerId());
    return ProgramUtils.createRef(configStore, customerId, managerGuid, ObjectType.SNOW_MANAGER.getNumber(),
            vendorObject.getManagerId());
  }

  /**
   * Creates an instance of {@link ServiceNowCoreEntity} object. sub-classes can override this method to provide
   * an instance of a sub-class of {@link ServiceNowCoreEntity}.
   *
   * @return an instance of {@link ServiceNowCoreEntity}
   */
  protected ServiceNowCoreEntity createCoreEntityInstance() {
    return new ServiceNowCoreEntity();
  }

  /**
   * Returns a {@link ServiceNowEntity} object. The method can be used to instance a {link ServiceNowEntity} by
   * various service now entity transformers.
   * <br><br>
   * The method will check if a {link ServiceNowEntity} exists and creates a new instance otherwise. It then populates
   * the base attributes in the service now entity and returns the entity object.
   *
   * @param newObj service now core entity instance
   * @param customerId customer id
   * @return {@link ServiceNowEntity}
   *
   * @throws Exception thrown if problem occurs
   */
  protected ServiceNowEntity getServiceNowEntity(ServiceNowCoreEntity newObj, int customerId) throws Exception {
    GenericServiceNowEntity genericEntity = newObj.getVendorObject();

    String snowEntityGuid = getObjectGuid(genericEntity.getManagerId(), genericEntity.getVendorId());
    // The returned time replaces storeTime, so later storeData calls store at the existing
    // entity's time rather than the SDM time.
    Pair<ServiceNowEntity, Long> entityStoreTimePair = ServiceNowStoreConfigProgramUtils.getCanonicalObjectByGuidWithTime(snowEntityGuid, customerId, configStore, storeTime);
    ServiceNowEntity serviceNowEntity = entityStoreTimePair.getLeft();
    if(serviceNowEntity == null) {
      serviceNowEntity = new ServiceNowEntity();
      serviceNowEntity.setObjectGuid(snowEntityGuid);
    }
    this.storeTime = entityStoreTimePair.getRight();

    serviceNowEntity.setName(genericEntity.getName());
    serviceNowEntity.setVendorId(genericEntity.getVendorId());
    serviceNowEntity.setObjectGuid(snowEntityGuid);
    serviceNowEntity.setCiClass(genericEntity.getSysClassName());
    serviceNowEntity.setManager(getManagerRef(newObj, customerId));

    // Guarantees a non-null property bag, so callers can add property values without checking for
    // null.
    if(serviceNowEntity.getProperties() == null) {
      PropertyBag properties = new PropertyBag();
      Set<PropertyValue> propertyValues = new HashSet<>();
      properties.setPropertyValues(propertyValues);
      serviceNowEntity.setProperties(properties);
    }

    return serviceNowEntity;
  }

  /**
   * Public and static so other programs, such as the app inventory program, can build the same
   * entity guid.
   */
  public static String getObjectGuid(String managerId, String sysId) {
    return GuidUtils.getServiceNowEntityGuid(getManagerGuid(managerId), sysId);
  }

  protected static String getManagerGuid(String managerId) {
    return CommonUtils.extractHostname(managerId);
  }

  /**
   * Processes a core obj instance
   *
   * @param newObj core obj
   * @param customerId customer id
   * @param sdms sdm list
   * @return true if obj was updated or created
   */
  protected final boolean processObject(ServiceNowCoreEntity newObj, int customerId,
                                        List<SelfDescribingMessageDO> sdms) {

    try {
      // The order matters: processChangedObjects needs the diffs produced by storing.
      List<IEntity> entities = transform(newObj, customerId, sdms);

      // Store objects
      List<Pair<ModelKey, DiffResult>> changedDiffs = doStoreDataObjects(entities, customerId);

      processChangedObjects(changedDiffs, sdms);
      // Returns true only if at least one entity was stored with a change.
      return changedDiffs.size() > 0;
    } catch (Exception e) {
      String message = String.format("Error in storing canonical data object for the object [%s] error [%s]",
              newObj.getObjectGuid(), e.getMessage());
      throw new RuntimeException(message, e);
    }
  }

  protected List<Pair<ModelKey, DiffResult>> doStoreDataObjects(List<IEntity> entities, int customerId) {
    List<Pair<ModelKey, DiffResult>> pairs = new ArrayList<>();

    for(IEntity entity : entities) {

      String propertyName = getPropertyGroup(entity.getClass());
      // Fails fast when an entity class has no property group, before anything is stored.
      Preconditions.checkArgument(NullOrEmpty.isFalse(propertyName),
              "ModelObjectType not specified for %s", entity.getClass());

      boolean ignore = preStoreChecks(customerId, entity);

      if(ignore) {
        continue;
      }

      Pair<Boolean, DiffResult> diff = storeData(customerId, entity, getPropertyGroup(entity.getClass()));
      // Only entities the store reports as changed are passed on for app compute.
      if (diff.getLeft()) {
        pairs.add(Pair.of(entity.getModelKey(), diff.getRight()));
      }
    }
    return pairs;
  }

  /**
   * Performs the pre-store checks. Subclass can provide their own implementation.
   *
   * @param customerId customer id
   * @param entity vrni entity
   */
  protected boolean preStoreChecks(int customerId, IEntity entity) {
    ModelKey modelKey = entity.getModelKey();

    // New entities may not have a model key yet, so the key is looked up by guid. The result is
    // null when the guid is unknown.
    if(modelKey == null) {
      modelKey = getBaseEntityModelKey(entity.getObjectGuid(), entity.getEntityType(), customerId);
    }

    // Skip entities deleted within the delete threshold time
    boolean deletedRecently = modelKey != null && ConfigStoreUtils.deletedInLastThresholdTime
            (modelKey, configStore, entityDeleteThresholdTimeMillis, sdmTime);

    if (deletedRecently) {
      // The threshold is in milliseconds and is divided by 1000 to log seconds.
      logger.info("PreStoreChecks:: Skipping processing of entity [MK {}] as it is deleted within last {} secs", modelKey, entityDeleteThresholdTimeMillis / 1000);
      return true;
    }
    return false;
  }


  /**
   * Stores dataObject if it has changed. Also stores reference data if applicable
   *
   * @param customerId customer id
   * @param dataEntity data object
   * @param propertyName property group name
   * @return pair of status and diff object
   */
  protected final <T extends IEntity> Pair<Boolean, DiffResult> storeData(int customerId, IEntity dataEntity, String propertyName) {

    try {
      logger.info("Going to STORE ServiceNowEntity: {}, ModelKey: {}", dataEntity.getName(), dataEntity.getModelKey());
      // Each store opens its own session at storeTime, which may differ from the time of
      // sdmSession.
      ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, storeTime, changeEventQueue);
      Pair<Boolean, DiffResult> resultPair = session.store(customerId, propertyName, dataEntity, debugContext);
      return resultPair;
    } catch (Exception e) {
      String msg = String.format("Error in storing data entity [%s] error [%s]", dataEntity.getObjectGuid(), e.getMessage());
      throw new RuntimeException(msg, e);
    }
  }

  protected String getPropertyGroup(Class objClass) {
    return ModelObjectMapper.getPropertyGroupForClass(objClass);
  }

  /**
   * Processes objects that were added/updated so that they can be linked to reference entities. Subclasses
   * can over-ride method to provide their own logic for processing of changed entities.
   *
   * @param pairs pair containing model key of changed objects and their DiffResult
   * @param sdms list of sdms to which the process can push new sdms if required
   */
  protected void processChangedObjects(List<Pair<ModelKey, DiffResult>> pairs, List<SelfDescribingMessageDO> sdms) {

    // The set deduplicates applications shared by several entities, so each gets a single SDM.
    Set<Reference> applicationRefs = new HashSet<>();

    for(Pair<ModelKey, DiffResult> pair : pairs) {
      ModelKey currentEntityKey = pair.getLeft();

      // Process only ServiceNowEntity objects
      if(ObjectType.SNOW_ENTITY.getNumber() != currentEntityKey.getObjectType()) {
        continue;
      }

      if(isAppComputeRequired(pair)) {
        Set<Reference> refs = this.getApplicationRefs(currentEntityKey);
        applicationRefs.addAll(refs);
      }
    }

    for(Reference applicationRef : applicationRefs) {
      sdms.add(ServiceNowProgramUtils.generateAppComputeDedupSDM(applicationRef.getModelKey().toMkProto(), this.getClass().getSimpleName()));
    }

    // The count covers every SDM in the list, including any added before this method ran.
    logger.info("BaseServiceNowEntityStoreConfigProgram app compute sdms : " + sdms.size());
  }

  /**
   * Indicates if app compute is required for the entity
   *
   * @param pair entity and it's differ
   * @return true if app compute is required
   */
  protected boolean isAppComputeRequired(Pair<ModelKey, DiffResult> pair) {
    // A missing diff, or one with exists false (a create), always triggers app compute.
    if(pair.getRight() != null && pair.getRight().isExists())  {
      Set<String> changedPaths = pair.getRight().getDiffObjects().stream()
              .map(changedPath -> changedPath.getPath()).collect(Collectors.toSet());
      return isSignificantFieldChangeForAppCompute(changedPaths);
    }

    // exists is false in case of create request
    return true;
  }

  /**
   * Indicates if significant fields have changed for application dedup. Sub-classes can override to provide
   * their own implementation.
   *
   * @param changedPaths predicate
   * @return true if significant fields are changed
   */
  protected boolean isSignificantFieldChangeForAppCompute(Set<String> changedPaths) {
    // Only changes to the CI class or to the referred entities count. For example, a change to the
    // name alone returns false.
    if(!changedPaths.contains(ServiceNowBaseEntity.FieldsEnum.CICLASS.getFieldName()) &&
            !changedPaths.contains(ServiceNowEntity.FieldsEnum.REFERREDVRNIENTITIES.getFieldName())) {
      return false;
    }
    return true;
  }

  /**
   * Returns the application refs associated with an entity
   *
   * @param key model key of the entity
   */
  protected Set<Reference> getApplicationRefs(ModelKey key) {
    try {
      // Any read failure is logged and yields an empty set, so that entity then triggers no app
      // compute.
      ServiceNowEntity entity = (ServiceNowEntity) sdmSession
              .get(key, BaseCoreEntity.PropertyName._canonical.name()).get();
      return entity.getServiceNowApplications();
    } catch (Exception e) {
      logger.error("Error while fetching entity", e);
    }
    return Collections.emptySet();
  }

  protected abstract List<IEntity> transform(ServiceNowCoreEntity newObj, int customerId,
                                             List<SelfDescribingMessageDO> sdms);
}

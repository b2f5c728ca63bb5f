/*
 * Static helpers for ServiceNow CMDB programs. They build and parse keys of the form
 * customerId_id, resolve a VC manager guid and an encoded graph configuration from such keys, and
 * read the class hierarchy, data source and policy values from the config store. They also build
 * self-describing messages that carry JSON-printed protobuf payloads, and maintain base64 protobuf
 * string lists that map a discovered app to its curated apps. fetchGraphConfiguration chains
 * getServiceNowClassHierarchy and getStoredCMDBGraphConfiguration. The latter uses
 * getServiceNowDataSourceWithVersion and readDefaultGraphConfiguration to produce the cached
 * value.
 */
package com.pelvanix.programs.cmdb.servicenow.utils;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.ComputeEntity;
import com.pelvanix.model.cmdb.servicenow.GenericServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAppComputeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowAppsChangeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowDiscoveredAppChangeEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowReferredChangeEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.denormalized.ProtoListOfString;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.protobufs.ServiceNowCMDBGraphConfigCache;
import com.pelvanix.model.protobufs.ServiceNowClassHierarchyEntity;
import com.pelvanix.model.servicenow.core.ServiceNowCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vrni.datasource.ServiceNowDataSource;
import com.pelvanix.programs.cmdb.DiscoveredAppProgramConstants;
import com.pelvanix.programs.store.cmdb.servicenow.ServiceNowCIClassHierarchyStoreProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ServiceNowProgramUtils {
   /**
    * Shared logger used by readDefaultGraphConfiguration and getServiceNowDataSourceWithVersion;
    * the two fetch methods take their own logger parameter, which shadows this field inside them.
    */
   private static Logger logger = LoggerFactory.getLogger(ServiceNowProgramUtils.class);
    /**
     * Joins the customer id to the second id; fetchVCGuid and fetchGraphConfiguration split on a
     * literal "_", so the two must stay equal.
     */
    private static final String VC_CACHE_KEY_SEPARATOR = "_";

    /**
     * Example: customerId 7 and vcUuid "abc" give "7_abc", which fetchVCGuid splits back into 7
     * and "abc".
     */
    public static String getVcCacheKey(int customerId, String vcUuid) {
        return String.format("%s%s%s", customerId, VC_CACHE_KEY_SEPARATOR, vcUuid);
    }

    /**
     * Same format as getVcCacheKey; the result is the key that fetchGraphConfiguration parses.
     */
    public static String getGraphCacheKey(int customerId, String managerGuid) {
        return String.format("%s%s%s", customerId, VC_CACHE_KEY_SEPARATOR, managerGuid);
    }

    /**
     * Returns absent when no VC manager's instance UUID matches case-insensitively, or when a
     * store lookup fails with ExecutionException or InterruptedException, which are logged, not
     * thrown. A key without "_" fails with ArrayIndexOutOfBoundsException and a non-numeric prefix
     * with NumberFormatException; only the text between the first and second underscore is used as
     * the UUID.
     */
    public static Optional<String> fetchVCGuid(String customerVcUuid, ISession session, org.slf4j.Logger logger) {
        logger.info("Fetching VC guid using uuid {}", customerVcUuid);
        String[] splitted = customerVcUuid.split("_");
        int customerId = Integer.parseInt(splitted[0]);
        String vcUuid = splitted[1];
        Optional<String> vcGuid = Optional.absent();
        try {
            SessionUtils sessionUtils = new SessionUtils(session);
            // Loads every VC manager model key of the customer, then their canonical entities,
            // blocking on each future with get().
            Iterable<ModelKey> modelKeys = (Iterable<ModelKey>) session.getAllModelKeys(customerId, ObjectType.VC_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
            Iterable<VCManager> vcManagers = (Iterable<VCManager>) sessionUtils.<VCManager>getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()).get();

            for (VCManager manager : vcManagers) {
                // The first matching manager wins and the loop stops, so later managers with the
                // same UUID are ignored.
                if (vcUuid.equalsIgnoreCase(manager.getInstanceUUID())) {
                    vcGuid = Optional.of(manager.getObjectGuid());
                    break;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            logger.error("Error while fetching VC guid", e);
        }
        return vcGuid;
    }

    /**
     * Unlike fetchVCGuid, any failure is logged and rethrown wrapped in RuntimeException, so the
     * result is either present or the call throws. The string is base64 of a serialized
     * ServiceNowCMDBGraphConfigCache holding the expanded configuration and the data source
     * version.
     */
    public static Optional<String> fetchGraphConfiguration(String customerManagerGuid, ConfigStore configStore, org.slf4j.Logger logger) {
        logger.info("Fetching Graph configuration using manager {}", customerManagerGuid);
        String[] splitted = customerManagerGuid.split("_");
        int customerId = Integer.parseInt(splitted[0]);
        String managerGuid = splitted[1];
        Optional<String> graphConfigOptional = Optional.absent();
        try {
            ServiceNowClassHierarchyEntity classHierarchy = getServiceNowClassHierarchy(customerId, configStore, managerGuid);
            // The right side of the pair is the stored data source version, carried into the cache
            // value next to the configuration.
            Pair<CMDBGraphConfiguration, Long> configVersionPair = getStoredCMDBGraphConfiguration(configStore, customerId, managerGuid);
            CMDBGraphConfiguration graphConfiguration =
                    ServiceNowConfigParserUtils.getExpandedCMDBConfiguration(configVersionPair.getLeft(), classHierarchy);
            logger.info("ServiceNow fetchApprovedApps: {}, nameBasedSearch: {}", graphConfiguration.getFetchOnlyApprovedApplications(),
                    graphConfiguration.getNameBasedSearchForVm());
            ServiceNowCMDBGraphConfigCache cacheValue = ServiceNowCMDBGraphConfigCache.newBuilder()
                    .setConfiguration(graphConfiguration)
                    .setVersion(configVersionPair.getRight())
                    .build();
            // Standard base64 of the protobuf bytes turns the binary cache value into a string for
            // the Optional result.
            String graphConfigurationStr = BaseEncoding.base64().encode(cacheValue.toByteArray());
            logger.debug("graphConfiguration Traversal rules : {}, Association rules : {}", graphConfiguration.getTraversalRuleList(), graphConfiguration.getAssociationRuleList());
            graphConfigOptional = Optional.of(graphConfigurationStr);
        } catch (Exception e) {
            logger.error("Error while fetching graph configuration", e);
            throw new RuntimeException(e);
        }
        return graphConfigOptional;
    }

    /**
     * Reads a base64 string from the key-value store under the key built by the class hierarchy
     * store program. A null or empty value yields an empty default entity rather than an error,
     * while malformed bytes throw InvalidProtocolBufferException.
     */
    public static ServiceNowClassHierarchyEntity getServiceNowClassHierarchy(int customerId, ConfigStore configStore, String managerId) throws InvalidProtocolBufferException, ExecutionException, InterruptedException {
        String ciClassHierarchy = (String) configStore.getKeyValStore().get(customerId, ServiceNowCIClassHierarchyStoreProgram.getCIClassHierarchyKey(customerId, managerId)).get();
        ServiceNowClassHierarchyEntity.Builder builder = ServiceNowClassHierarchyEntity.newBuilder();
        if (NullOrEmpty.isFalse(ciClassHierarchy)) {
            builder.mergeFrom(Base64.getDecoder().decode(ciClassHierarchy));
        }
        return builder.build();
    }

    /**
     * Per-customer policy value, defaulting to 10000 when unset; the stored long is narrowed with
     * intValue().
     */
    public static int getCMDBGraphTraversalStackLength(ConfigStore configStore, int customerId) throws Exception {
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
        int stackLength =  policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.SERVICE_NOW_POLICY.value,
            IPolicyManager.PROPERTY.SERVICE_NOW_MAX_STACK_SIZE.value, 10000L).intValue();
        return stackLength;
    }

    /**
     * Same lookup pattern as the stack length, with the default taken from
     * DiscoveredAppProgramConstants; narrowed to int.
     */
    public static int getWaitTimeAfterDSUpdate(ConfigStore configStore, int customerId) throws Exception {
        PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
        int waitTime = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.SERVICE_NOW_POLICY.value,
                IPolicyManager.PROPERTY.SERVICE_NOW_WAIT_TIME_AFTER_DS_UPDATE_IN_SEC.value,
                DiscoveredAppProgramConstants.WAIT_TIME_IN_SEC_AFTER_DS_UPDATE).intValue();
        return waitTime;
    }

    /**
     * Example: guid "host1" becomes "SERVICENOW_host1", the guid under which
     * getServiceNowDataSourceWithVersion looks up the data source object id.
     */
    public static String getServiceNowDataSourceGuid(String guid) {
        return String.format("%s_%s", SupportedDataSourceEnum.SERVICENOW.name(), guid);
    }

    /**
     * Uses the data source's own JSON when its customised flag is set, else the bundled default,
     * and parses it into a CMDBGraphConfiguration paired with the data source version. Throws
     * RuntimeException when the data source is missing or the chosen JSON is null or empty,
     * including when the default file cannot be read. A customised flag with an empty stored
     * config does not fall back to the default.
     */
    public static Pair<CMDBGraphConfiguration, Long> getStoredCMDBGraphConfiguration(ConfigStore configStore, int customerId, String managerGuid) throws Exception {
        ConfigStore.ValueWithVersion<ServiceNowDataSource> dataSourceWithVersion = getServiceNowDataSourceWithVersion(configStore, customerId, managerGuid);
        if (dataSourceWithVersion != null && dataSourceWithVersion.value != null) {
            boolean isCustomisedGraphConfig = dataSourceWithVersion.value.getCustomisedGraphConfig();
            String graphConfig;
            if (isCustomisedGraphConfig) {
                graphConfig = dataSourceWithVersion.value.getGraphConfiguration();
            } else {
                graphConfig = readDefaultGraphConfiguration();
            }
            if (NullOrEmpty.isFalse(graphConfig)) {
                CMDBGraphConfiguration.Builder builder = CMDBGraphConfiguration.newBuilder();
                // Invalid JSON makes JsonFormat.merge throw ParseException, which leaves through
                // the throws clause.
                JsonFormat.merge(graphConfig, builder);
                return Pair.of(builder.build(), dataSourceWithVersion.version);
            }
        }

        throw new RuntimeException("Couldn't find ServiceNowDataSource Graph Configuration");
    }

    /**
     * Reads the JSON file from the classpath as a whole string; on IOException it logs and returns
     * null, which getStoredCMDBGraphConfiguration turns into its not-found exception.
     */
    public static String readDefaultGraphConfiguration() {
        try (InputStreamReader streamReader = new InputStreamReader(
                    new ClassPathResource("servicenow-graph-default-config.json").getInputStream())) {
            return IOUtils.toString(streamReader);
        } catch (IOException e) {
            logger.error("Error in reading default graph config file", e);
            return null;
        }
    }

    /**
     * Decodes the payload bytes with the platform default charset and parses them as JSON, the
     * format the generateAppCompute methods write. Parse failures are rethrown unchecked through
     * Throwables.propagate.
     */
    public static ServiceNowAppComputeEntity parseAppComputationEntity(ByteString payload) {
        ServiceNowAppComputeEntity.Builder entityBuilder = ServiceNowAppComputeEntity.newBuilder();
        try {
            JsonFormat.merge(new String(payload.toByteArray()), entityBuilder);
            ServiceNowAppComputeEntity appComputeEntity = entityBuilder.build();
            return appComputeEntity;
        } catch (JsonFormat.ParseException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Pairs a ServiceNow entity with an application entity. The hash key is the entity's vendor
     * id, the customer id comes from the entity's model key and the timestamp is supplied by the
     * caller.
     */
    public static SelfDescribingMessageDO generateAppChangeSDM(ServiceNowEntity entity, ServiceNowEntity appEntity, String sourceId, long sdmPublishTime) {
        final ServiceNowAppsChangeEntity changeEntity = ServiceNowAppsChangeEntity.newBuilder()
            .setSnowEntityModelKey(entity.getModelKey().toMkProto())
            .setAppModelKey(appEntity.getModelKey().toMkProto())
            .build();

        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.cmdb.servicenow.ServiceNowEntityAppChangeSDM.config")
            .setHashKey(entity.getVendorId())
            .setSourceId(sourceId)
            .setCustomerId(entity.getModelKey().getCustomerId())
            .setTimestamp(sdmPublishTime);

        // The payload is the change entity printed as JSON and encoded with the platform default
        // charset, as in every message built here.
        sdm.addPayloads(ByteString.copyFrom(JsonFormat.printToString(changeEntity).getBytes()));
        return sdm.build();
    }

    /**
     * Carries one ComputeEntity whose application is the given key. The hash key is the protobuf
     * text form of the key, and the timestamp is the current wall-clock time rather than a caller
     * value.
     */
    public static SelfDescribingMessageDO generateAppComputeDedupSDM(ModelKeyProto key, String sourceId) {
        final ServiceNowAppComputeEntity entity = ServiceNowAppComputeEntity.newBuilder()
            .addComputeEntity(ComputeEntity.newBuilder()
                .setApplication(key))
            .build();

        final SelfDescribingMessageDO.Builder out = SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.cmdb.servicenow.ServiceNowEntityAppComputeDedupSDM.config")
            .setHashKey(key.toString())
            .setSourceId(sourceId)
            .setCustomerId(key.getCustomerId())
            .setTimestamp(System.currentTimeMillis());

        out.addPayloads(ByteString.copyFrom(JsonFormat.printToString(entity).getBytes()));
        return out.build();
    }

    /**
     * Identical to generateAppComputeDedupSDM except for the type string.
     */
    public static SelfDescribingMessageDO generateAppComputeSDM(ModelKeyProto key, String sourceId) {
        final ServiceNowAppComputeEntity entity = ServiceNowAppComputeEntity.newBuilder()
            .addComputeEntity(ComputeEntity.newBuilder()
                .setApplication(key))
            .build();

        final SelfDescribingMessageDO.Builder out = SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.cmdb.servicenow.ServiceNowEntityAppComputeSDM.config")
            .setHashKey(key.toString())
            .setSourceId(sourceId)
            .setCustomerId(key.getCustomerId())
            .setTimestamp(System.currentTimeMillis());

        out.addPayloads(ByteString.copyFrom(JsonFormat.printToString(entity).getBytes()));
        return out.build();
    }

    /**
     * Links a ServiceNow application to a discovered app model key; unlike the app change and
     * referred change messages, it stamps the current time itself.
     */
    public static SelfDescribingMessageDO generateDiscoveredAppChangeSDM(ServiceNowEntity appEntity, ModelKey discoveredAppModelKey, String sourceId) {
        final ServiceNowDiscoveredAppChangeEntity changeEntity = ServiceNowDiscoveredAppChangeEntity.newBuilder()
            .setAppModelKey(appEntity.getModelKey().toMkProto())
            .setDiscoveredAppModelKey(discoveredAppModelKey.toMkProto())
            .build();

        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.cmdb.servicenow.ServiceNowDiscoveredAppChangeSDM.config")
            .setHashKey(appEntity.getVendorId())
            .setSourceId(sourceId)
            .setCustomerId(appEntity.getModelKey().getCustomerId())
            .setTimestamp(System.currentTimeMillis());

        sdm.addPayloads(ByteString.copyFrom(JsonFormat.printToString(changeEntity).getBytes()));
        return sdm.build();
    }

    /**
     * Links a ServiceNow entity to a model key in the vrni domain. The hash key is the ServiceNow
     * entity's vendor id and the timestamp comes from the caller.
     */
    public static SelfDescribingMessageDO generateReferredEntityChangeSDM(ServiceNowEntity snowEntity, ModelKey vrniModelKey, String sourceId, long sdmPublishTime) {
        final ServiceNowReferredChangeEntity changeEntity = ServiceNowReferredChangeEntity.newBuilder()
            .setSnowEntityModelKey(snowEntity.getModelKey().toMkProto())
            .setVrniEntityModelKey(vrniModelKey.toMkProto())
            .build();

        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder()
            .setType("com.pelvanix.model.cmdb.servicenow.ServiceNowReferredChangeEntitySDM.config")
            .setHashKey(snowEntity.getVendorId())
            .setSourceId(sourceId)
            .setCustomerId(snowEntity.getModelKey().getCustomerId())
            .setTimestamp(sdmPublishTime);

        sdm.addPayloads(ByteString.copyFrom(JsonFormat.printToString(changeEntity).getBytes()));
        return sdm.build();
    }

    public static String getApplicationGuid(String managerId, String appSysId) {
        return new GenericGuid(appSysId, managerId).getGuid();
    }

    public static String getTierGuid(String managerId, String appSysId, String tierName) {
        // The tier name is folded into the id part. Example: app sys id "a1" with tier "web"
        // passes "a1_web" to GenericGuid with the same manager id that getApplicationGuid uses.
        return new GenericGuid(appSysId + "_" + tierName, managerId).getGuid();
    }

    /**
     * Builds a SNOW_MANAGER reference whose guid is derived from the vendor object's manager id by
     * getManagerGuid, while the raw manager id is passed as the last argument.
     */
    public static Reference getManagerRef(ConfigStore configStore, ServiceNowCoreEntity newObj, int customerId) {
        GenericServiceNowEntity vendorObject = newObj.getVendorObject();
        String managerGuid = getManagerGuid(vendorObject.getManagerId());
        return ProgramUtils.createRef(configStore, customerId, managerGuid,
                ObjectType.SNOW_MANAGER.getNumber(), vendorObject.getManagerId());
    }

    /**
     * Example: managerMk "m1" and discoveredAppMk "d1" give "DISC_TO_CURATED_APP_m1_d1"; the value
     * stored there is the list handled by the two mapping methods below.
     */
    public static String getDiscoveredToCuratedMappingKey(String managerMk, String discoveredAppMk) {
        return String.format("DISC_TO_CURATED_APP_%s_%s", managerMk, discoveredAppMk);
    }

    public static String getManagerGuid(String managerId) {
        // The manager guid is whatever CommonUtils.extractHostname returns for the manager id;
        // getManagerRef relies on this derivation.
        return CommonUtils.extractHostname(managerId);
    }

    /**
     * Returns null, after a warning, when no object id exists for the guid
     * "SERVICENOW_<managerGuid>". Otherwise it returns the canonical property value and version as
     * of the current clock time. Callers must null-check, as getStoredCMDBGraphConfiguration does.
     */
    public static ConfigStore.ValueWithVersion<ServiceNowDataSource> getServiceNowDataSourceWithVersion(ConfigStore configStore, int customerId, String managerGuid) throws ExecutionException, InterruptedException {
        Long objectId = (Long)configStore.getObjectId(customerId, getServiceNowDataSourceGuid(managerGuid)).get();
        if (objectId == null) {
            logger.warn("Couldn't find ServiceNow datasource objectid for guid: {}", managerGuid);
            return null;
        } else {
            ModelKey modelKey = ModelKey.create(customerId, ModelObjectMapper.mapObjectType("com.pelvanix.model.core.ServiceNowDataSource.config"), objectId);
            return (ConfigStore.ValueWithVersion)ConfigStoreUtils.retrieveObjectWithTime(configStore, modelKey, BaseCoreEntity.PropertyName._canonical.name(), ServiceNowDataSource.class, Clock.instance().getCurrentTimeMillis()).get();
        }
    }

    /**
     * key: Manager:DiscoveredAppMk, value: List<curatedAppMk>
     */
    public static String deleteMappingForCuratedAppFromKey(String valStr, String curatedAppMk, String discoveredAppMk) {
        // Null input returns null. Otherwise the list is decoded, one entry is removed and the
        // list is re-encoded, and null is returned when no curated apps remain. Any decode or
        // parse failure becomes a RuntimeException naming the discovered app.
        final List<String> curatedApps = new ArrayList<>();
        if (valStr != null) {
            try {
                final byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(valStr);
                final ProtoListOfString list = ProtoListOfString.parseFrom(bytes);
                curatedApps.addAll(list.getValueList());
                // List.remove(Object) drops only the first occurrence. Example: ["c1","c2"] minus
                // "c1" re-encodes ["c2"]; ["c1"] minus "c1" returns null; a missing value
                // re-encodes the list unchanged.
                curatedApps.remove(curatedAppMk);
                if (curatedApps.isEmpty()) {
                    return null;
                }
                final ProtoListOfString newList = ProtoListOfString.newBuilder().addAllValue(curatedApps).build();
                return org.apache.commons.codec.binary.Base64.encodeBase64String(newList.toByteArray());
            } catch (Exception e) {
                throw new RuntimeException("Could not parse stored keyVal for discovered app " + discoveredAppMk);
            }
        }
        return null;
    }

    /**
     * adds the curated app key to the list of curated apps against a discovered app key.
     * key: Manager:DiscoveredAppMk, value: List<curatedAppMk>
     */
    public static String addDiscoveredAppMappingToKey(String valStr, String curatedAppMk, String discoveredAppMk) {
        // Always returns a non-null base64 string. The curated app is appended only when absent,
        // and existing order and entries are kept. Example: stored ["c1"] plus "c2" gives
        // ["c1","c2"], and plus "c1" gives ["c1"] again; a null input starts a one-element list.
        final List<String> curatedApps = new ArrayList<>();
        if (valStr != null) {
            try {
                final byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(valStr);
                final ProtoListOfString list = ProtoListOfString.parseFrom(bytes);
                // The set only tests whether curatedAppMk is already present; existing entries,
                // including any repeated ones, are copied as they are.
                final Set<String> matchedKeys = list.getValueList().stream().filter(entry -> entry.equals(curatedAppMk)).collect(Collectors.toSet());
                curatedApps.addAll(list.getValueList());

                if (matchedKeys.isEmpty()) {
                    curatedApps.add(curatedAppMk);
                }
            } catch (Exception e) {
                // Unlike the delete method, this keeps the parse failure as the cause of the
                // RuntimeException.
                throw new RuntimeException("Could not parse stored keyVal for discovered app " + discoveredAppMk, e);
            }
        } else {
            curatedApps.add(curatedAppMk);
        }
        final ProtoListOfString newProtoList = ProtoListOfString.newBuilder().addAllValue(curatedApps).build();
        final String val = org.apache.commons.codec.binary.Base64.encodeBase64String(newProtoList.toByteArray());

        return val;
    }
}

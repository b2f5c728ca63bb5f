/*
 * Static helpers for programs that build model data. They turn object guids into config-store ids
 * and then into ModelKeys or References, and wrap payloads in SelfDescribingMessageDO envelopes.
 * They also resolve related entities: VMs from an IP, a vnic from a MAC address, an NSX manager
 * from a vCenter-managed entity, and layer 2 networks from a port group. Lookups go through
 * ConfigStore, IReadSession, ModelGraph path traversal or string-built search queries, and several
 * of them log failures and return null or false instead of throwing. The class keeps no mutable
 * state: its static fields are constants and the logger.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.pelvanix.collector.config.protobufs.SupportedDataSourceEnum;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.grid.task.TimedProgramService;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.DenormalizationEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.plan2.Query;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIdUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProgramUtils {
   public static final String NODE_KEY = "managementDevices";
   public static final String EDGE_KEY = "connectedDevices";

   public static final Logger logger = LoggerFactory.getLogger(ProgramUtils.class.getName());

   /**
    * Histogram name that getKey uses to record how many nanoseconds each id lookup takes.
    */
   private static final String GET_KEY_TIME = PelvanixMetrics.createMetricName(ProgramUtils.class, "getKeyTime");
   public static final String MAX_TRIGGER_THRESHOLD_EXCEED = PelvanixMetrics.createMetricName(TimedProgramService.class, "maxTriggerExceed");

   /**
    * All members are static, and the private constructor stops anyone from creating an instance.
    */
   private ProgramUtils() {
   }

   /**
    * Uses the get-or-create call, so a guid seen for the first time is given a new system id
    * before the key is built from customer id, type number and that id.
    */
   @Deprecated
   public static ModelKey createKey(ConfigStore configStore, final int customerId, final String guid, final ObjectType objectType) throws Exception {
      Long id = configStore.getOrCreateObjectId(customerId, guid).get();
      return ModelKey.create(customerId, objectType.getNumber(), id);
   }

   /**
    * Unlike createKey, this only reads an existing id, so it returns null for a guid the store has
    * never assigned.
    */
   @Deprecated
   public static ModelKey getKey(ConfigStore configStore, final int customerId, final String guid, final ObjectType objectType) throws Exception {
      final long start = System.nanoTime();
      // Blocks on the future; a failed lookup throws out of the method, and in that case no timing
      // is recorded.
      Long id = configStore.getObjectId(customerId, guid).get();
      ModelKey mk = null;
      if (id != null) {
         mk = ModelKey.create(customerId, objectType.getNumber(), id);
      }
      // Elapsed time is tagged with the object type number, so lookups for different types land in
      // separate series.
      PelvanixMetrics.histogram(GET_KEY_TIME, PelvanixMetrics.DD_REPORTER, "ot", String.valueOf(objectType.getNumber()))
            .update(System.nanoTime() - start);
      return mk;
   }

   /**
    * Delegates with a null display name through the string-typed six-argument overload, which maps
    * the type name to its number.
    */
   public static Reference createRef(final ConfigStore configStore, final int customerId, final String objectGuid,
                                     final String objectType, final String propertyName) {
      return createRef(configStore, customerId, objectGuid, objectType, propertyName, null);
   }

   /**
    * Every int-typed createRef goes through here or the overload below, and each wraps checked
    * store failures in a RuntimeException so callers need no throws clause.
    */
   public static Reference createRef(final ConfigStore configStore, final int customerId, final String objectGuid,
                                     final int objectType, final String propertyName, final String name) {
      Long id;
      try {
         id = configStore.getOrCreateObjectId(customerId, objectGuid).get();
      } catch (Exception e) {
         throw new RuntimeException("Error in creating system id for object guid " + objectGuid, e);
      }
      return Reference.createRef(ModelKey.create(customerId, objectType, id), objectGuid, propertyName, name);
   }

   public static Reference createRef(final ConfigStore configStore, final int customerId, final String objectGuid,
                                     final int objectType, final String name) {
      Long id;
      try {
         id = configStore.getOrCreateObjectId(customerId, objectGuid).get();
      } catch (Exception e) {
         throw new RuntimeException("Error in creating system id for object guid " + objectGuid, e);
      }
      return Reference.createRef(ModelKey.create(customerId, objectType, id), name);
   }

   /**
    * The type name is turned into its numeric object type by ModelObjectMapper before the int
    * overload builds the key.
    */
   public static Reference createRef(final ConfigStore configStore, final int customerId, final String objectGuid,
                                     final String objectType, final String propertyName, final String name) {
      return createRef(configStore, customerId, objectGuid,
            ModelObjectMapper.mapObjectType(objectType), propertyName, name);
   }

   /**
    * Canonical references are ordinary references whose property name is the _canonical property
    * of BaseCoreEntity.
    */
   @Deprecated
   public static Reference createCanonicalRef(final ConfigStore configStore, final int customerId, final String objectGuid,
                                              final String objectType) {
      return createCanonicalRef(configStore, customerId, objectGuid, objectType, null);
   }

   @Deprecated
   public static Reference createCanonicalRef(final ConfigStore configStore, final int customerId, final String objectGuid,
                                              final String objectType, final String name) {
      // the below call will internally create the objectId (system id) if it doesnt exist.
      return createRef(configStore, customerId, objectGuid, objectType, BaseCoreEntity.PropertyName._canonical.name(), name);
   }

   /**
    * Stamps a caller-created event with a fresh random guid and the current Clock time, so two
    * calls on separate events never share a guid and events carry the shared clock rather than the
    * system time directly.
    */
   public static void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities, String sourceId,
                                            String msg, ObjectType eventType) {
      event.setObjectGuid(UUID.randomUUID().toString());
      event.setRelatedEntities(relatedEntities);
      event.setAnchorEntities(anchorEntities);
      event.setSourceId(sourceId);
      event.setTimestampInMs(Clock.instance().getCurrentTimeMillis());
      event.setEventType(eventType);
   }

   /**
    * The traversal starts at the port group's key string, follows its layer 2 switches and then
    * their networks, and uniq drops repeated vertices.
    */
   public static ILayer2Network findL2NetworkForDvpg(final ModelGraph modelGraph, final ModelKey dvpgKey) {
      ILayer2Network network = null;
      String key = dvpgKey.getKey();
      // Walk from the port group through its L2 switches to their layer 2 networks
      Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(key)
            .rel("deviceL2Switches.layer2Networks")
            .uniq()
            .build();
      // Only the first network reached is returned, and the result stays null when the port group
      // leads to no network.
      if (processor.hasNext()) {
         network = (ILayer2Network) processor.next().getRawElement();
      }
      return network;
   }

   /**
    * The protobuf message is serialized and always added as the one payload, even when it is
    * empty.
    */
   public static SelfDescribingMessageDO createSDM(long time, int customerId, String hashKey, String type, String sourceId, com.google.protobuf.Message event) {
      return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId(sourceId)
            .setType(type).setHashKey(hashKey).setTimestamp(time).addPayloads(event.toByteString()).build();
   }

   /**
    * String.getBytes() without a charset uses the platform default encoding to produce the payload
    * bytes.
    */
   public static SelfDescribingMessageDO createSDM(long time, int customerId, String hashKey, String type, String sourceId, String payload) {
      return createSDM(time, customerId, hashKey, type, sourceId, payload.getBytes());
   }

   /**
    * Shared builder for the byte-array and string forms: the envelope fields are set first and the
    * payload is attached afterwards.
    */
   public static SelfDescribingMessageDO createSDM(long time, int customerId, String hashKey, String type, String sourceId, byte[] payload) {
      final SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder()
            .setCustomerId(customerId)
            .setSourceId(sourceId)
            .setType(type)
            .setHashKey(hashKey)
            .setTimestamp(time);
      // The payload is attached only when NullOrEmpty.isFalse holds for it; otherwise the message
      // goes out with no payload entries.
      if (NullOrEmpty.isFalse(payload)) {
         builder.addPayloads(ByteString.copyFrom(payload));
      }
      return builder.build();
   }

   /**
    * The cast to byte[] picks the byte-array overload over the String and Message ones, which
    * would otherwise make a bare null ambiguous.
    */
   public static SelfDescribingMessageDO createSDM(long time, int customerId, String hashKey, String type, String sourceId) {
      return createSDM(time, customerId, hashKey, type, sourceId, (byte[]) null);
   }

   /**
    * Create the instance_name from the logical router name.
    * Vmware logical routers follow this syntax: '<edge_tenant>-<instance_name>'
    * The instance_name itself may have dashes: '<name1>-<name2>'
    * The edge_tenant is dash-less though: '<edge_tenant>'
    *
    * @param name the logical router name
    * @return the logical router instance name
    */
   public static String extractInstanceNameFromRouterName(final String name) {
      // Only the first dash splits: for "edge1-web-tier" indexOf gives 5, so the result is
      // "web-tier". A name without a dash comes back unchanged.
      if (name.contains("-")) {
         return name.substring(name.indexOf("-") + 1);
      }
      return name;
   }


   /**
    * Returns the VM for the IP only when the IPEntity is associated with
    * exactly one NIC; otherwise records an error code and returns null.
    */
   public static ModelKey getVMByIp(int customerId, ConfigStore configStore, String ipAddr, long ts, @Nonnull final Map<Integer, Set<Reference>> errorCodeToNicReferenceMap) throws Exception {
      List<ModelKey> vmByIp = getVMByIp(customerId, configStore, ipAddr, ts, errorCodeToNicReferenceMap, false);
      if (NullOrEmpty.isFalse(vmByIp)) {
         return vmByIp.get(0);
      }
      return null;
   }

   /**
    * Resolves the IP to its EndpointIPEntity in the default layer 3 domain, then maps each
    * numbered NIC to its VM. When supportMultipleVms is false, more than one NIC is allowed only
    * in the sense that it is recorded as an error code in the caller's map.
    */
   public static List<ModelKey> getVMByIp(int customerId, final ConfigStore configStore, String ipAddr, long ts, @Nonnull final Map<Integer, Set<Reference>> errorCodeToNicReferenceMap, boolean supportMultipleVms)
         throws Exception {
      // The address is treated as a single endpoint host with prefix length 32.
      IpAddress ipAddress = IpAddress.create(ipAddr, 32, IPAddressType.ENDPOINT);
      // Uses get-or-create for the default domain's id, so the first call for a customer may
      // allocate that id; the id is then part of the IP entity guid.
      long l3Oid = configStore.getOrCreateObjectIdWithStatus(customerId, Layer3Domain.DEFAULT_DOMAIN).get().getKey();
      logger.info("l3Oid for IP- {} is {}",ipAddr,l3Oid);

      String ipEntityGuid = GuidUtils.getIPEntityGuid(ipAddress, l3Oid);
      logger.info("ipEntityGuid for IP- {} is {}",ipAddr,ipEntityGuid);

      // Reads the canonical version that is valid at timestamp ts, so the answer depends on the
      // point in time the caller asks about.
      Optional<EndpointIPEntity> ipEntityOpt = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
            ipEntityGuid, EndpointIPEntity.ENTITY_TYPE, EndpointIPEntity.class, ts);

      if (ipEntityOpt.isPresent()) {
         Set<Reference> nicRefs = ipEntityOpt.get().getNumberedNetworkInterfaces();
         // With multiple-VM support on, any number of NICs is mapped, including zero, which gives
         // an empty list rather than null. Without it, exactly one NIC is required.
         if (supportMultipleVms || nicRefs.size() == 1) {
            List<ModelKey> vmMks = nicRefs.stream().map(nicRef -> {
               Vnic vnic = null;
               try {
                  // References that are not VNIC typed are logged and skipped, and so is a NIC
                  // whose fetch throws, so the list can be shorter than the set of NICs.
                  if (nicRef.getModelKey().getObjectType() == ObjectType.VNIC_VALUE) {
                     vnic = ConfigStoreUtils.retrieveCanonicalObject(configStore, nicRef.getModelKey(), Vnic.class, ts).get();
                  } else {
                     logger.warn("NicRef {} is not of type VNIC", nicRef.getModelKey().getKey());
                  }
               } catch (Exception e) {
                  logger.error("Couldn't fetch vnic - {}", nicRef.getModelKey(),e);
               }
               // A null vnic becomes null here and is removed by the nonNull filter, so the list
               // never holds null keys.
               if (vnic != null) {
                  Reference vmRef = vnic.getVirtualMachine();
                  return vmRef.getModelKey();
               }
               return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            return vmMks;
         }
         // Reached only when multiple-VM support is off. More than one NIC stores 7001 with the
         // NIC set, and zero NICs stores 7003; both cases then return null.
         if (nicRefs.size() > 1) {
            logger.error("got multiple vms={} with the same ip={} at time={} and supportMultipleVms is false.", nicRefs, ipAddr, ts);
            errorCodeToNicReferenceMap.put(7001,nicRefs);
         }else {
            logger.error("no vms associated with IPEntity with ip={} at time={}", ipAddr, ts);
            errorCodeToNicReferenceMap.put(7003,nicRefs);
         }
         return null;
      }
      // No IP entity at that time stores 7002 with an empty set, so callers can tell this case
      // apart from the NIC-count failures.
      errorCodeToNicReferenceMap.put(7002,new HashSet<>());
      return null;
   }

   /**
    * Whitespace-only input counts as empty, e.g. "  " trims to "" and gives true.
    */
   public static boolean isIpAddressEmpty(String ipAdd) {
      return ipAdd.trim().isEmpty();
   }

   /**
    * Builds a fresh policy manager, ES client, data model, in-memory metric store and SearchUtils
    * on every call before searching vnics by MAC.
    */
   public static Vnic findVnicByPhysicalAddress(String physicalAddress, long timestamp, int custId, ConfigStore configStore) throws Exception {
      PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
      ESClient esClient = ConfigIndexerFactory.getOrCreateEsClient(configStore);
      DataModel dataModel = DataModelFactory.createFromResources();
      MetricStore metricStore = MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, policyManager);
      SearchUtils searchUtils = new SearchUtils(dataModel, StoreProgramLibrary.schema, configStore, metricStore, esClient, true);

      DocIds docIds = null;
      List<String> physicalAddrs = new ArrayList<>();
      physicalAddrs.add(physicalAddress);
      // The given form is tried first, then each alternate form from ModelUtils. The loop stops at
      // the first form that matches any vnic, so later forms are not queried.
      physicalAddrs.addAll(ModelUtils.getAlternateForms(physicalAddress));
      for (String physicalAddr : physicalAddrs) {
         String queryString = String.format("vnics where mac = '%s'", physicalAddr);
         SearchUtils.QueryResult result = searchUtils.runSearch(custId, queryString).get();
         docIds = result.getDocIds();
         if (!DocIds.isNullOrEmpty(docIds)) {
            break;
         }
      }

      if (DocIds.isNullOrEmpty(docIds)) {
         logger.info("No vnics matched {}", physicalAddress);
         return null;
      }

      logger.debug("Got {} vnics", docIds.size());
      // An ambiguous match gives null, just like no match, so callers only get a vnic when exactly
      // one matched.
      if (docIds.size() > 1) {
         // more than 1 possible source endpoint. Ideally, we shouldn't be seeing this case.
         logger.warn("Multiple vnics matched {}. Skipping.", physicalAddress);
         return null;
      }

      ModelKey vnicModelKey = DocIdUtils.getFirstDocMk(docIds);
      return ConfigStoreUtils.retrieveCanonicalObject(configStore, vnicModelKey, Vnic.class, timestamp).get();
   }

   /**
    * Allocates the system id for the entity's guid if needed and lets CiscoUtils write the
    * resulting key onto the entity; failures are rethrown unchecked.
    */
   public static void setModelKey(ConfigStore configStore, int customerId, BaseDataEntity entity) {
      try {
         long objectId = configStore.getOrCreateObjectId(customerId, entity.getObjectGuid()).get();
         CiscoUtils.setModelKey(entity, customerId, objectId);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Gets NSX for VC entity
    * Returns null if nsxManager reference is not set
    */
   public static Reference getNSXManager(IEntitySource entitySource, IEntity vcEntity) {
      // The RuntimeException thrown for a non-vCenter manager is raised inside the try, so the
      // catch below logs it and the method returns null.
      Reference nsxManagerRef = null;
      try {
         Reference managerRef = vcEntity.getManager();
         if (managerRef == null) {
            logger.error("Manager is not set {}", vcEntity.getModelKey());
            return null;
         }
         // Only a VC_MANAGER typed manager is accepted, because the cast to VCManager below
         // depends on it.
         if (managerRef.getModelKey().getObjectType() != ObjectType.VC_MANAGER.getNumber()) {
            final String msg = String.format("VCENTER is not manager for given entity. Manager %s", managerRef.getModelKey().getKey());
            logger.error(msg);
            throw new RuntimeException(msg);
         }
         // The entity source may return null for the key, in which case the result stays null.
         VCManager vc = (VCManager) entitySource.get(managerRef.getModelKey()).get();
         if (vc != null) {
            nsxManagerRef = vc.getNsxManager();
         }
      } catch (Exception e) {
         logger.error("Exception in getting VC", e);
      }
      return nsxManagerRef;
   }

   /**
    * Parses the decimal string as a long; non-numeric input throws NumberFormatException. Values
    * up to 4096 are narrowed directly, e.g. "100" gives 100, and larger ones are converted by
    * CommonUtils as a little-endian encoded VLAN id.
    */
   public static int extractVlanId(final String vlanId) {
      final Long l = Long.parseLong(vlanId);
      final int swapped;
      if (l > 4096) {
         swapped = CommonUtils.convertVlanIdInLittleEndianToIntValue(l);
      } else {
         swapped = l.intValue();
      }
      logger.info("Original Vlan id {} long {} swapped {}", vlanId, l, swapped);
      return swapped;
   }

   /**
    * Keeps the messages that the Guava predicate accepts and rebuilds each one with the new type.
    * A null hashKey keeps each message's own hash key, and a null or empty input list gives an
    * immutable empty list.
    */
   public static List<SelfDescribingMessageDO> getFilteredSDMs(final List<SelfDescribingMessageDO> sdms,
                                                               final Predicate<SelfDescribingMessageDO> filterClause,
                                                               final String type, @Nullable final String hashKey) {
      if (NullOrEmpty.isTrue(sdms)) {
         return Collections.emptyList();
      }
      return sdms.stream()
            .filter(filterClause::apply)
            .map(sdm -> SelfDescribingMessageDO.newBuilder()
                  .mergeFrom(sdm)
                  .setType(type)
                  .setHashKey(hashKey != null ? hashKey : sdm.getHashKey())
                  .build())
            .collect(Collectors.toList());
   }

   /**
    * Searches custom metrics that refer to modelKey and carry every given tag within the start and
    * end times, and completes with their model keys asynchronously.
    */
   public static ListenableFuture<List<ModelKey>> getCustomMetricModelKeys(final long startDate,
                                                                           final long endDate,
                                                                           final ModelKey modelKey,
                                                                           final DataModel dataModel,
                                                                           final SearchUtils searchUtils,
                                                                           final String[] tags) throws Exception {
      // The filter text is produced by getFilterClause, and Query.toString() gives the query
      // string that is actually sent to the search.
      Query query = new Query(ObjectType.CUSTOM_METRIC, getFilterClause(modelKey, tags), null, dataModel,
            searchUtils.getQueryResultLoader());
      logger.info("Performing search on custom metric with query=\"{}\"", query.toString());
      ListenableFuture<SearchUtils.QueryResult> searchResult = searchUtils
            .runSearch(modelKey.getCustomerId(), query.toString(),
                  null, getContext(startDate, endDate));

      // A null search result is passed on as a null list instead of failing the future.
      return Futures.transform(searchResult, input -> {
         if (input == null) {
            return null;
         }
         return DocIds.toMks(input.getDocIds());
      });
   }

   /**
    * Returns true only when an NSX or NSX-T manager can be found for the key and its data source
    * is disabled. Unknown object types, a missing manager or any exception all allow translation
    * by returning false.
    */
   public static boolean skipFullExecuteTranslation(final ModelKey managerMk, final IReadSession session) {
      BaseManager nsxManager = null;
      SupportedDataSourceEnum dataSource = null;
      try {
         // A vCenter key is first matched to an NSX manager; only when none is linked does it look
         // for NSX-T, and the data source type follows whichever one was found.
         switch (managerMk.getObjectType()) {
            case ObjectType.NSX_MANAGER_VALUE: {
               dataSource = SupportedDataSourceEnum.NSX;
               nsxManager = session.<BaseManager>get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            }
            break;
            case ObjectType.VC_MANAGER_VALUE: {
               VmwareUtils vmwareUtils = new VmwareUtils(session);
               nsxManager = vmwareUtils.getNSXForVC(Sets.newHashSet(managerMk)).get(managerMk);
               if (nsxManager != null) {
                  dataSource = SupportedDataSourceEnum.NSX;
               } else {
                  dataSource = SupportedDataSourceEnum.NSXT;
                  nsxManager = vmwareUtils.getNSXTForVC(Sets.newHashSet(managerMk), managerMk.getCustomerId()).get(managerMk);
               }
            }
            break;
            case ObjectType.NSXT_MANAGER_VALUE: {
               dataSource = SupportedDataSourceEnum.NSXT;
               nsxManager = session.<BaseManager>get(managerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            }
            break;
         }
         // The null check also covers manager types not listed in the switch, which leave both
         // nsxManager and dataSource null.
         if (nsxManager != null) {
            final boolean nsxDPEnabled = isDataSourceEnabled(dataSource, nsxManager, session);
            if (!nsxDPEnabled) {
               logger.warn("NSX data-source is disabled for manager - {}. Hence, skipping full-execute translation.", managerMk);
               return true;
            }
         }
      } catch (final Exception e) {
         logger.error("Error while fetching NSX data-source status", e);
      }
      logger.info("Allowing full-execute translation for manager - {}", managerMk);
      return false;
   }

   /**
    * Looks up the canonical data source entity whose guid is the data source name joined to the
    * manager id, as of the session's start time.
    */
   public static boolean isDataSourceEnabled(final SupportedDataSourceEnum dataSource, final BaseManager manager, final IReadSession session) throws Exception {
      // The dataSource enum's string form is joined to the manager id with an underscore; the
      // entity type used in the lookup is taken from the right side of the pair ModelUtils returns
      // for this id.
      final String dpId = dataSource + "_" + manager.getManagerId();
      final String dataSourceEntityType = ModelUtils.getObjectTypeEntityTypePair(dpId).getRight();
      final Optional<BaseDataSource> dataSourceOptional = ConfigStoreUtils.retrieveCanonicalObjectByGuid(
            manager.getModelKey().getCustomerId(), session.getConfigStore(), dpId, dataSourceEntityType,
            BaseDataSource.class, session.getSessionInitTime());
      // A data source that cannot be found is treated as enabled, so only an explicit disabled
      // flag blocks translation.
      if (!dataSourceOptional.isPresent()) {
         logger.error("DataSource not found for DP ID - {}. Assuming data-source enabled.", dpId);
         return true;
      }
      return dataSourceOptional.get().getEnabled();
   }

   /**
    * The model key string serves as both the event's key and the envelope hash key, and the event
    * timestamp and envelope timestamp are the same value.
    */
   public static SelfDescribingMessageDO createDenormSdm(ModelKey modelKey, long timestamp) {
      DenormalizationEvent denormEvent = DenormalizationEvent.newBuilder()
            .setModelKey(modelKey.getKey()).setEvtTimestamp(timestamp).build();
      return createSDM(timestamp, modelKey.getCustomerId(), modelKey.getKey(),
            "com.pelvanix.model.denorm", "sourceId", denormEvent);
   }

   /**
    * For key "k" and tags {"a","b"} this gives "referredEntity.modelKey='k' and Tag='a' and
    * Tag='b'". A null tag array leaves only the key condition.
    */
   private static String getFilterClause(final ModelKey modelKey, String[] tags) {
      StringBuilder sb = new StringBuilder();
      sb.append("referredEntity.modelKey='").append(modelKey.getKey()).append("'");
      if (tags != null) {
         for (String tag : tags) {
            sb.append(" and Tag='").append(tag).append("'");
         }
      }
      return sb.toString();
   }

   private static QueryContext getContext(long startDate, long endDate) {
      // The filter-only context is anchored at endDate in UTC, and an explicit time range from
      // startDate to endDate is then set on it.
      QueryContext context = QueryContext.createFilterOnlyContext(endDate, DateTimeZone.UTC);
      context.setTimeRange(new TimeRange(new DateTime(startDate), new DateTime(endDate)));
      context.setQuerySource(QueryContext.QuerySource.APPLET);
      return context;
   }

   /**
    * A host with no recorded connection state is handled as CONNECTED, which closes both host
    * events.
    */
   public static List<SelfDescribingMessageDO> getHostConnectionStateOpenCloseEventSdms(final HostData host) {
      HostConnectionState connectionState = host.getConnectionState();
      connectionState = connectionState == null ? HostConnectionState.CONNECTED : connectionState;
      return getHostConnectionStateOpenCloseEventSdms(host, connectionState);
   }

   /**
    * Each state yields two event messages. CONNECTED and OTHER close both events, DISCONNECTED
    * opens the disconnected event and closes the not-accessible one, and NOTRESPONDING does the
    * reverse. Any other state adds nothing and returns an empty list.
    */
   public static List<SelfDescribingMessageDO> getHostConnectionStateOpenCloseEventSdms(final HostData host,
                                                                                        final HostConnectionState connectionState) {
      List<SelfDescribingMessageDO> ret = Lists.newArrayList();
      switch (connectionState) {
         case CONNECTED:
         case OTHER:
            ret.addAll(getStatusEventSDM(host, ObjectType.ManagementHostConnectionStateDisconnectedEvent,
                  CustomEventInfo.OperationType.CLOSE));
            ret.addAll(getStatusEventSDM(host, ObjectType.CriticalHostNotAccessibleEvent,
                  CustomEventInfo.OperationType.CLOSE));
            break;
         case DISCONNECTED:
            ret.addAll(getStatusEventSDM(host, ObjectType.ManagementHostConnectionStateDisconnectedEvent,
                  CustomEventInfo.OperationType.OPEN));
            ret.addAll(getStatusEventSDM(host, ObjectType.CriticalHostNotAccessibleEvent,
                  CustomEventInfo.OperationType.CLOSE));
            break;
         case NOTRESPONDING:
            ret.addAll(getStatusEventSDM(host, ObjectType.ManagementHostConnectionStateDisconnectedEvent,
                  CustomEventInfo.OperationType.CLOSE));
            ret.addAll(getStatusEventSDM(host, ObjectType.CriticalHostNotAccessibleEvent,
                  CustomEventInfo.OperationType.OPEN));
            break;
      }
      logger.info("Event sdm size - {} for host - {} with modelkey - {}", ret.size(), host.getObjectGuid(), host.getModelKey().getKey());
      return ret;
   }

   /**
    * Builds one custom event message anchored on the host and stamped with the current Clock time;
    * its related entities are the host, its manager and each management device, in that order.
    */
   private static List<SelfDescribingMessageDO> getStatusEventSDM(final HostData host,
                                                                  final ObjectType eventType,
                                                                  final CustomEventInfo.OperationType operationType) {
      logger.info("Raising {} event of type- {} for host - {}", operationType, eventType, host.getModelKey());
      // The host must have a manager reference; its key appears both in the related list and as
      // the event's manager.
      final List<ModelKey> relatedEntities = Lists.newArrayList(host.getModelKey(), host.getManager().getModelKey());
      relatedEntities.addAll(host.getManagementDevices().stream().map(entity -> entity.getModelKey())
            .collect(Collectors.toList()));
      return Lists.newArrayList(NSXTSdmUtils.createCustomEventSDM(eventType, host.getModelKey(), relatedEntities,
            host.getManager().getModelKey(), operationType, Clock.instance().getCurrentTimeMillis()));
   }

   /**
    * For a set of connectedDevice references, this is an util function to fetch all their managerRefs
    * @param source connectedDevices refs will be fetched using this
    * @param connectedDevices set of connectedDevice refs
    * @param logger used to report devices whose manager couldn't be fetched
    * @return a Set of all their managerRefs.
    */
   public static Set<Reference> getEntityManagerRefs(final EntitySource source, final Set<Reference> connectedDevices, final Logger logger) {
      // Collecting into a set means devices that share a manager give that manager reference once.
      final Set<Reference> managerRefs = new HashSet<>();
      // Devices that cannot be fetched, or that have no manager, are logged through the caller's
      // logger and skipped, so one failure does not stop the rest.
      connectedDevices.forEach(connectedDeviceRef -> {
         try {
            IEntity connectedDevice = source.get(connectedDeviceRef.getModelKey()).get();
            if (connectedDevice != null && connectedDevice.getManager() != null) {
               managerRefs.add(connectedDevice.getManager());
            } else {
               logger.error("Couldn't fetch manager of Connected Device - {}", connectedDeviceRef.getModelKey());
            }
         } catch (Exception e) {
            logger.error("Error fetching Connected Device - {}", connectedDeviceRef.getModelKey());
         }
      });
      return managerRefs;
   }

   /**
    * Increment Workflow related metrics
    */
   public static void logWFCountMetric(final String metricName, final Map<String, String> tags, final int incValue) {
      // The tag map is flattened into alternating key and value slots, e.g. {"wf":"x"} becomes
      // ["wf","x"], in the map's own iteration order; an empty map gives an empty tag array.
      String[] tagArray = new String[tags.size() * 2];
      int i = 0;
      for (Map.Entry<String, String> t : tags.entrySet()) {
         tagArray[i] = t.getKey();
         tagArray[i + 1] = t.getValue();
         i += 2;
      }
      PelvanixMetrics.counter(metricName, PelvanixMetrics.DD_REPORTER, tagArray).inc(incValue);
   }
}

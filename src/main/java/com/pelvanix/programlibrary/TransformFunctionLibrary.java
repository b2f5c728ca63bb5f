/*
 * Converts canonical model objects (entities and events) into UI objects, using a registry that
 * maps each numeric object type to the UI class that represents it. initialize() must run first:
 * it creates the two shared executors, prepares ConverterRegistry and fills the type-to-class map,
 * which includes every event subtype the data model reports. A lookup by key goes through
 * getUiObject or convertModelKeyToUiConfigObject. These fetch the canonical object asynchronously
 * from an entity source and then run convertCanonicalObjectToUiObjectInternal on the transform
 * executor. That function maps fields with ConverterRegistry, then populates the UI object,
 * passing conversionDelegate so nested objects are converted the same way. convertToListView wraps
 * a finished UI object together with its events from a time window.
 */
package com.pelvanix.programlibrary;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.PreconditionsWithLogger;
import com.pelvanix.datacontracts.BaseManagerUI;
import com.pelvanix.datacontracts.BaseRouterUI;
import com.pelvanix.datacontracts.BaseSwitchUI;
import com.pelvanix.datacontracts.ClusterUI;
import com.pelvanix.datacontracts.DatastoreUI;
import com.pelvanix.datacontracts.DeviceDistributedRouterUI;
import com.pelvanix.datacontracts.DistributedRouterUI;
import com.pelvanix.datacontracts.DistributedVirtualPortgroupDataUI;
import com.pelvanix.datacontracts.DistributedVirtualSwitchDataUI;
import com.pelvanix.datacontracts.EventBaseUI;
import com.pelvanix.datacontracts.EventDataUI;
import com.pelvanix.datacontracts.EventTypeUi;
import com.pelvanix.datacontracts.FirewallRuleDataUI;
import com.pelvanix.datacontracts.FolderUI;
import com.pelvanix.datacontracts.GenericEntityUI;
import com.pelvanix.datacontracts.HostDataUI;
import com.pelvanix.datacontracts.IPSetUI;
import com.pelvanix.datacontracts.Layer3NetworkUI;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.MetricPointUI;
import com.pelvanix.datacontracts.ModelKeyUI;
import com.pelvanix.datacontracts.NSXManagerUI;
import com.pelvanix.datacontracts.ResourcePoolUI;
import com.pelvanix.datacontracts.RouterInterfaceUI;
import com.pelvanix.datacontracts.SecurityGroupUI;
import com.pelvanix.datacontracts.ServiceGroupUI;
import com.pelvanix.datacontracts.ServiceUI;
import com.pelvanix.datacontracts.SwitchPortUI;
import com.pelvanix.datacontracts.UnknownEntityUI;
import com.pelvanix.datacontracts.VCManagerUI;
import com.pelvanix.datacontracts.VirtualMachineDataUI;
import com.pelvanix.datacontracts.VirtualSwitchDomainUI;
import com.pelvanix.datacontracts.VmknicUI;
import com.pelvanix.datacontracts.VmwareDeviceL2SwitchUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.datacontracts.VnicUI;
import com.pelvanix.datacontracts.ip.subnet.UserDefinedSubnetUI;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IVObject;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.system.IConfigServices;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.AdminState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.programlibrary.converters.ConverterRegistry;
import com.pelvanix.programlibrary.views.denorm.EntityViewCreator;
import com.pelvanix.programs.common.ConfigServices;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.events.EventStateManagerImpl;
import com.pelvanix.query.runner.DocumentId;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.EventStateManager;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to register and initialize the canonical object to ui class object mapping Also it implements the
 * different conversion functions which can be used to convert canonical object to ui objects
 * 
 */
public class TransformFunctionLibrary
{

   private static final Logger logger = LoggerFactory.getLogger(TransformFunctionLibrary.class);
   /**
    * Durations are in milliseconds. ONE_DAY is 24 * 60 * 60 * 1000 = 86,400,000, which sets the
    * default event window in convertToListView.
    */
   public static final long ONE_HOUR = 60L * 60 * 1000;
   public static final long SIX_HOURS = 6 * 60L * 60 * 1000;
   public static final long ONE_DAY = 24 * 60L * 60 * 1000;

   /**
    * Keys are ObjectType protobuf numbers and values are target UI classes, and several types
    * share one class (for example, every switch-like device maps to BaseSwitchUI). The map is
    * empty until initialize() runs. Until then every lookup misses, and
    * convertModelKeyToUiConfigObject returns null.
    */
   private final static Map<Integer, Class> objectTypeUiClassMap = new HashMap<>();

   /**
    * Keyed by object type number; each function takes a model key plus a time filter and yields
    * named lists of metric points.
    */
   static Map<Integer, Function<Pair<ModelKey, TimeSeriesFilter>, List<AbstractMap.SimpleEntry<String, List<MetricPointUI>>>>> objectTypeMetricFunctionMap =
      new HashMap<>();

   /**
    * Both executors are null until initialize() assigns them. The transform executor runs the
    * conversion step of each fetch future. The inventory executor is handed to every
    * InventoryLookupService built by getConfigServices.
    */
   private static ListeningExecutorService transformServicesExecutor;
   private static ListeningExecutorService inventoryExecutor;

   /**
    * Returns the shared static map itself, so any change a caller makes is seen by every
    * conversion.
    */
   public static Map<Integer, Class> getObjectTypeUiClassMap()
   {
      return objectTypeUiClassMap;
   }

   /**
    * Synchronized so that two concurrent initializations do not interleave their writes to the
    * shared map. The resource manager's data model must already be available, because
    * registerEventTypes reads it. Repeated calls put the same classes under the same keys again.
    */
   public static synchronized void initialize()
   {
      logger.info("TransformFunctionLibrary initialize called");
      transformServicesExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("config-svc-exec");
      inventoryExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("inv-svc-exec");

      // Measures only ConverterRegistry setup; the elapsed milliseconds are logged under that
      // name.
      long sTime = System.currentTimeMillis();
      // Must come before any conversion, since every conversion path ends in
      // ConverterRegistry.map.
      ConverterRegistry.initialize();
      logger.info("Init Time {} - {}ms", "ConverterRegistry", System.currentTimeMillis() - sTime);

      objectTypeUiClassMap.put(ObjectType.DVS.getNumber(), DistributedVirtualSwitchDataUI.class);
      objectTypeUiClassMap.put(ObjectType.DVPG.getNumber(), DistributedVirtualPortgroupDataUI.class);
      objectTypeUiClassMap.put(ObjectType.HOST.getNumber(), HostDataUI.class);
      objectTypeUiClassMap.put(ObjectType.VNIC.getNumber(), VnicUI.class);
      objectTypeUiClassMap.put(ObjectType.VMKNIC.getNumber(), VmknicUI.class);
      objectTypeUiClassMap.put(ObjectType.ROUTER_INTERFACE.getNumber(), RouterInterfaceUI.class);
      objectTypeUiClassMap.put(ObjectType.SWITCH_PORT.getNumber(), SwitchPortUI.class);
      // Bundled and plain switch ports share one UI class, so both are converted identically.
      objectTypeUiClassMap.put(ObjectType.BUNDLED_SWITCH_PORT.getNumber(), SwitchPortUI.class);
      objectTypeUiClassMap.put(ObjectType.LOGICAL_ROUTER.getNumber(), BaseRouterUI.class);
      objectTypeUiClassMap.put(ObjectType.VM.getNumber(), VirtualMachineDataUI.class);
      objectTypeUiClassMap.put(ObjectType.DISTRIBUTED_ROUTER.getNumber(), DistributedRouterUI.class);
      objectTypeUiClassMap.put(ObjectType.DISTRIBUTED_ROUTER_INTERFACE.getNumber(), RouterInterfaceUI.class);
      objectTypeUiClassMap.put(ObjectType.DEVICE_DISTRIBUTED_ROUTER.getNumber(), DeviceDistributedRouterUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_L3SWITCH_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.ACI_SWITCH.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_N5K_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_N2K_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.PAN_PHYSICAL_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.PAN_NSX_VMSERIES_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_FEX.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.L3_NETWORK.getNumber(), Layer3NetworkUI.class);
      objectTypeUiClassMap.put(ObjectType.CLUSTER.getNumber(), ClusterUI.class);
      objectTypeUiClassMap.put(ObjectType.RESOURCE_POOL.getNumber(), ResourcePoolUI.class);
      objectTypeUiClassMap.put(ObjectType.DATASTORE.getNumber(), DatastoreUI.class);
      objectTypeUiClassMap.put(ObjectType.GROUP.getNumber(), FolderUI.class);
      objectTypeUiClassMap.put(ObjectType.SECURITY_GROUP.getNumber(), SecurityGroupUI.class);
      objectTypeUiClassMap.put(ObjectType.IPSET.getNumber(), IPSetUI.class);
      objectTypeUiClassMap.put(ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH.getNumber(), VmwareDeviceL2SwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.NSX_FIREWALL_RULE.getNumber(), FirewallRuleDataUI.class);
      objectTypeUiClassMap.put(ObjectType.NSX_REDIRECT_RULE.getNumber(), FirewallRuleDataUI.class);
      objectTypeUiClassMap.put(ObjectType.GENERIC_ENTITY.getNumber(), GenericEntityUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_SERVER_DEVICE.getNumber(), BaseSwitchUI.class);
      objectTypeUiClassMap.put(ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN.getNumber(), VirtualSwitchDomainUI.class);
      objectTypeUiClassMap.put(ObjectType.SERVICE_GROUP.getNumber(), ServiceGroupUI.class);
      objectTypeUiClassMap.put(ObjectType.SERVICE.getNumber(), ServiceUI.class);
      objectTypeUiClassMap.put(ObjectType.UNKNOWN_ENTITY.getNumber(), UnknownEntityUI.class);
      
      // Manager types: only VC and NSX managers have dedicated classes; the other two fall back to
      // BaseManagerUI.
      objectTypeUiClassMap.put(ObjectType.VC_MANAGER.getNumber(), VCManagerUI.class);
      objectTypeUiClassMap.put(ObjectType.NSX_MANAGER.getNumber(), NSXManagerUI.class);
      objectTypeUiClassMap.put(ObjectType.UCS_MANAGER.getNumber(), BaseManagerUI.class);
      objectTypeUiClassMap.put(ObjectType.L3SWITCH_MANAGER.getNumber(), BaseManagerUI.class);
      
      objectTypeUiClassMap.put(ObjectType.USER_SUBNET.getNumber(), UserDefinedSubnetUI.class);
      
      // Runs after the entity entries, so any type that expandTypes returns and that also appears
      // above ends up mapped to EventDataUI.
      registerEventTypes();
      logger.info("TransformFunctionLibrary all transform mappings initialized");
   }

   /**
    * Maps the four base event kinds, plus every type the data model expands from EVENT, to
    * EventDataUI. The event branch of convertModelKeyToUiConfigObject looks types up in this same
    * map and returns null for any type missing here.
    */
   private static void registerEventTypes()
   {
      objectTypeUiClassMap.put(ObjectType.EVENT.getNumber(), EventDataUI.class);
      objectTypeUiClassMap.put(ObjectType.CHANGE.getNumber(), EventDataUI.class);
      objectTypeUiClassMap.put(ObjectType.ALERT.getNumber(), EventDataUI.class);
      objectTypeUiClassMap.put(ObjectType.PROBLEM.getNumber(), EventDataUI.class);

      List<ObjectType> objectTypes =
         FunctionLibraryQueryParams.getResourceManager().getDataModel().expandTypes(ObjectType.EVENT);

      for (ObjectType objectType : objectTypes) {
         objectTypeUiClassMap.put(objectType.getNumber(), EventDataUI.class);
      }
   }

   /**
    * Builds a new ConfigServices for every call, wrapping an InventoryLookupService bound to the
    * given source, the store schema and the shared inventory executor. A null source fails
    * immediately with NullPointerException.
    */
   private static IConfigServices getConfigServices(IModelEntitySource source)
   {
      Preconditions.checkNotNull(source);

      InventoryLookupService inventoryLookupService = new InventoryLookupService(source, StoreProgramLibrary.schema,
         inventoryExecutor);
      ConfigServices configServices = new ConfigServices();
      configServices.setInventoryLookupService(inventoryLookupService);
      return configServices;
   }

   /**
    * Creates an EntitySource pinned to timeInstant over the resource manager's config store.
    * Object types the data model marks as denormalized are served by the view creator; all others
    * go through convertModelKeyToUiConfigObject, so the non-denorm path can return null when no UI
    * class is registered.
    */
   public static ListenableFuture<? extends PelvanixBaseUiObject> getUiObject(final ModelKey modelKey,
      final long timeInstant, final EntityViewCreator viewCreator, final DataModel dataModel) throws Exception
   {
      IModelEntitySource entitySource =
         new EntitySource(timeInstant, FunctionLibraryQueryParams.getResourceManager().getConfigStore());
      if (dataModel.isDenormObject(ObjectType.valueOf(modelKey.getObjectType()))) {
         return viewCreator.getDenormView(modelKey, entitySource, entitySource, true);
      }
      return convertModelKeyToUiConfigObject(modelKey, timeInstant, entitySource);
   }

   /**
    * The document's start timestamp becomes the time instant for the fetch.
    */
   static public ListenableFuture<PelvanixBaseUiObject> convertDocumentIdToUiConfigObject(final DocumentId input,
      final IModelEntitySource source)
   {
      return convertModelKeyToUiConfigObject(input.getModelKey(), input.getStartTs(), source);
   }

   /**
    * Chooses among three paths. Placeholder types return an immediate ModelKeyUI. Event types are
    * fetched as of timeInstant. Everything else is fetched by key alone, so its time comes from
    * the source. The result is null, not a future, when the type has no registered class, so
    * callers must check for null. Synchronous failures are logged and rethrown wrapped in
    * RuntimeException, while fetch or conversion failures surface through the returned future.
    */
   public static ListenableFuture<PelvanixBaseUiObject> convertModelKeyToUiConfigObject(final ModelKey modelKey,
      final long timeInstant, final IModelEntitySource source)
   {
      Preconditions.checkNotNull(modelKey);
      Preconditions.checkNotNull(source);

      // Built once per call and shared by the top-level conversion and, through
      // conversionDelegate, by every nested conversion of this object.
      final IConfigServices configServices = getConfigServices(source);
      final DataModel dataModel = FunctionLibraryQueryParams.getResourceManager().getDataModel();
      try {
         // These three types are answered without fetching anything or consulting the map: the
         // result only carries the key and an empty string.
         if (modelKey.getObjectType() == ObjectType.GROUPING_OBJECT.getNumber()
             ||
             modelKey.getObjectType() == ObjectType.UNKNOWN_IP_ADDRESS.getNumber()
             ||
             modelKey.getObjectType() == ObjectType.SECURITY_ALL.getNumber()) {
            return Futures.immediateFuture(new ModelKeyUI(modelKey, ""));
         }
         else if (dataModel.isEventType(ObjectType.valueOf(modelKey.getObjectType()))) {
            final Class transformClass = objectTypeUiClassMap.get(modelKey.getObjectType());
            if (transformClass == null) {
               logger.debug("no ui transform found for documentId:{}", modelKey.getObjectType());
               return null;
            }
            // The event is fetched with its key paired to timeInstant. Futures.transform then
            // applies the converter on the transform executor once the fetch completes, and a null
            // fetch result converts to null.
            return Futures.transform(source.getEvent(new ModelKey.WithTime(modelKey, timeInstant)),
               convertCanonicalObjectToUiObject(transformClass, modelKey.getCustomerId(), source, configServices),
               transformServicesExecutor);
         }
         else {
            final Class transformClass = objectTypeUiClassMap.get(modelKey.getObjectType());
            if (transformClass == null) {
               logger.debug("no ui transform found for documentId:{}", modelKey.getObjectType());
               return null;
            }
            // Unlike the event branch, timeInstant is not passed here; the entity's time is
            // whatever the source was built with.
            return Futures.transform(source.get(modelKey),
               convertCanonicalObjectToUiObject(transformClass, modelKey.getCustomerId(), source, configServices),
               transformServicesExecutor);
         }
      }
      catch (Exception e) {
         logger.error("converting document id to config object threw exception", e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Uses the caller's source and services unchanged. conversionDelegate calls this overload, so
    * nested objects are converted against the same source, services and customer as their parent.
    * A null input yields null before the inner function is built.
    */
   public static <T ,X> Function<X, T> convertCanonicalObjectToUiObject(final Class<T> clazz, final int customerId,
      final IEntitySource source, final IConfigServices configServices)
   {
      return new Function<X, T>() {
         @Override
         public @Nullable T apply(@Nullable X input)
         {
            if(input == null) return null;
           return convertCanonicalObjectToUiObjectInternal(clazz, customerId, source, configServices)
            .apply(input);
         }
      };
   }


   /**
    * Builds fresh ConfigServices from the source for every input applied, so lookups are not
    * shared between inputs.
    */
   public static <T ,X> Function<X, T> convertCanonicalObjectToUiObject(final Class<T> clazz, final int customerId, 
      final IModelEntitySource source)
   {
      return new Function<X, T>() {
         @Override
         public @Nullable T apply(@Nullable X input)
         {
            if(input == null) return null;
            IConfigServices configServices = getConfigServices(source);
            return convertCanonicalObjectToUiObjectInternal(clazz, customerId, source, configServices)
            .apply(input);
         }
      };
   }
   
   /**
    * For callers that hold only a timestamp: each applied input gets a new EntitySource at that
    * time over the resource manager's config store, plus fresh services.
    */
   public static <T ,X> Function<X, T> convertCanonicalObjectToUiObject(final Class<T> clazz, 
         final int customerId, final long time)
   {
      return new Function<X, T>() {
         @Override
         public @Nullable T apply(@Nullable X input)
         {
            if(input == null) return null;
            ConfigStore configStore = FunctionLibraryQueryParams.getResourceManager().getConfigStore();
            IModelEntitySource source = new EntitySource(time, configStore);
            IConfigServices configServices = getConfigServices(source);
            return convertCanonicalObjectToUiObjectInternal(clazz, customerId, source, configServices)
            .apply(input);
         }
      };
   }
   
   /**
    * An absent Optional is logged and yields null. A present value is unwrapped and converted by
    * the timestamp-based overload, which rebuilds source and services for each value.
    */
   public static <T ,X> Function<Optional<X>, T> convertOptionalCanonicalObjectToUiObject(final Class<T> clazz, 
         final int customerId, final long time)
   {
      return new Function<Optional<X>, T>() {
         @Override
         public @Nullable T apply(@Nullable Optional<X> optionalInput)
         {
            if(!optionalInput.isPresent()) {
               logger.warn("null canonical object received for conversion to ui object");
               return null;
            }
            X input = optionalInput.get();
            return convertCanonicalObjectToUiObject(clazz, customerId, time).apply(input);
         }
      };
   }
   
   /**
    * Performs field mapping only. Model key, name and populateObject are never applied, so the
    * result holds just what ConverterRegistry copies.
    */
   public static <T ,X> Function<X, T> convertCanonicalObjectToUiObject(final Class<T> clazz, final int customerId)
   {
      return new Function<X, T>() {
         @Override
         public @Nullable T apply(@Nullable X input)
         {
            if(input == null) {
              logger.warn("null canonical object received for conversion to ui object");
              return null;
            }
            return ConverterRegistry.map(input, clazz);
         }
      };
   }

   /**
    * Works in two stages: field mapping first, then population of PelvanixBaseUiObject results. Any
    * other result type is returned as mapped.
    */
   public static <T, X> Function<X, T> convertCanonicalObjectToUiObjectInternal(final Class<T> clazz,
      final int customerId, final IEntitySource source, final IConfigServices configServices)
   {
      return new Function<X, T>() {
         @Override
         public @Nullable T apply(@Nullable X input)
         {
            // Null input or a null target class is logged and yields null rather than failing.
            if (input == null) {
               logger.warn("null canonical object received for conversion to ui object");
               return null;
            }
            if (clazz == null) {
               logger.warn("null clazz received for conversion to ui object");
               return null;
            }
            T obj = null;
            // Mapping failures are logged with the input and target class names. RuntimeExceptions
            // are rethrown as they are, and checked exceptions are wrapped, because apply cannot
            // declare them.
            try {
               obj = ConverterRegistry.map(input, clazz);
            }
            catch (Exception e) {
               logger.error("Error in mapping {} {}", input.getClass(), clazz.getName(), e);
               Throwables.propagateIfInstanceOf(e, RuntimeException.class);
               throw new RuntimeException(e);
            }

            try {
               if (obj instanceof PelvanixBaseUiObject) {
                  // time and key exist only for the debug timing logs; with debug off, time stays
                  // 0 and the END log below is skipped.
                  long time = 0;
                  String key = null;

                  // The event check comes first. A BaseEvent whose model key is null is not
                  // handled here, and falls through to the IEntity check instead.
                  if (input instanceof BaseEvent && ((BaseEvent) input).getModelKey() != null) {
                     BaseEvent evt = (BaseEvent) input;
                     // For events, the logged key is the numeric object id rather than the full
                     // key string.
                     key = Long.toString(evt.getModelKey().getObjectId());
                     if (logger.isDebugEnabled()) {
                        time =
                           CommonUtils.perfLog(logger, String.format("START: Event.convertCanonicalObjectToUiObjectInternal %s",
                              key), 0);
                     }
                     // Only EventDataUI results are populated in the event branch; any other class
                     // mapped from an event gets timing logs only.
                     if (obj instanceof EventDataUI) {
                        EventDataUI eventDataUI = (EventDataUI) obj;
                        EventBaseUI eventBaseUI = eventDataUI.getValue();
                        // Population targets the inner EventBaseUI value, not the EventDataUI
                        // wrapper; the wrapper only receives the archived and admin-state fields
                        // below.
                        eventBaseUI.populateObject(source, configServices, conversionDelegate(source, configServices,
                           customerId),
                           evt);
                        // State lookup is best effort: any failure is logged and swallowed, and
                        // the event is still returned, just without archived or admin-state
                        // values.
                        try {
                           EventStateManager eventStateManager =
                              new EventStateManagerImpl(FunctionLibraryQueryParams.getResourceManager().getConfigStore(),
                                 StoreProgramLibrary.schema);

                           List<EventStateManager.State> states =
                              eventStateManager.getState(Lists.<EventContext>newArrayList(eventStateManager.getEventContext(customerId, evt)));
                           // State is applied only when exactly one entry comes back; zero or
                           // several leave the wrapper's defaults in place. A disabled state
                           // becomes the DISABLED string and anything else becomes ENABLED.
                           if (states.size() == 1) {
                              eventDataUI.setArchived(states.get(0).archived);
                              eventDataUI.setAdminState(states.get(0).disabled ? AdminState.DISABLED.toString()
                                 : AdminState.ENABLED.toString());
                           }
                           logger.debug("states:{}, event:{}", states, eventDataUI);
                        }
                        catch (Exception e) {
                           logger.error("Exception in getting event state", e);
                        }
                     }
                  }
                  else if (input instanceof IEntity) {
                     // Entities get their key string and name set before populateObject runs.
                     // populateObject receives the delegate bound to this source, services and
                     // customer, so nested children recurse through the same pipeline.
                     key = ((IEntity) input).getModelKey().getKey();
                     if (logger.isDebugEnabled()) {
                        time =
                           CommonUtils.perfLog(logger,
                              String.format("START: convertCanonicalObjectToUiObjectInternal %s", key), 0);
                     }
                     logger.debug("ivobject received for conversion to ui object");
                     ((PelvanixBaseUiObject) obj).setModelKey(((IEntity) input).getModelKey().getKey());
                     ((PelvanixBaseUiObject) obj).setName(((IEntity) input).getName());
                     ((PelvanixBaseUiObject) obj).populateObject(source, configServices, conversionDelegate(source, configServices,
                        customerId), input);
                  }

                  if (logger.isDebugEnabled()) {
                     CommonUtils.perfLog(logger, String.format("END: convertCanonicalObjectToUiObjectInternal %s", key),
                        time);
                  }
               }
            }
            catch (Exception ex) {
               logger.error("Error populating ui object", ex);
               throw ex;
            }
            return obj;
         }
      };
   }

   /**
    * The class argument is used only for typing and no runtime check is made. An object of the
    * wrong type passes through here and fails with ClassCastException where the caller first uses
    * it as T.
    */
   public static <T extends IVObject> Function<IVObject, T> cast(final Class<T> clazz)
   {
      return new Function<IVObject, T>() {
         @Override
         public @Nullable T apply(@Nullable IVObject input)
         {
            if (input == null) {
               return null;
            }
            return (T) input;
         }
      };
   }

   /**
    * Defaults to including events from the day ending at timeStamp.
    */
   public static <T extends PelvanixBaseUiObject> Function<T, ListView<T>> convertToListView(
      final IModelEntitySource entitySource, final long timeStamp)
   {
      return convertToListView(entitySource, timeStamp, true);   
   }

   public static <T extends PelvanixBaseUiObject> Function<T, ListView<T>> convertToListView(
      final IModelEntitySource entitySource, final long timeStamp, final boolean includeEvents)
   {
      // The window is [timeStamp - ONE_DAY, timeStamp]; for example, timeStamp 100,000,000 gives a
      // start of 13,600,000.
      final TimeSeriesFilter eventsTimeFilter = new TimeSeriesFilter(timeStamp - ONE_DAY, timeStamp);
      return convertToListView(entitySource, includeEvents, eventsTimeFilter);
   }

   public static <T extends PelvanixBaseUiObject> Function<T, ListView<T>> convertToListView(
      final IModelEntitySource entitySource, final boolean includeEvents,
      final TimeSeriesFilter eventsTimeFilter)
   {
      // Wraps the UI object as the list view's config and attaches its events grouped by event
      // type. A null input yields null.
      return new Function<T, ListView<T>>() {
         @Override
         public @Nullable ListView<T> apply(@Nullable T input)
         {
            if (input == null) {
               return null;
            }
            // The UI object carries only its key string, so a ModelKey is rebuilt from it; the
            // object type and customer id are then read from this ModelKey.
            ModelKey modelKey = new ModelKey();
            modelKey.setKey(input.getModelKey());
            long timeEntity = 0;
            if (logger.isDebugEnabled()) {
               timeEntity =
                  CommonUtils.perfLog(logger, "convertToListView:START (" + modelKey.getKey() + ")", 0);
            }
            ListView<T> listView = new ListView<>();
            listView.setConfig(input);

            try {
               // Starts as an empty list, so the view's events are empty rather than null when
               // events are excluded or when the object is itself an event.
               List<Map.Entry<EventTypeUi, List<EventDataUI>>> eventTypeListMap = new LinkedList<>();
               if (includeEvents) {
                  // A null filter fails only when events are requested; with includeEvents false
                  // it is never read.
                  PreconditionsWithLogger.checkNotNull(logger, eventsTimeFilter,
                     "eventsTimeFilter should not be null");
                  long time =
                     CommonUtils.perfLog(logger, 0, "convertToListView:EVENT:START (%s)", modelKey.getKey());
                  DataModel dataModel = FunctionLibraryQueryParams.getResourceManager().getDataModel();

                  // Event objects get no nested event list; only non-event objects are queried for
                  // the events that reference them.
                  if (!dataModel.isEventType(ObjectType.valueOf(modelKey.getObjectType()))) {
                     // Queries EVENT-type records for this single key inside the window, with the
                     // limit set to Integer.MAX_VALUE, and blocks on the future with get().
                     List<EventDataUI> events =
                        EventUtils.toUIObjectsFuture(modelKey.getCustomerId(), Arrays.asList(ObjectType.EVENT),
                           Arrays.asList(modelKey), eventsTimeFilter.startTime,
                           eventsTimeFilter.endTime, true, Integer.MAX_VALUE, true, entitySource).get();

                     eventTypeListMap = EventUtils.getListByType(events);
                  }

                  CommonUtils.perfLog(logger, time, "convertToListView:EVENT:END (%s)",
                     modelKey.getKey());
               }

               listView.setEvents(eventTypeListMap);
            }
            catch (Exception e) {
               logger.error("listview conversion threw exception", e);
               Throwables.propagateIfInstanceOf(e, RuntimeException.class);
               throw new RuntimeException(e);
            }

            if (logger.isDebugEnabled()) {
               CommonUtils.perfLog(logger, "convertToListView:END (" + modelKey.getKey() + ")",
                  timeEntity);
            }
            return listView;
         }
      };
   }

   /**
    * Delegate for a recursive call to convertCanonicalObjectToUiObject
    *
    * @param source
    *           the entity source to convert against
    * @param configServices
    *           the config services used during conversion
    * @param customerId
    *           the customerId we're running in
    * @return a java Function object that is fully bound and converts the object of a ConversionInput to its ui class
    */
   public static<T,X> Function<PelvanixBaseUiObject.ConversionInput<T, X>, X> conversionDelegate(final IEntitySource source,
      final IConfigServices configServices,
      final int customerId)
   {
      // Closes the recursion: populateObject hands each nested canonical object and its UI class
      // to this function. The function calls the four-argument convertCanonicalObjectToUiObject,
      // which maps and populates that child, possibly calling back here for its own children.
      return new Function<PelvanixBaseUiObject.ConversionInput<T, X>, X>() {
         @Override
         public @Nullable X apply(@Nullable PelvanixBaseUiObject.ConversionInput<T, X> input)
         {
            return convertCanonicalObjectToUiObject(input.getUiClass(), customerId, source, configServices)
               .apply(input.getObject());
         }
      };
   }

   /**
    * Get the executor that is shared for use in transforms
    *
    * @return An executor
    */
   public static ListeningExecutorService getTransformServicesExecutor()
   {
      // Null until initialize() has run; the same executor drives the conversion step in
      // convertModelKeyToUiConfigObject.
      return transformServicesExecutor;

   }

}

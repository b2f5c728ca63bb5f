/*
 * Runs one customer's problem-detection pass. An incoming message sets the customer id, then every
 * enabled event type is checked against that customer's inventory and the resulting events are
 * handed back for processing. For each family of event types the code loads the relevant entities
 * (modules, PAN managers and devices, Check Point managers and gateways, NSX-T managers) through
 * one shared session. It builds one event function per entity and event type and collects the
 * futures those functions return. The futures are merged into one flattened iterable that the
 * calling thread waits on with no timeout. The customerId field is shared state, so execute must
 * set it before generateEvents, processCustomer or getProgramKey read it.
 */
package com.pelvanix.events;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.events.checkpoint.CheckpointGatewaySicStatusNotCommunicatingEventFunction;
import com.pelvanix.events.checkpoint.CheckpointNsxFabricAgentProblemEventFunction;
import com.pelvanix.events.checkpoint.CheckpointNsxServiceApplianceViewMismatchEventFunction;
import com.pelvanix.events.checkpoint.CheckpointNsxServiceVMProblemEventFunction;
import com.pelvanix.events.modules.ModuleNetworkConnectionFailureEventFunction;
import com.pelvanix.events.modules.ModuleNotLoadedEventFunction;
import com.pelvanix.events.nsxt.NSXTStandaloneHostsEventFunction;
import com.pelvanix.events.pan.PanDeviceInDisconnectedStateEventFunction;
import com.pelvanix.events.pan.PanNsxDynamicUpdateDelayedEventFunction;
import com.pelvanix.events.pan.PanNsxNotInRegisteredStateEventFunction;
import com.pelvanix.events.pan.PanNsxServiceApplianceViewMismatchEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Module;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.pan.core.PANDevice;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Work starts only from messages: the scheduled entry point and the per-customer generateEvents
 * overload are disabled, so all evaluation goes through execute.
 */
public final class EventGenerationProgramPerCustomer extends ProblemDetectionBaseProgram
{
  /**
   * Set from each input message in execute and read by generateEvents and getProgramKey; it holds
   * zero until the first message arrives, and each later message overwrites it.
   */
  private int customerId;

  /**
   * Builds one session at the current clock time and reuses it, with one lookup service and one
   * execution context, for every event function, so all checks read the same view of the data.
   * Each entity load blocks on its future before functions are created, while the functions run
   * asynchronously; the method then blocks until all their results are merged.
   */
  protected Iterable<IEvent> generateEvents() throws Exception
  {
    logger.info("Starting event generation program for customerId {}", customerId);
    long total = CommonUtils.perfLog(logger, "EventGenerationProgramPerCustomer", 0L);

    ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
    SessionUtils sessionUtils = new SessionUtils(session);
    InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
    // This context runs both the event functions and the final flattening step, and is backed by
    // the program's executor.
    ExecutionContext ec = ExecutionContexts.fromExecutor(executor);
    List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<>();

    boolean enabledModuleNotLoadedEvent = !isEventDisabled(ObjectType.ModuleNotLoadedEvent);
    boolean enabledModuleNetworkConnectionFailureEvent = !isEventDisabled(ObjectType.ModuleNetworkConnectionFailureEvent);
    // Modules are loaded only when at least one of the two module event types is enabled, which
    // avoids an inventory read when both are off; if both are on, each module yields two
    // functions.
    if (enabledModuleNetworkConnectionFailureEvent || enabledModuleNotLoadedEvent)
    {
      Iterable<IEntity> modules = getEntitiesFuture(session, sessionUtils, customerId, ObjectType.MODULE, BaseCoreEntity.PropertyName._canonical.name()).get();
      // A null result and null entries are both dropped before each entity is cast to Module.
      for (IEntity entity : CommonUtils.removeNulls(CollectionUtils.emptyIfNull(modules)))
      {
        if (enabledModuleNotLoadedEvent)
        {
          logger.info("Evaluating module {} for ModuleNotLoadedEvent", entity.getModelKey());

          Module module = (Module) entity;
          addToEventFutures(new ModuleNotLoadedEventFunction(module, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
        }

        if (enabledModuleNetworkConnectionFailureEvent)
        {
          logger.info("Evaluating module {} for ModuleNetworkConnectionFailureEvent", entity.getModelKey());

          Module module = (Module) entity;
          // The network-connection check receives a fixed one-element set of names along with the
          // module.
          addToEventFutures(new ModuleNetworkConnectionFailureEventFunction(module, Sets.newHashSet("vsfwd"), session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
        }
      }
    }

    boolean enabledPanNsxNotInRegisteredStateEvent = !isEventDisabled(ObjectType.PanNsxNotInRegisteredStateEvent);
    boolean enabledPanNsxDynamicUpdateDelayedEvent = !isEventDisabled(ObjectType.PanNsxDynamicUpdateDelayedEvent);
    boolean enabledPanNsxServiceApplianceViewMismatchEvent = !isEventDisabled(ObjectType.PanNsxServiceApplianceViewMismatchEvent);
    // PAN managers are loaded once if any of the three PAN manager events is enabled, then each
    // manager is checked for each enabled event separately.
    if (enabledPanNsxNotInRegisteredStateEvent || enabledPanNsxDynamicUpdateDelayedEvent || enabledPanNsxServiceApplianceViewMismatchEvent)
    {
      Iterable<IEntity> panManagers = getEntitiesFuture(session, sessionUtils, customerId, ObjectType.PAN_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      for (IEntity entity : CommonUtils.removeNulls(CollectionUtils.emptyIfNull(panManagers)))
      {
        if (enabledPanNsxNotInRegisteredStateEvent)
        {
          logger.info("Evaluating for {} ", ObjectType.PanNsxNotInRegisteredStateEvent.name());
          addToEventFutures(new PanNsxNotInRegisteredStateEventFunction((PANManager) entity, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
        }
        if (enabledPanNsxDynamicUpdateDelayedEvent)
        {
          // The threshold comes from the base program and is passed, together with the customer
          // id, into the delayed-update function.
          Long thresholdTime = getPanNsxDynamicUpdateThresholdTime();
          logger.info("Evaluating for {} , thresholdTime {}", ObjectType.PanNsxDynamicUpdateDelayedEvent, thresholdTime);
          addToEventFutures(new PanNsxDynamicUpdateDelayedEventFunction((PANManager) entity, customerId, thresholdTime, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
        }
        if (enabledPanNsxServiceApplianceViewMismatchEvent)
        {
          logger.info("Evaluating for {}", ObjectType.PanNsxServiceApplianceViewMismatchEvent);
          addToEventFutures(new PanNsxServiceApplianceViewMismatchEventFunction((PANManager) entity, customerId, session, configStore, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
        }
      }
    }

    // Both PAN device types feed the same disconnected-state function; the two lists are loaded
    // one after the other, and each load blocks before the loops start.
    if (!isEventDisabled(ObjectType.PanDeviceInDisconnectedStateEvent))
    {
      Iterable<IEntity> panNSXVMDevices = getEntitiesFuture(session, sessionUtils, customerId, ObjectType.PAN_NSX_VMSERIES_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
      Iterable<IEntity> panPhysicalDevices = getEntitiesFuture(session, sessionUtils, customerId, ObjectType.PAN_PHYSICAL_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();

      logger.info("Evaluating for {} ", ObjectType.PanDeviceInDisconnectedStateEvent.name());
      for (IEntity entity : panNSXVMDevices)
      {
        addToEventFutures(new PanDeviceInDisconnectedStateEventFunction((PANDevice) entity, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
      }
      for (IEntity entity : panPhysicalDevices)
      {
        addToEventFutures(new PanDeviceInDisconnectedStateEventFunction((PANDevice) entity, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
      }
    }

    boolean enabledCheckpointNsxServiceVMNotFoundOnHostEvent = !isEventDisabled(ObjectType.CheckpointNsxServiceVMNotFoundOnHostEvent);
    boolean enabledCheckpointNsxFabricAgentNotFoundOnHostEvent = !isEventDisabled(ObjectType.CheckpointNsxFabricAgentNotFoundOnHostEvent);
    boolean enabledCheckpointNsxServiceApplianceViewMismatchEvent = !isEventDisabled(ObjectType.CheckpointNsxServiceApplianceViewMismatchEvent);
    if (enabledCheckpointNsxServiceVMNotFoundOnHostEvent || enabledCheckpointNsxFabricAgentNotFoundOnHostEvent || enabledCheckpointNsxServiceApplianceViewMismatchEvent)
    {
      // Management servers and domain managers are fetched together through the set overload, so a
      // model key returned under both types is loaded only once.
      Iterable<IEntity> checkpointManagers = getEntitiesFuture(session, sessionUtils, customerId, Sets.newHashSet(ObjectType.CHECKPOINT_MANAGER, ObjectType.CHECKPOINT_DOMAIN_MANAGER),
        BaseCoreEntity.PropertyName._canonical.name()).get();

      for (IEntity entity : CommonUtils.removeNulls(CollectionUtils.emptyIfNull(checkpointManagers)))
      {
        // Only managers linked to an NSX manager are evaluated; any other manager is skipped for
        // all three Check Point manager events.
        if(((GenericFirewallManagerData) entity).getNsxManager() != null)
        {
          if (enabledCheckpointNsxServiceVMNotFoundOnHostEvent)
          {
            logger.info("Evaluating for {}", ObjectType.CheckpointNsxServiceVMNotFoundOnHostEvent);
            addToEventFutures(new CheckpointNsxServiceVMProblemEventFunction((GenericFirewallManagerData) entity, customerId, session, configStore, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
          }

          if (enabledCheckpointNsxFabricAgentNotFoundOnHostEvent)
          {
            logger.info("Evaluating for {}", ObjectType.CheckpointNsxFabricAgentNotFoundOnHostEvent);
            addToEventFutures(new CheckpointNsxFabricAgentProblemEventFunction((GenericFirewallManagerData) entity, customerId, session, configStore, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
          }

          if (enabledCheckpointNsxServiceApplianceViewMismatchEvent)
          {
            logger.info("Evaluating for {}", ObjectType.CheckpointNsxServiceApplianceViewMismatchEvent);
            addToEventFutures(
              new CheckpointNsxServiceApplianceViewMismatchEventFunction((GenericFirewallManagerData) entity, customerId, session, configStore, sdmProcessorInstanceId, lookupService,
                StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
          }
        }
      }
    }

    if (!isEventDisabled(ObjectType.CheckpointGatewaySicStatusNotCommunicatingEvent))
    {
      // The gateway result is copied into a list, then iterated the same way as the other loaded
      // results.
      List<IEntity> checkpointGateways = Lists.newArrayList(getEntitiesFuture(session, sessionUtils, customerId, ObjectType.CHECKPOINT_GATEWAY, BaseCoreEntity.PropertyName._canonical.name())
        .get());

      logger.info("Evaluating for {} ", ObjectType.CheckpointGatewaySicStatusNotCommunicatingEvent.name());
      for (IEntity entity : checkpointGateways)
      {
        addToEventFutures(new CheckpointGatewaySicStatusNotCommunicatingEventFunction((GenericFirewallDeviceData) entity, session, sdmProcessorInstanceId, lookupService,
          StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
      }
    }

    boolean enabledNSXTStandaloneHostsEvent = !isEventDisabled(ObjectType.NSXTStandaloneHostsEvent);
    
    // NSX-T managers are loaded only when the standalone-hosts event is enabled, and each manager
    // gets one function.
    if(enabledNSXTStandaloneHostsEvent)
    {
      Iterable<IEntity> nsxtManagers = getEntitiesFuture(session, sessionUtils, customerId, ObjectType.NSXT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
      for (IEntity entity : CommonUtils.removeNulls(CollectionUtils.emptyIfNull(nsxtManagers)))
      {
          logger.info("Evaluating for {}", ObjectType.NSXTStandaloneHostsEvent);
          addToEventFutures(new NSXTStandaloneHostsEventFunction((NSXTManager) entity, customerId, session, configStore, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
      }
    }

    // Combines the collected futures into one future that holds a list of per-function results.
    Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);

    // The mapper joins those results with Guava's Iterables.concat, which gives a lazy view over
    // the inner iterables rather than a copy. For example, results of sizes 2, 0 and 3 give a
    // five-event iterable.
    Future<Iterable<IEvent>> flattenEvents = allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>()
    {
      @Override
      public Iterable<IEvent> apply(List<Iterable<IEvent>> input)
      {
        return Iterables.concat(input);
      }
    }, ec);

    try
    {
      // Duration.Inf makes the caller wait with no time limit; any failure from the combined
      // future is logged and rethrown wrapped in a RuntimeException.
      Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());
      logger.info("Successfully completed event generation program...");
      return result;
    }
    catch (Exception e)
    {
      String msg = "exception while generating events";
      logger.error(msg, e);
      throw new RuntimeException(msg, e);
    }
    finally
    {
      // Runs on both success and failure and passes the start value from the opening perfLog call,
      // so the timing covers the whole run.
      CommonUtils.perfLog(logger, "EventGenerationProgramPerCustomer", total);
    }
  }

  /**
   * Invokes the function at once. A null future means there is nothing to wait on, so nothing is
   * added. Any exception from call propagates and aborts generateEvents.
   */
  private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception
  {
    Future<Iterable<IEvent>> eventFuture = function.call();
    if (eventFuture != null)
    {
      eventFutures.add(eventFuture);
    }
  }

  /**
   * Resolves entities of one type in two steps. It first blocks for the customer's model keys of
   * that type, then asks SessionUtils to load those keys, returning that load as a future the
   * caller must get.
   */
  private <X extends IEntity> ListenableFuture<Iterable<X>> getEntitiesFuture(ISession session, SessionUtils sessionUtils, int customerId, ObjectType objectType, String propertyName)
    throws Exception
  {
    Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, objectType, propertyName).get();
    return sessionUtils.getEntities(modelKeys, propertyName);
  }

  /**
   * The same two-step lookup over several types. Keys from every type go into one HashSet, so
   * duplicates across types collapse before a single entity load; for example, keys {a,b} and
   * {b,c} load three entities.
   */
  private <X extends IEntity> ListenableFuture<Iterable<X>> getEntitiesFuture(ISession session, SessionUtils sessionUtils, int customerId, Set<ObjectType> objectTypes, String propertyName)
    throws Exception
  {
    Set<ModelKey> modelKeys = new HashSet<>();

    for (ObjectType objectType : objectTypes)
    {
      ((Iterable<ModelKey>) session.getAllModelKeys(customerId, objectType, propertyName).get()).forEach((Consumer<ModelKey>) modelKeys::add);
    }

    return sessionUtils.getEntities(modelKeys, propertyName);
  }

  @Override
  public String getProgramKey()
  {
    // Keys the program per customer: customer 42 gives EventGenerationProgramPerCustomer-42.
    // Before execute runs, it uses whatever customerId holds at that moment.
    return this.getClass().getSimpleName() + "-" + customerId;
  }

  @Override
  protected Iterable<IEvent> generateEvents(int customerId) throws Exception
  {
    // This overload is unsupported; callers must go through execute, which sets customerId and
    // then calls the no-argument generateEvents.
    throw new UnsupportedOperationException("Operation not supported");
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception
  {
    // Returns absent, so scheduled runs emit nothing; all work is message-driven.
    return Optional.absent();
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception 
  {
    logger.info("EventGenerationProgramPerCustomer Message Type {}", inputSDM.getType());
    // Must be stored before processCustomer runs, because generateEvents and getProgramKey read
    // the field rather than a parameter.
    customerId = inputSDM.getCustomerId();
    logger.info("Processing EventGenerationProgramPerCustomer Computation message for customer {}", customerId);
    
    List<SelfDescribingMessageDO> messages = new ArrayList<>();
    
    try
    {
      // Failures are logged and swallowed here, so a failed customer still returns a present
      // Optional holding an empty list.
      messages.addAll(processCustomer());
    }
    catch (Exception e)
    {
      logger.error("Exception generating events for customer=" + customerId, e);
    }

    // ImmutableList.copyOf hands the caller a fixed snapshot of the collected messages.
    return Optional.of(ImmutableList.copyOf(messages));
  }
  
  private List<SelfDescribingMessageDO> processCustomer() throws Exception
  {
    logger.info("Processing Customer: " + customerId + " program: " + getProgramKey());
    Iterable<IEvent> generatedEventsTmp = generateEvents();
    
    // The events are passed with the customer id to the base program, which turns them into the
    // outgoing messages that execute returns.
    return processGeneratedEvents(customerId, generatedEventsTmp);
  }
}

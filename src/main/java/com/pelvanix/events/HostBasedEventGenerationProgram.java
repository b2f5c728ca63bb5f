/*
 * Handles a message naming one host and turns it into event messages for that host. execute parses
 * the single payload into the host key kept in hostMK, then processHost calls generateEvents.
 * generateEvents opens one session at the current time and walks the model graph from the host to
 * its VMs and vmknics. For each enabled event type it starts one asynchronous check per matching
 * entity, plus host-level firewall and control-plane checks, then waits for all of them and
 * flattens their results into one list. hostMK is shared state set only by execute, so execute
 * must run before processHost, generateEvents or getProgramKey.
 */
package com.pelvanix.events;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.firewall.HostFirewallEventsFunction;
import com.pelvanix.events.firewall.HostNetworkControlPlaneEventFunction;
import com.pelvanix.events.infra.ServiceVMNotPoweredOnEventFunction;
import com.pelvanix.events.l2network.VMsWithDisconnectedVnicsEventFunction;
import com.pelvanix.events.l2network.VMsWithMultipleNicsOnDifferentVxlansEventFunction;
import com.pelvanix.events.l2network.VMsWithMultipleNicsOnSameNetworkEventFunction;
import com.pelvanix.events.l2network.VMsWithNoIpAddressEventFunction;
import com.pelvanix.events.l2network.VTEPMTUMismatchEventFunction;
import com.pelvanix.events.l2network.VtepConfigurationEventFunction;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public final class HostBasedEventGenerationProgram extends ProblemDetectionBaseProgram {

   /**
    * Key of the host being processed; stays null until execute parses a valid payload, and is
    * overwritten by each later message.
    */
   private ModelKey hostMK;

   /**
    * Returns an empty list when the host cannot be loaded. Otherwise it returns the combined
    * output of every check that was scheduled.
    */
   protected Iterable<IEvent> generateEvents() throws Exception {

      logger.info("Starting event generation program for host {}", hostMK.getKey());

      // The values returned here are passed back to perfLog later: total in the finally block, and
      // tProcess only after a successful await.
      long total = CommonUtils.perfLog(logger, "HostBasedEventGenerationProgram", 0L);

      long tProcess = CommonUtils.perfLog(logger, "HostBasedEventGenerationProgram.process", 0L);
      // Every graph walk, lookup and event function below gets this same session, built with the
      // current clock time.
      ISession session =
            SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                                                                  Clock.instance().getCurrentTimeMillis(), changeEventQueue);

      ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
      InventoryLookupService lookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
      ExecutionContext ec = ExecutionContexts.fromExecutor(executor);

      // Loads the host's canonical properties; a null result ends the run with no events rather
      // than an exception.
      HostData host = (HostData) session.get(hostMK, BaseCoreEntity.PropertyName._canonical.name()).get();

      if (null == host) {
         logger.info("Returning as Host not found for MK {}", hostMK.getKey());
         return new ArrayList<>();
      }

      List<Future<Iterable<IEvent>>> eventFutures = new ArrayList<>();

      // VMs with Multiple NICs on SAME L2
      if (!isEventDisabled(ObjectType.VMWithMulipleVnicsOnSameL2Event) || !isEventDisabled(ObjectType.VMWithDisconnectedVnicsEvent) ||
            !isEventDisabled(ObjectType.ServiceVMNotPoweredOnEvent) || !isEventDisabled(ObjectType.VMWithMulipleVnicsOnDifferentVxlansEvent) ||
            !isEventDisabled(ObjectType.VMWithNoIpAddressEvent)) {
         // The VMs are only walked when at least one of the five VM-level event types is enabled;
         // each function is then added only if its own type is enabled.
         logger.info("Scheduling anomaly check functions for all vms..");
         // Collected into a HashSet, so a VM that the path reaches more than once is checked once,
         // as far as VirtualMachineData equality allows.
         Set<VirtualMachineData> vms = new HashSet<>();
         // Collect the VMs of the host
         Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(hostMK.getKey()).rel("virtualMachines").build();
         while (processor.hasNext()) {
            VirtualMachineData vm = (VirtualMachineData) (processor.next()).getRawElement();
            if (vm != null) {
               vms.add(vm);
            }
         }
         // One try covers the whole loop, so an exception from any function stops scheduling for
         // the remaining VMs. Futures already added are kept, and the host and vmknic checks below
         // still run.
         try {

            for (IEntity entity : vms) {
               VirtualMachineData vmData = (VirtualMachineData) entity;

               if (!isEventDisabled(ObjectType.VMWithDisconnectedVnicsEvent)) {
                  addToEventFutures(new VMsWithDisconnectedVnicsEventFunction(vmData, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
               }

               if (!isEventDisabled(ObjectType.VMWithMulipleVnicsOnSameL2Event)) {
                  addToEventFutures(new VMsWithMultipleNicsOnSameNetworkEventFunction(vmData, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
               }

               if (!isEventDisabled(ObjectType.VMWithMulipleVnicsOnDifferentVxlansEvent)) {
                  addToEventFutures(new VMsWithMultipleNicsOnDifferentVxlansEventFunction(vmData, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
               }

               if (!isEventDisabled(ObjectType.VMWithNoIpAddressEvent)) {
                  addToEventFutures(new VMsWithNoIpAddressEventFunction(vmData, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
               }

               // The not-powered-on check is only scheduled for VMs with a non-empty roles
               // collection.
               if (!isEventDisabled(ObjectType.ServiceVMNotPoweredOnEvent) && NullOrEmpty.isFalse(vmData.getRoles())) {
                  addToEventFutures(new ServiceVMNotPoweredOnEventFunction(vmData, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
               }
            }
         } catch (Exception e) {
            logger.error(String.format("Error while processing VMWithMulipleVnicsOnSameL2Event for host %s, continuing", hostMK.getKey()), e);
         }
      }

      // Firewall events for host
      try {
         // The firewall and control-plane functions are not gated here; disabledEventTypes is
         // handed to them instead. Each has its own try, so a failure in one does not skip the
         // other.
         addToEventFutures(new HostFirewallEventsFunction(host, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
      } catch (Exception e) {
         logger.error(String.format("Error while processing HostFirewallEventsFunction for host %s, continuing", hostMK.getKey()), e);
      }

      // Network control plane changes for host
      try {
         addToEventFutures(new HostNetworkControlPlaneEventFunction(host, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
      } catch (Exception e) {
         logger.error(String.format("Error while processing HostNetworkControlPlaneEventFunction for host %s, continuing", hostMK.getKey()), e);
      }


      // VTEP MTU mismatch event for the host
      if (!isEventDisabled(ObjectType.MTUMismatchEvent) || !isEventDisabled(ObjectType.VtepConfigurationFaultEvent)) {
         // The vmknic walk is only done when the MTU or VTEP configuration event is enabled.
         List<Vmknic> vmknics = new ArrayList<>();
         Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).start(hostMK.getKey()).rel("vmknics").build();
         while (processor.hasNext()) {
            Vmknic vmknic = (Vmknic) (processor.next()).getRawElement();
            if (vmknic != null) {
               vmknics.add(vmknic);
            }
         }

         // Only vmknics of type VTEP get checks. An exception stops scheduling for the remaining
         // vmknics but keeps the futures already collected.
         try {
            for (Vmknic vmknic : vmknics) {
               if (vmknic.getNicType() == VmknicType.VTEP) {
                  if (!isEventDisabled(ObjectType.MTUMismatchEvent)) {
                     addToEventFutures(new VTEPMTUMismatchEventFunction(vmknic, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                  }

                  if (!isEventDisabled(ObjectType.VtepConfigurationFaultEvent)) {
                     addToEventFutures(new VtepConfigurationEventFunction(vmknic, session, sdmProcessorInstanceId, lookupService, StoreProgramLibrary.schema, ec, disabledEventTypes), eventFutures);
                  }
               }
            }
         } catch (Exception e) {
            logger.error(String.format("Error while processing MTUMismatchEvent for host %s, continuing", hostMK.getKey()), e);
         }

      }
      // From this point every scheduled check runs concurrently; the flatten step below tolerates
      // a null list and null or empty entries in it.
      Future<List<Iterable<IEvent>>> allEvents = FutureUtils.successfulAsList(eventFutures);

      /**
       * Map it to a new list which flattens all entries of the list
       */
      Future<Iterable<IEvent>> flattenEvents = allEvents.map(new Mapper<List<Iterable<IEvent>>, Iterable<IEvent>>() {
         // Concatenates results in list order and skips null or empty ones, e.g. [[a, b], null,
         // [], [c]] becomes [a, b, c].
         @Override public Iterable<IEvent> apply(List<Iterable<IEvent>> input) {
            List<IEvent> retVal = new ArrayList<>();

            for (Iterable<IEvent> inp : CollectionUtils.emptyIfNull(input)) {
               if (NullOrEmpty.isFalse(inp)) {
                  retVal.addAll(Lists.newArrayList(inp));
               }
            }
            return retVal;
         }
      }, ec);

      try {
         // Blocks with no timeout until every future completes. A failure is logged and rethrown
         // as a RuntimeException, while the finally block still logs the total time.
         Iterable<IEvent> result = Await.result(flattenEvents, Duration.Inf());
         CommonUtils.perfLog(logger, "HostBasedEventGenerationProgram.process", tProcess);
         logger.info("Successfully completed HostBasedEventGenerationProgram...");
         return result;
      } catch (Exception e) {
         String msg = "exception while generating events";
         logger.error(msg, e);
         throw new RuntimeException(msg, e);
      } finally {
         CommonUtils.perfLog(logger, "HostBasedEventGenerationProgram", total);
      }
   }

   /**
    * A null future from call() means the function scheduled nothing and is skipped; exceptions
    * from call() propagate to the caller's try block.
    */
   private void addToEventFutures(EventFunction function, List<Future<Iterable<IEvent>>> eventFutures) throws Exception {
      Future<Iterable<IEvent>> eventFuture = function.call();
      if (eventFuture != null) {
         eventFutures.add(eventFuture);
      }
   }

   /**
    * Yields the simple class name, a dash and the host key, so it depends on hostMK already being
    * set.
    */
   @Override public String getProgramKey() {
      return this.getClass().getSimpleName() + "-" + hostMK.getKey();
   }

   /**
    * Timed runs produce no messages; work only happens through execute.
    */
   @Override protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
      return Optional.absent();
   }

   /**
    * The input must carry exactly one payload; zero or several, or one that does not parse as
    * KeyMessage, return absent without touching hostMK.
    */
   @Override protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {

      logger.info("HostBasedEventGenerationProgram Message Type {}", inputSDM.getType());
      if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
         logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
         return Optional.absent();
      } else {
         ByteString payload = inputSDM.getPayloads(0);
         KeyMessage keyMessage = null;
         try {
            keyMessage = KeyMessage.parseFrom(payload);
         } catch (InvalidProtocolBufferException ex) {
            logger.error("Exception occured", ex);
            return Optional.absent();
         }
         hostMK = ModelKey.create(keyMessage.getKey());
      }
      logger.info("Processing HostBasedEventGenerationProgram Computation message for host {}", hostMK.getKey());

      // Errors from processHost are logged and yield Optional.of an empty list, which is distinct
      // from the absent returned for bad input.
      List<SelfDescribingMessageDO> messages = new ArrayList<>();
      try {
         messages.addAll(processHost());
      } catch (Exception e) {
         logger.error("Exception generating events for host=" + hostMK.getKey(), e);
      }

      return Optional.of(ImmutableList.copyOf(messages));
   }

   /**
    * The customer id comes from the host key and is passed with the events to
    * processGeneratedEvents, which builds the returned messages.
    */
   private List<SelfDescribingMessageDO> processHost() throws Exception {

      logger.info("Processing Host: " + hostMK.getKey() + " program: " + getProgramKey());
      int customerId = hostMK.getCustomerId();

      Iterable<IEvent> generatedEventsTmp = generateEvents();
      return processGeneratedEvents(customerId, generatedEventsTmp);
   }

   /**
    * The customer-scoped overload is rejected because this program only works per host through the
    * no-argument generateEvents.
    */
   @Override protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
      throw new UnsupportedOperationException("Operation not supported");
   }
}

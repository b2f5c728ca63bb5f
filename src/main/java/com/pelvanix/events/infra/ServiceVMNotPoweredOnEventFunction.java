/*
 * Checks one VM and emits a ServiceVMNotPoweredOnEvent problem when the VM has roles and its
 * runtime reports it is not powered on. Otherwise call returns the empty events future. The event
 * is built synchronously and wrapped in an already completed future. Its related entities are the
 * VM, its roles and its manager, and its single anchor is the VM.
 */
package com.pelvanix.events.infra;

import akka.dispatch.Futures;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.ServiceVMNotHealthyEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.SessionBackedEntitySource;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class ServiceVMNotPoweredOnEventFunction extends
    AbstractEventFunction<VirtualMachineData> {

  /**
   * The VM under evaluation, also returned as the anchor entity.
   */
  private VirtualMachineData vm;

  public ServiceVMNotPoweredOnEventFunction(VirtualMachineData vm, ISession session,
      String eventSource, InventoryLookupService invService, Schema schema,
      ExecutionContext ec, Set<ObjectType> disabledEventTypes) {

    super(session, eventSource, invService, schema, ec, disabledEventTypes);
    this.vm = vm;
  }

  @Override
  public VirtualMachineData getAnchorEntity() {
    return vm;
  }

  @Override
  public Future<Iterable<IEvent>> call() throws Exception {
    List<IEvent> events = new ArrayList<>();

    logger.debug("Evaluating vm {} for powered on state", vm.getObjectGuid());

    // A VM with no runtime is skipped, since its power state cannot be read. A VM whose roles fail
    // the NullOrEmpty check is also skipped.
    if (NullOrEmpty.isFalse(vm.getRoles()) &&
          vm.getRuntime() != null && !vm.getRuntime().isPoweredOn()) {

        events.add(createEvent());
        // Futures.successful yields a completed future holding the one event.
        return Futures.successful(events);
    }

    return emptyEventsFuture();
  }

  private ServiceVMNotHealthyEvent createEvent() {
    String formatMsg = "vm %s is not powered on.";
    String msg = String.format(formatMsg, vm.getName());
    logger.warn(msg);

    // The same canonical reference serves as the event's VM, a related entity and the only anchor.
    Reference vmRef = Reference.createCanonicalRef(vm);


    ServiceVMNotHealthyEvent event = new ServiceVMNotHealthyEvent(
        ObjectType.ServiceVMNotPoweredOnEvent);
    event.setVm(vmRef);
    // A hash set, so the VM reference is kept once even if it also appears among the roles.
    Set<Reference> relatedEntities = Sets.newHashSet();
    relatedEntities.addAll(vm.getRoles());
    relatedEntities.add(vmRef);
    relatedEntities.add(vm.getManager());

    updateBaseEventFields(event, relatedEntities,
        ImmutableSet.of(vmRef), eventSource, msg, ObjectType.PROBLEM);

    // The manager is set both here and among the related entities.
    event.setManager(vm.getManager());

    // The NSX manager is resolved through an entity source backed by this function's session.
    event.setNsxManager(ProgramUtils.getNSXManager(
        new SessionBackedEntitySource(session), vm));

    return event;
  }
}

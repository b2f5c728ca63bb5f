/*
 * Raises a problem event for a powered-on, non-special VM when any of its vnics reports itself
 * disconnected. call fetches the VM's vnics asynchronously through the inventory service. A
 * Mapper, run on the shared execution context, counts the disconnected vnics. createEvent then
 * builds one event carrying that count, so at most one event comes out per VM.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Mapper;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VMWithDisconnectedVnicsEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class VMsWithDisconnectedVnicsEventFunction
		extends AbstractEventFunction<VirtualMachineData> {

	/**
	 * The VM being evaluated: it is the anchor entity and also supplies the name, manager and
	 * reference used in the event.
	 */
	private VirtualMachineData vm;

	public VMsWithDisconnectedVnicsEventFunction(VirtualMachineData vm,
			ISession session, String source, InventoryLookupService invService,
			Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
		super(session, source, invService, schema, ec, disabledEventTypes);
		this.vm = vm;
	}

	@Override
	public VirtualMachineData getAnchorEntity() {
		return vm;
	}

	public Future<Iterable<IEvent>> call() throws Exception {
		final List<IEvent> events = new ArrayList<IEvent>();
		logger.debug("Evaluating vm {} for disconnected vnics", vm.getObjectGuid());
		// A missing runtime is treated like powered off, and the null test comes first so
		// isPoweredOn is never called on null.
		if (vm.getRuntime() == null || !vm.getRuntime().isPoweredOn() || vm.isSpecial()) {
			return emptyEventsFuture();
		}
		Future vnicsInVM = inventoryService.getRelatedEntities(vm,
				"vnics", Predicates.alwaysTrue());
		return vnicsInVM.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>() {
			public Iterable<IEvent> apply(Iterable<IEntity> vnics) {
				int count = 0;
				
				try {
					// Null entries are logged and skipped rather than counted; for example vnics
					// [disconnected, null, connected] give a count of 1 and one event.
					for (IEntity nic : vnics) {
						if (nic == null) {
							logger.info("One of the nics for VM {} is null", vm.getModelKey());
							continue;
						}
						Vnic vnic = (Vnic) nic;
						if (!vnic.isConnected()) {
							++count;
						}
					}
					if (count > 0) {
						events.add(createEvent(count));
					}
					return events;
				} catch (Exception ex) {
					logger.error(String.format("Exception occurred for vm %s", vm.getObjectGuid()), ex);
					return events;
				}
			}
		}, ec);
	}

	private VMWithDisconnectedVnicsEvent createEvent(int count) {
		String formatMsg = "vm %s has %d disconnected vnics";
		String msg = String.format(formatMsg, vm.getName(), count);
		logger.info(msg);
        Reference vmRef = Reference.createCanonicalRef(vm);
        VMWithDisconnectedVnicsEvent event = new VMWithDisconnectedVnicsEvent();
        event.setVm(vmRef);
        event.setManager(vm.getManager());
        event.setNumDisconnectedVnics(count);
        // The VM reference is passed as both the related set and the anchor set, and the event is
        // typed as a PROBLEM.
        updateBaseEventFields(event, ImmutableSet.of(vmRef), ImmutableSet.of(vmRef), this.eventSource, msg, ObjectType.PROBLEM);
        return event;
	}
}

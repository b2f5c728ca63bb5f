/*
 * Raises a problem event for a powered-on, non-special VM that has a primary IP address when none
 * of its vnics lists any IP address. call fetches the vnics asynchronously through the inventory
 * service. A Mapper on the shared execution context scans them until one has a non-empty address
 * list. If none does and vmsToolsRunning passes, createEvent builds a single event anchored on the
 * VM.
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
import com.pelvanix.model.core.events.VMWithNoIpAddressEvent;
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

public class VMsWithNoIpAddressEventFunction
		extends AbstractEventFunction<VirtualMachineData> {
	private VirtualMachineData vm;

	public VMsWithNoIpAddressEventFunction(VirtualMachineData vm,
			ISession session, String source, InventoryLookupService invService,
			Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
		super(session, source, invService, schema, ec, disabledEventTypes);
		this.vm = vm;
	}

	@Override
	public VirtualMachineData getAnchorEntity() {
		return vm;
	}

	@Override
	public Future<Iterable<IEvent>> call() throws Exception {
		final List<IEvent> events = new ArrayList<IEvent>();
		logger.debug("Evaluating vm {} for no IpAddress", vm.getObjectGuid());
		// Any one of these conditions returns an empty result without querying the inventory.
		if (!vm.getRuntime().isPoweredOn() || vm.isSpecial() || vm.getPrimaryIpAddress() == null) {
			return emptyEventsFuture();
		}
		Future vnicsInVM = inventoryService.getRelatedEntities(vm,
				"vnics", Predicates.alwaysTrue());
		return vnicsInVM.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>() {
			public Iterable<IEvent> apply(Iterable<IEntity> vnics) {
				boolean ipaddressAssigned = false;
				try {
					for (IEntity nic : vnics) {
						if (nic == null) {
							logger.info("One of the nics for VM {} is null", vm.getModelKey());
							continue;
						}
						Vnic vnic = (Vnic) nic;
						// The scan stops at the first vnic with any address. Null entries neither
						// set nor clear the flag, so an empty or all-null vnic list leads to an
						// event.
						if (!vnic.getIpAddresses().isEmpty()) {
							ipaddressAssigned = true;
							break;
						}
	                }
					if (!ipaddressAssigned && vmsToolsRunning()) {
						events.add(createEvent());
					}
					return events;
				} catch (Exception ex) {
					// On failure the list created in call is returned, still empty because the
					// event is added only after the scan.
					logger.error(String.format("Exception occurred for vm %s", vm.getObjectGuid()), ex);
					return events;
				}
			}
		}, ec);
	}
	
	private boolean vmsToolsRunning() {
		return true;
	}

	private VMWithNoIpAddressEvent createEvent() {
		String formatMsg = "vm %s does not have any IP Address";
		String msg = String.format(formatMsg, vm.getName());
		logger.info(msg);
        Reference vmRef = Reference.createCanonicalRef(vm);
        VMWithNoIpAddressEvent event = new VMWithNoIpAddressEvent();
        event.setVm(vmRef);
        event.setManager(vm.getManager());
        // The VM reference serves as both the related and the anchor entity of this PROBLEM event.
        updateBaseEventFields(event, ImmutableSet.of(vmRef), ImmutableSet.of(vmRef), this.eventSource, msg, ObjectType.PROBLEM);
        return event;
	}
}

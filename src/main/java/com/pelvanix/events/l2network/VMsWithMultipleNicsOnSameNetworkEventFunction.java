/*
 * call loads the VM's vnics through the inventory service and, in a Mapper on the shared execution
 * context, records each qualifying vnic's network in a set. A failed add means the network was
 * recorded before and triggers createEvent for that network. createEvent resolves the network's
 * name through the session and builds the event with the network as related entity and the VM as
 * anchor.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Mapper;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VMWithMulipleVnicsOnSameL2Event;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Emits one event for each qualifying vnic whose layer-2 network was already recorded by an earlier
 * qualifying vnic of the same VM.
 */
public class VMsWithMultipleNicsOnSameNetworkEventFunction
		extends AbstractEventFunction<VirtualMachineData> {

	/**
	 * The VM under evaluation: it is the anchor entity and the source of the name, manager and
	 * reference used in each event.
	 */
	private VirtualMachineData vm;

	public VMsWithMultipleNicsOnSameNetworkEventFunction(VirtualMachineData vm,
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
		logger.debug("Evaluating vm {} for vnics on same network", vm.getObjectGuid());
		// Powered-off and special VMs are not excluded here; only a vnic count of zero or one
		// returns early.
		if (vm.getVnics().size() <= 1) {
			return emptyEventsFuture();
		}
		Future vnicsInVM = inventoryService.getRelatedEntities(vm,
				"vnics", Predicates.alwaysTrue());
		return vnicsInVM.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>() {
			public Iterable<IEvent> apply(Iterable<IEntity> vnics) {
				try {
					// The set is created for each mapping call, so networks seen in earlier
					// evaluations do not carry over.
					Set<Reference> networks = new HashSet<Reference>();
					for (IEntity nic : vnics) {
						if (nic == null) {
							logger.info("One of the nics for VM {} is null", vm.getModelKey());
							continue;
						}
						Vnic vnic = (Vnic) nic;
						Reference layer2Network = vnic.getLayer2Network();
						if (layer2Network == null) {
							continue;
						}
						// Every vnic on a network has to qualify. Each qualifying vnic after the
						// first on that network raises an event, so three qualifying vnics on one
						// network give two events.
						boolean qualifies = vnic.isConnected() && (vnic.getIPv4Address() != null && !vnic.getIPv4Address().isLinkLocal());
						if (qualifies && !networks.add(layer2Network)) {
							events.add(createEvent(layer2Network));
						}
					}
					return events;
				} catch (Exception ex) {
					// The catch returns the same list, so events added before the failure are
					// still delivered.
					logger.error(String.format("Exception occurred for vm %s", vm.getObjectGuid()), ex);
					return events;
				}
			}
		}, ec);
	}
	
	private VMWithMulipleVnicsOnSameL2Event createEvent(Reference l2nRef) {
		String formatMsg = "Multiple vnics in vm %s are connected to %s";
        // The guid is assigned first so it remains the name if the blocking session read or the
        // cast throws.
        String networkName = l2nRef.getObjectGuid();
        try {
	    	ILayer2Network l2n = (ILayer2Network) this.session.get(l2nRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		    networkName = getNetworkName(l2n);
        } catch (Exception ex) {
        	// keep the object guid as the network name
        }
        String msg = String.format(formatMsg, vm.getName(), networkName);
        logger.info(msg);
		Reference vmRef = Reference.createCanonicalRef(vm);
		VMWithMulipleVnicsOnSameL2Event event = new VMWithMulipleVnicsOnSameL2Event();
		event.setVm(vmRef);
		event.setManager(vm.getManager());
		// The related set holds only the network here, and the anchor set holds only the VM.
		updateBaseEventFields(event, ImmutableSet.of(l2nRef), ImmutableSet.of(vmRef), this.eventSource, msg, ObjectType.PROBLEM);
		return event;
	}
}

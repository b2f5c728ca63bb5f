/*
 * Raises a problem event when a non-special VM's vnics attach to more than one distinct VXLAN
 * layer-2 network. call gathers the distinct non-null layer-2 network references of the VM's vnics
 * in a Mapper on the shared execution context. It keeps those whose object type is
 * VXLAN_L2_NETWORK and passes them to createEvent when two or more remain. createEvent resolves
 * each network's display name through the session for the message and lists the networks plus the
 * VM as related entities.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Mapper;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VMWithMulipleVnicsOnDifferentVxlansEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class VMsWithMultipleNicsOnDifferentVxlansEventFunction
		extends AbstractEventFunction<VirtualMachineData> {
	private VirtualMachineData vm;

	public VMsWithMultipleNicsOnDifferentVxlansEventFunction(VirtualMachineData vm,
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
		logger.debug("Evaluating vm {} for vnics on different vxlans", vm.getObjectGuid());
		final List<IEvent> events = new ArrayList<IEvent>();
		// The local vnic list is checked first, so VMs with zero or one vnic skip the asynchronous
		// lookup entirely.
		if (vm.isSpecial() || (vm.getVnics().size() <= 1)) {
			return emptyEventsFuture();
		}
		Future vnicsInVM = inventoryService.getRelatedEntities(vm,
				"vnics", Predicates.alwaysTrue());
		return vnicsInVM.map(new Mapper<Iterable<IEntity>, Iterable<IEvent>>() {
			public Iterable<IEvent> apply(Iterable<IEntity> vnics) {
				// A set removes duplicate references, so two vnics on the same network count once;
				// vnics on networks A, A, B give {A, B}.
				Set<Reference> networks = new HashSet<Reference>();
				try {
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
						networks.add(layer2Network);
					}
					// The outer size check is a cheap guard and the VXLAN count below decides.
					// Collections2.filter returns a live view, which is copied into a HashSet
					// before it is passed to createEvent.
					if (networks.size() > 1) {
						Collection<Reference> vxlanNetworks = Collections2.filter(networks, new Predicate<Reference>() {

							public boolean apply(@Nullable Reference input) {
								// Null inputs cannot reach this predicate, because null network
								// references are skipped while the set is built.
								return (input.getModelKey().getObjectType() == ObjectType.VXLAN_L2_NETWORK.getNumber());
							}
						});
						if (vxlanNetworks.size() > 1) {
							events.add(createEvent(new HashSet<Reference>(vxlanNetworks)));
						}
					}
					return events;
				} catch (Exception ex) {
					logger.error(String.format("Exception occurred for vm %s", vm.getObjectGuid()), ex);
					return events;
				}
			}
		}, ec);
	}
	
	private VMWithMulipleVnicsOnDifferentVxlansEvent createEvent(Set<Reference> vxlanNetworks) {
		String formatMsg = "vm %s is connected to more than one vxlans [%s]";
		List<String> networkNames = new ArrayList<String>();
        for (Reference l2nRef : vxlanNetworks) {
        	try {
	    	    // The session read blocks on get(); if it or the cast throws, the network's object
	    	    // guid is used as its name instead.
	    	    ILayer2Network l2n = (ILayer2Network) this.session.get(l2nRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		        String networkName = getNetworkName(l2n);
		        networkNames.add(networkName);
        	} catch (Exception ex) {
        		networkNames.add(l2nRef.getObjectGuid());
        	}
        }
        StringBuilder listOfNetworks = new StringBuilder();
        for (String networkName : networkNames) {
        	listOfNetworks.append(networkName).append(",");
        }
        // Every name was followed by a comma, so this drops the trailing one; createEvent is only
        // reached with two or more networks, so a comma is always present. Names x and y give
        // "x,y".
        listOfNetworks.deleteCharAt(listOfNetworks.lastIndexOf(","));
        String msg = String.format(formatMsg, vm.getName(), listOfNetworks);
		logger.info(msg);
        Reference vmRef = Reference.createCanonicalRef(vm);
		VMWithMulipleVnicsOnDifferentVxlansEvent event = new VMWithMulipleVnicsOnDifferentVxlansEvent();
        event.setVm(vmRef);
        event.setManager(vm.getManager());
        // The related entities are the VXLAN networks plus the VM, while the anchor set holds only
        // the VM.
        Set<Reference> related = new HashSet<Reference>();
        related.addAll(vxlanNetworks);
        related.add(vmRef);
        updateBaseEventFields(event, related, ImmutableSet.of(vmRef), this.eventSource, msg, ObjectType.PROBLEM);
        return event;
	}
}

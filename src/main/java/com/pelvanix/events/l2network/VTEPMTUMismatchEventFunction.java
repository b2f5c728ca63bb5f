/*
 * Hands event generation for VTEP vmknics to an MtuMismatchGenerator. The constructor configures
 * the generator with path type VTEP_TO_PHYSICAL_ROUTER_PATH and the object types bundled switch
 * port, vmknic and switch port. call passes the vmknic to it synchronously and wraps the result in
 * an already completed future.
 */
package com.pelvanix.events.l2network;

import akka.dispatch.Futures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.events.AbstractEventFunction;
import com.pelvanix.model.core.PathType;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.storage.session.ISession;

import java.util.Set;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class VTEPMTUMismatchEventFunction extends AbstractEventFunction<Vmknic> {
	
	private Vmknic vmknic;
	/**
	 * Built once in the constructor with this function's logger and session, and reused by each
	 * call.
	 */
	private final MtuMismatchGenerator mismatchGenerator;
	
	public VTEPMTUMismatchEventFunction(Vmknic nic, ISession session, 
			String source, InventoryLookupService invService,
			Schema schema, ExecutionContext ec, Set<ObjectType> disabledEventTypes) {
		super(session, source, invService, schema, ec, disabledEventTypes);
		// A null nic fails here with a NullPointerException carrying the message "nic", at
		// construction rather than when call runs.
		Preconditions.checkNotNull(nic, "nic");
		this.vmknic = nic;
		this.mismatchGenerator = new MtuMismatchGenerator(logger, session, PathType.VTEP_TO_PHYSICAL_ROUTER_PATH, 
		   Sets.newHashSet(ObjectType.BUNDLED_SWITCH_PORT, 
				           ObjectType.VMKNIC, 
				           ObjectType.SWITCH_PORT));
	}
		
	@Override
	public Vmknic getAnchorEntity() {
		return vmknic;
	}
		
	@Override
	public Future<Iterable<IEvent>> call() throws Exception {
		// Vmknics of any other type produce no events.
		if (vmknic.getNicType() != VmknicType.VTEP) {
			return emptyEventsFuture();
		}
		logger.info("Evaluating vmknic {} for mtu mismatch in paths", vmknic.getObjectGuid());
		// generateEvents runs on the calling thread, not on ec; Futures.successful only wraps its
		// result.
		return Futures.successful(mismatchGenerator.generateEvents(vmknic));
	}
}

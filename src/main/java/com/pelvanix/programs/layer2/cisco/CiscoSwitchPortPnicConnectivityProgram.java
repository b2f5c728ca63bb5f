/*
 * Matches host vmknic MAC addresses against the MAC address tables of Cisco L3 devices and points
 * the pnic switch port behind each matched vmknic at the Cisco switch port. scheduledExecute
 * builds one CiscoSwitchPortAddConnection per customer, each with its own session, and submits
 * them to the shared executor. It then waits for all of them. Each task first builds a
 * MAC-to-switch-port index from the runtime tables of non-Force10 devices. It then walks every
 * host's vmknics, normalises each MAC and looks it up in that index. On a match it sets the Cisco
 * port as the base of the vmknic's pnic switch port and stores it.
 */
package com.pelvanix.programs.layer2.cisco;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects host pnic switch ports to cisco switch ports by matching vmknic MAC addresses
 * against the MAC address tables of cisco L3 devices.
 */
@Deprecated
public class CiscoSwitchPortPnicConnectivityProgram extends BaseSDMProcessor {

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {

		List<ListenableFuture<Void>> futures = new ArrayList<>();

		// Each customer gets a fresh session at the current time, and its task runs on the
		// executor concurrently with those of the other customers.
		for (Integer customerId : this.configStore.getCustomerStore().listCustomers().get()) {
			ISession source = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore, this.dataModel,
					Clock.instance().getCurrentTimeMillis(), this.changeEventQueue);

			CiscoSwitchPortAddConnection switchPortAddConnection = new CiscoSwitchPortAddConnection(customerId, executor, source,
					this.changeEventQueue);
			futures.add(switchPortAddConnection.create());
		}
		// allAsList fails as soon as any customer task fails, so get blocks until all finish and
		// throws if one of them threw.
		Futures.allAsList(futures).get();
		return Optional.absent();

	}

	/**
	 * Per-customer worker that holds one session and its helpers; create submits the whole
	 * matching pass as a single task.
	 */
	public static class CiscoSwitchPortAddConnection {

		public final Logger logger = LoggerFactory.getLogger(getClass());

		private final ListeningExecutorService executorService;
		private final int customerId;
		private final ISession session;
		private final InventoryLookupService inventoryLookupService;
		private final SessionUtils sessionUtils;
		private final ChangeEventQueue changeEventQueue;

		public CiscoSwitchPortAddConnection(int customerId, ListeningExecutorService executor, ISession session,
				ChangeEventQueue changeEventQueue) {
			this.customerId = customerId;
			this.executorService = executor;
			this.session = session;
			this.changeEventQueue = changeEventQueue;
			// The inventory lookup service and the session utilities both wrap the same session
			// passed in.
			this.inventoryLookupService = new InventoryLookupService(session, StoreProgramLibrary.schema, executor);
			this.sessionUtils = new SessionUtils(this.session);
		}

		public ListenableFuture<Void> create() {
			return executorService.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
					// Device and host lookups are started before either is awaited; the device
					// future is waited on first, and the host future only once the MAC index is
					// built.
					ListenableFuture<Iterable<CiscoL3SwitchDevice>> allCiscoL3Devices = inventoryLookupService
							.getAllCiscoL3Devices(customerId);
					ListenableFuture<Iterable<IEntity>> allHosts = sessionUtils
							.getEntities(session.getAllModelKeys(customerId, ObjectType.HOST, BaseCoreEntity.PropertyName._canonical.name()).get(),
									BaseCoreEntity.PropertyName._canonical.name());

					// HashMultimap keeps each distinct port and MAC pair once; spToMacs is only
					// read for the switch port count logged after the loop, and macsToSP drives
					// the lookups.
					Multimap<Reference, String> spToMacs = HashMultimap.create();
					Multimap<String, Reference> macsToSP = HashMultimap.create();
					Iterable<CiscoL3SwitchDevice> iterable = allCiscoL3Devices.get();

					// Force10 S6K and MXL10 devices are excluded from the MAC index.
					Iterable<CiscoL3SwitchDevice> nonForce10Devices = Iterables.filter(iterable,
							new Predicate<CiscoL3SwitchDevice>() {
								@Override
								public boolean apply(@Nullable CiscoL3SwitchDevice input) {
									return !CiscoUtils.isForce10S6KDevice(input)
											&& !CiscoUtils.isForce10MXL10Device(input);
								}
							});

					// Each device's MAC table comes from its _runtime property; a device with no
					// runtime or no table is logged and contributes nothing.
					for (CiscoL3SwitchDevice ciscoL3device : FluentIterable.from(nonForce10Devices).toList()) {
						L3SwitchDeviceRuntime deviceRuntime = (L3SwitchDeviceRuntime) session
								.get(ciscoL3device.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
						if (deviceRuntime != null && deviceRuntime.getMacAddTable() != null) {
							MacAddressTable macAddressTable = deviceRuntime.getMacAddTable();
							for (MacAddressRow row : macAddressTable.getRows()) {
								// Colons or dots are stripped so the same address written in
								// either style gives one key, matching the form used for vmknic
								// MACs below.
								String macStringVal = ModelPathUtils.removeColonOrDotFromMacAddress(row.getMac());
								spToMacs.put(row.getSwitchPort(), macStringVal);
								macsToSP.put(macStringVal, row.getSwitchPort());
							}
						} else {
							logger.warn("No Mac table available for l3 device {} {}", ciscoL3device.getObjectGuid(),
									ciscoL3device.getModelKey());
						}
					}
					logger.info("# of switchports on cisco l3 devices {}", spToMacs.keySet().size());

					for (IEntity entity : FluentIterable.from(allHosts.get()).toList()) {
						logger.info("Processing Host {}:{}", entity.getObjectGuid(), entity.getModelKey().getKey());
						HostData host = (HostData) entity;
						Processor<Vertex, Vertex> processor = new PathProcessorBuilder(
								modelGraph).start(host.getModelKey().getKey()).rel("vmknics").build();
						while (processor.hasNext()) {
							Vmknic vmknic = (Vmknic) (processor.next()).getRawElement();
							String macAddress = vmknic.getPhysicalAddress();
							logger.info("Processing VMKNIC {}:{} mac {}", vmknic.getObjectGuid(), vmknic.getModelKey().getKey(),
									macAddress);
							// Vmknics without a physical address are skipped.
							if (macAddress == null) {
								// TODO log warning
								continue;
							}
							// Same normalisation as the table rows, so vmknic and table MACs
							// compare as equal strings.
							macAddress = ModelPathUtils.removeColonOrDotFromMacAddress(macAddress);
							System.out.println("MAC 2 : " + macAddress);
							// A MAC not in any table gives an empty collection, so the vmknic is
							// passed over.
							Collection<Reference> sps = macsToSP.get(macAddress);
							if (!sps.isEmpty()) {

								// When several ports report the MAC, an error is logged and the
								// one used is whichever the set's iterator returns first.
								if (sps.size() > 1) {
									logger.error("Vmknic mac {} found to be associated with multiple switch ports {} ",
											macAddress, sps);
								}
								Reference spRef = sps.iterator().next();
								logger.info("Found vmknic {} mac {} associated with cisco switchport {}", vmknic.getObjectGuid(),
										macAddress, spRef);
								// The pnic switch port connected to the vmknic is resolved through
								// the host and the model graph; when there is none, only a warning
								// is logged.
								SwitchPort pnicSP = Layer2Utils.getVmknicConnectedPnic(host, vmknic, modelGraph);
								if (pnicSP != null) {
									logger.info("Adding cisco switchport ref {} to vmknic switchport {}", spRef,
											pnicSP.getObjectGuid());
									// The pnic port gets the Cisco port as its base and the SWITCH
									// connection type, then is stored for this customer at the
									// current time through the change event queue.
									pnicSP.setSwitchPortBase(spRef);
									pnicSP.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
									ConfigStoreUtils.store(customerId, session.getConfigStore(), pnicSP, BaseCoreEntity.PropertyName._canonical.name(),
											Clock.instance().getCurrentTimeMillis(), true, changeEventQueue);
								} else {
									logger.warn("Vmknic {} is not associated with any SwitchPort", vmknic.getModelKey());
								}

							}

						}
					}
					// The task returns nothing; its future only signals completion or failure.
					return null;
				}
			});
		}
	}

}

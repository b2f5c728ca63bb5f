/*
 * Records, for each VM vnic attached to a distributed switch, which physical NICs carry it as
 * active and standby uplinks. First, a map from (host id, uplink name) to a switch port reference
 * is built from the switch's pnic ports, and LACP group names are mapped to their member uplink
 * names. Each vmVnic port is then handled in its own task on the supplied executor. The task
 * resolves the port's active and standby names to pnic references, expanding LAG names into their
 * members. It stores the results and the teaming policy in the vnic's runtime. Both lookup
 * structures are complete before any task starts, and the tasks only read them.
 */
package com.pelvanix.programs.store.vmware.vcenter.functions;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Connectee;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociation;
import com.pelvanix.model.vmware.vcenter.core.PnicAssociationType;
import com.pelvanix.model.vmware.vcenter.core.VnicRuntime;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gets the mappings between vnic to pnic and sets it in the runtime for vnic.
 *
 */
public class StoreVnicToPnicMappingFromDVS {
	public final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	private final int customerId;
	private final ISession session;
	private final SessionUtils sessionUtils;
	private final DebugContext debugContext;
	/**
	 * Runs one task per vnic port; it is supplied by the caller and is not shut down here.
	 */
	private final ListeningExecutorService executor;

	/**
	 * Creates {@link StoreVnicToPnicMappingFromDVS} for the given customer, session and executor.
	 */
	public StoreVnicToPnicMappingFromDVS(int customerId, @Nonnull ISession session,
	        @Nonnull ListeningExecutorService executor) {
		Preconditions.checkNotNull(session, "ISession");
		this.customerId = customerId;
		this.session = session;
		// Shared by getOrCreateVnicRuntime and createUplinkNameToHostPnicMap; storeVnicRuntime
		// builds its own SessionUtils instead.
		this.sessionUtils = new SessionUtils(session);
		this.debugContext = DebugContext.create(this.getClass().getName());
		this.executor = executor;
	}

	/**
	 * Blocks until every vmVnic port of dvs has been processed. An exception for one port is
	 * caught and logged inside that port's task, so the other ports still proceed.
	 */
	public void storeVnicToPnicMappnig(DVSwitch dvs) throws Exception {
		// (hostId, uplinkName) to pnic Reference
		ConcurrentMap<Pair<String, String>, Reference> uplinkNameHostToPnicMap = createUplinkNameToHostPnicMap(dvs);
		// Filled completely before any task is submitted; the tasks only call containsKey and get
		// on it.
		Multimap<String, String> lagToUplinkNames = HashMultimap.create();

		dvs.getDvsLacpGroupConfigList().forEach(lacpConfig -> {
			lacpConfig.getUplinkNamesList().forEach(lagUplink -> {
				lagToUplinkNames.put(lacpConfig.getName(), lagUplink);
			});
		});

		// get a set of dvports which represents vnic
		final Iterable<DVPort> vnicOrvmknicDvports = FluentIterable.from(dvs.getPortList()).filter(
		        input -> {
			        return input.getConnectee() != null && input.getConnectee().getNicType() != null
			                && "vmVnic".equalsIgnoreCase(input.getConnectee().getNicType());
		        });

		// At most batchSize ports are processed concurrently.
		final int batchSize = 100;
		// Caps the number of tasks in flight: the 101st port blocks in acquire until a running
		// task completes and its listener releases a permit.
		final Semaphore semaphore = new Semaphore(batchSize);
		List<ListenableFuture<Void>> futures = new ArrayList<>();
		for (final DVPort port : vnicOrvmknicDvports) {
			semaphore.acquire(1);
			ListenableFuture<Void> f = executor.submit(() -> {
				try {
					// for each dvports, we get the pnicReference from uplinkName
					String hostId = port.getProxyHost().getVal();
					Connectee connectee = port.getConnectee();
					// Without a connected entity there is no VM id to build a vnic GUID from, so
					// the port is skipped.
					if (connectee == null || connectee.getConnectedEntity() == null) {
						logger.error("Connectee OR Connectee.getConnectedEntity() is null for port {}", port.getKey());
						return null;
					}
					// ports could be Lags, or ports
					Set<Reference> activePnicRefs = getPnicRefs(port.getActivePortsList(), uplinkNameHostToPnicMap,
					        hostId, lagToUplinkNames);
					Set<Reference> standByPnicRefs = getPnicRefs(port.getStandbyPortsList(), uplinkNameHostToPnicMap,
					        hostId, lagToUplinkNames);
					String vmId = connectee.getConnectedEntity().getVal();
					String vnicKey = connectee.getNicKey();
					String vmGuid = VMwareModelUtils.getObjectGuid(vmId, dvs.getManagerId());
					// Gives "<vmGuid>-[<nicKey>]", the same vnic GUID form that
					// VnicUpdateConfigStoreProgram looks up.
					String vnicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(vmGuid, vnicKey);
					// Loads the existing runtime or creates a new one. Both association types are
					// added each time, even when a set is empty.
					VnicRuntime runtime = getOrCreateVnicRuntime(vnicGuid);
					runtime.addPnicAssociation(new PnicAssociation(activePnicRefs, PnicAssociationType.ACTIVE_PNICS));
					runtime.addPnicAssociation(new PnicAssociation(standByPnicRefs,
					        PnicAssociationType.STANDBY_PNICS));
					setUplinkTeamingPolicy(runtime, port);
					storeVnicRuntime(runtime, vnicGuid);
				} catch (Exception e) {
					logger.error(
					        String.format("Failed to populate active and standby pnics for port %s on dvs %s",
					                port.getKey(), dvs.getName()), e);
				}
				return null;
			});

			// Runs when the task completes, whether it succeeds or fails, so each acquired permit
			// is returned; directExecutor releases it on the finishing thread.
			f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());
			futures.add(f);
		}
		// Wait for all submitted ports to be processed.
		Futures.allAsList(futures).get();
	}

	/**
	 * Resolves port names to pnic references for one host. A null list gives an empty set. A name
	 * that is a LAG key expands to its member uplinks, and any other name is looked up directly.
	 * Names with no mapping are logged and left out, and duplicates collapse. For example, [lag1,
	 * uplink3] with lag1 → {uplink1, uplink2} yields the references for uplink1, uplink2 and
	 * uplink3 on hostId, when all three are mapped.
	 */
	private Set<Reference> getPnicRefs(@Nullable List<String> portsList, ConcurrentMap<Pair<String, String>,
	        Reference> uplinkNameHostToPnicMap, String hostId, Multimap<String, String> lagToUplinkNames) {
		Set<Reference> pnicRefs = new HashSet<>();
		if (portsList == null) {
			return pnicRefs;
		}

		for (String port : portsList) {
			if (lagToUplinkNames.containsKey(port)) {
				logger.debug("Encountered lag with name :{} and host {}", port, hostId);
				// lag
				for (String memberPort : lagToUplinkNames.get(port)) {
					Reference pnicRef = getPnicRef(memberPort, uplinkNameHostToPnicMap, hostId);
					if (pnicRef != null) {
						pnicRefs.add(pnicRef);
					}
				}
			} else {
				// port
				Reference pnicRef = getPnicRef(port, uplinkNameHostToPnicMap, hostId);
				if (pnicRef != null) {
					pnicRefs.add(pnicRef);
				}
			}
		}
		return pnicRefs;
	}

	Reference getPnicRef(String port, ConcurrentMap<Pair<String, String>, Reference> uplinkNameHostToPnicMap,
	        String hostId) {
		// The key includes hostId, so an uplink name resolves only to that host's pnic.
		Reference pnicRef = uplinkNameHostToPnicMap.get(Pair.of(hostId, port));
		if (pnicRef == null) {
			logger.error("Active: No pnic ref found for host {} port {}", hostId, port);
		}
		return pnicRef;
	}

	/**
	 * Resolves or creates the vnic's model key. It links the runtime to the translation entities
	 * whose GUIDs getGOTransGuid and getFWTransGuid derive from that key, then stores the runtime
	 * under the runtime property. Any exception is rethrown unchecked and is then logged by the
	 * calling task.
	 */
	private void storeVnicRuntime(VnicRuntime vnicRuntime, String vnicGuid) {
		try {
			ModelKey vnicMk = new SessionUtils(this.session).getOrCreateModelKey(this.customerId, vnicGuid,
			        ObjectType.VNIC);
			SessionUtils sessionUtils = new SessionUtils(this.session);
			String translationEntityGuid = VnicRuntime.getGOTransGuid(vnicMk.getKey());
			vnicRuntime.setGoTransEntity(sessionUtils.createRef(customerId, translationEntityGuid,
			        ObjectType.VNIC_GO_TRANSLATION_ENTITY));
			vnicRuntime.setFwTransEntity(sessionUtils.createRef(customerId, VnicRuntime.getFWTransGuid(vnicMk.getKey()),
			        ObjectType.VNIC_FW_TRANSLATION_ENTITY));
			session.store(this.customerId, BaseCoreEntity.PropertyName._runtime.name(), vnicRuntime, this.debugContext);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}

	}

	private void setUplinkTeamingPolicy(VnicRuntime vnicRuntime, DVPort port) {
		// If the port reports no policy, any policy already on the runtime is kept.
		if (port.getUplinkTeamingPolicy() != null) {
			vnicRuntime.setUplinkTeamingPolicy(port.getUplinkTeamingPolicy());
		}
	}

	private VnicRuntime getOrCreateVnicRuntime(String vnicGuid) {
		logger.info("Retrieving vnic runtime for vnic {}", vnicGuid);
		try {
			// Throws rather than returning null, so the caller never adds associations to a
			// runtime it failed to obtain.
			return (VnicRuntime) this.sessionUtils.getOrCreateObject(this.customerId, vnicGuid, ObjectType.VNIC,
			        BaseCoreEntity.PropertyName._runtime.name());
		} catch (Exception ex) {
			logger.error(String.format("Failed to get vnic runtime for vnic %s", vnicGuid), ex);
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * This method prepares a map with key: (hostId, uplink port name) and value: pnic reference
	 * 
	 * @param dvs
	 * @return a map with (hostId, uplink name) as the key and {@link Reference} of pnic as the value.
	 */
	private ConcurrentMap<Pair<String, String>, Reference> createUplinkNameToHostPnicMap(final DVSwitch dvs) {
		// Concurrent map, filled here and then read by the port tasks.
		ConcurrentMap<Pair<String, String>, Reference> uplinkNameHostToPnicMap = new ConcurrentHashMap<>();
		// get all dvports of type pnic
		final Iterable<DVPort> pnicDvports = FluentIterable.from(dvs.getPortList())
		        .filter(input ->
		        {
			        return input != null && input.getConnectee() != null
			                && "pnic"
			                        .equalsIgnoreCase(input.getConnectee().getNicType());
		        });

		for (final DVPort pnicPort : pnicDvports) {
			String nicKey = pnicPort.getConnectee().getNicKey();
			String host = pnicPort.getProxyHost().getVal();
			// Ports without a name have no uplink name to be keyed by and are skipped. If a (host,
			// name) pair repeats, the last reference put wins.
			if (pnicPort.getName() != null) {
				// use uplink name
				String uplinkName = pnicPort.getName();
				// Gives "[<host name extracted from managerId>]-[<host>]-[<nicKey>]"; the
				// reference created from it has type SWITCH_PORT.
				String switchPortGuid = ProgramFunctions.getHostPnicSwitchPortGuid(dvs.getManagerId(),
				        host, nicKey);
				uplinkNameHostToPnicMap
				        .put(Pair.of(host, uplinkName),
				                sessionUtils.createRef(customerId, switchPortGuid,
				                        ObjectType.SWITCH_PORT));
			}
		}

		logger.info("Size of uplinkNameHostToPnicMap is {}", uplinkNameHostToPnicMap.size());
		return uplinkNameHostToPnicMap;
	}
}

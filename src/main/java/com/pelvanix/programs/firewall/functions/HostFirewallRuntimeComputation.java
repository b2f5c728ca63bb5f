/*
 * Tracks which firewall each host runtime points to and what state that host's firewall rules are
 * in, and builds the trigger messages that drive this work. Firewall-host add, update and delete
 * messages enter through processHostRuntimes, which edits each host's set of associated firewalls
 * and then recomputes it: one firewall is chosen, the host's rule version is compared with the
 * firewall's published version to set the state, the host runtime is stored, and a host-VMs
 * trigger is appended to the caller's list. diffFirewallVersionRuntimeInfos compares two snapshots
 * of a firewall's per-host version infos and builds add, delete and update messages of the types
 * processHostRuntimes accepts. getAssociatedFirewall separately finds a host's firewall through
 * the host's VC. All data is read from and written to the given session.
 */
package com.pelvanix.programs.firewall.functions;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.core.FirewallVersionRuntimeInfo;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.FirewallHostsUpdateProto;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostFirewallRuntimeComputation {

	public final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Finds the firewall tied to the host's VC that has version info for this host. Returns null
	 * when none matches or when any lookup fails.
	 */
	public ModelKey getAssociatedFirewall(HostData host, ISession m_session) {
		ModelKey hostMk = host.getModelKey();
		ModelKey vcMk = host.getManager().getModelKey();
		try {

			VmwareUtils vmwareUtils = new VmwareUtils(m_session);
			SessionUtils sessionUtils = new SessionUtils(m_session);

			Set<ModelKey> fwMks = vmwareUtils.getVCAssociatedFirewalls(vcMk);
			// Several firewalls on one VC only cause a warning; selection still goes ahead over
			// all of them.
			if(fwMks.size() > 1) {
				logger.warn("VC {} is associated with multiple firewalls {}", vcMk, fwMks);
			}
			Iterable<FirewallRuntime> fwRuntimes = sessionUtils.<FirewallRuntime>getEntities(fwMks, BaseCoreEntity.PropertyName._runtime.name()).get();

			// Takes the first runtime that has an entry for the host, so with several matches the
			// result follows the iteration order of the fetched entities.
			return Lists.newArrayList(fwRuntimes).stream()
					.filter(fwRuntime -> fwRuntime.getFirewallVersionInfoFor(hostMk) != null)
					.map(fwRuntime -> fwRuntime.getModelKey())
					.findFirst().orElse(null);
		}
		catch(Exception e) {
			logger.error("Error while fetching associated firewalls for host {}", hostMk, e);
		}
		return null;
	}

	/**
	 * Picks one firewall for the host from its associated firewalls, sets the firewall state,
	 * stores the host runtime and appends one trigger message to retSdms. The host is stored even
	 * when no firewall is chosen.
	 */
	public void computeFirewallRuntimeWithinHostRuntime(HostRuntime hostRuntime,
			ISession session, List<SelfDescribingMessageDO> retSdms) {
		if(null == hostRuntime) {
			logger.error("Null hostRuntime received. returning");
			return;
		}
		// AWS hosts are left alone: nothing is stored and no message is added.
		if(ObjectType.AWS_HOST.getNumber() == hostRuntime.getModelKey().getObjectType()) {
			return;
		}
		try {
			/*
			1. Select based on lowest firewall.key
			2. Filter out all associated firewalls which belong to NSX-MGR using policy architecture
			*/
			Reference selectedFirewall = null;
			Set<Reference> associatedFirewallRuntimes = hostRuntime.getAssociatedFirewallRuntimes();
			for(Reference fwRef : CollectionUtils.emptyIfNull(associatedFirewallRuntimes)) {
				// Policy-manager firewalls whose VCs run NSX-T with policy are never candidates. A
				// failed check counts as not excluded, so that firewall stays in the race.
				if(isPolicyManagerWithNsxt(fwRef.getModelKey(), session)) {
					continue;
				}
				if(selectedFirewall == null) {
					selectedFirewall = fwRef;
				}
				else {
					// Choose the firewall with lesser key
					if(selectedFirewall.getModelKey().getKey().compareTo(fwRef.getModelKey().getKey()) >
							0 ) {
						selectedFirewall = fwRef;
					}
				}
			}
			// Null when the set is empty or every entry was skipped; computeFirewallState then
			// sets UNINSTALLED.
			hostRuntime.setFirewallRuntime(selectedFirewall);

		    // Runs before store so the new state is written in the same store as the new
		    // reference.
		    computeFirewallState(hostRuntime, session);
			session.store(hostRuntime.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._runtime.name() , hostRuntime,
					DebugContext.create(this.getClass().getSimpleName()));

			retSdms.add(getHostVMsFirewallRuntimeComputationTriggerSDM(hostRuntime.getModelKey(),
					this.getClass().getSimpleName(), session.getSessionInitTime(), MessageTypeHelper.getMessageTypeForHostVMsFirewallRuntimeComputationTrigger()
			));
		}catch (Exception e){
			logger.error("Failed to set FW From Associated Firewalls in hostKey {}",hostRuntime.getModelKey().getKey());
			// Wrapping and rethrowing aborts the caller's loop in processHostRuntimes, so later
			// hosts in that batch are not processed and no messages are returned.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Sets the host's firewall state from the firewall chosen above. ACTIVE when the host's
	 * version equals the published one. A first mismatch gives SUSPECT_RULES_STALE, and a mismatch
	 * while already SUSPECT_RULES_STALE or OLD_RULES gives OLD_RULES.
	 */
	private void computeFirewallState(HostRuntime hostRuntime, ISession session) {
		try {
			logger.info("Inside HostFirewallRuntimeComputation for hostKey: "+hostRuntime.getModelKey().getKey());
			ModelKey fwModelKey = hostRuntime.getFirewallRuntime() == null ? null : hostRuntime.getFirewallRuntime().getModelKey();
			FirewallRuntime fwRuntime = null;
			if(null != fwModelKey) {
				fwRuntime = (FirewallRuntime) session.get(fwModelKey, BaseCoreEntity.PropertyName._runtime.name()).get();
			}
			FirewallVersionRuntimeInfo firewallVersionRuntimeInfo = null;
			if(fwRuntime != null) {
				firewallVersionRuntimeInfo = fwRuntime.getFirewallVersionInfoFor(hostRuntime.getModelKey());
			}
			// Reached when no firewall was chosen, its runtime could not be read, or it has no
			// entry for this host.
			if(firewallVersionRuntimeInfo==null){
				hostRuntime.setFirewallState(HostFirewallState.UNINSTALLED);
				return;
			}
			// The firewall's entry for its own model key supplies the published version.
			FirewallVersionRuntimeInfo fwFWStatus = fwRuntime.getFirewallVersionInfoFor(fwRuntime.getModelKey());
			logger.info("Firewall Runtime: {}, fwFWStatus: {}", fwRuntime, fwFWStatus);
			long publishedFwVersion = fwFWStatus.getVersion();
			// A zero published version is replaced by the highest version the firewall holds for
			// clusters and hosts.
			if(publishedFwVersion==0) {
				// Fall back to the highest version published to clusters or hosts
				publishedFwVersion = fwRuntime.getMaxPublishedVersion(
						Sets.newHashSet(ObjectType.CLUSTER, ObjectType.HOST));
			}
			// A result of -1 leaves the host state as it was. The caller still stores the
			// reference set during selection.
			if(publishedFwVersion!=-1) {
				// Swaps the plain reference for one built from the runtime, with its name.
				hostRuntime.setFirewallRuntime(Reference.createRuntimeRefWithName(fwRuntime));
				HostFirewallState oldState = hostRuntime.getFirewallState();
				long hostFwVersion = firewallVersionRuntimeInfo.getVersion();
				if(publishedFwVersion == hostFwVersion){
					hostRuntime.setFirewallState(HostFirewallState.ACTIVE);
					return;
				}
				logger.warn("Host fw version {} does not match with published fw version {}", hostFwVersion,
						publishedFwVersion);

				// Example: published 5, host 4. A host that was ACTIVE becomes
				// SUSPECT_RULES_STALE. If the next run still sees 4, it becomes OLD_RULES. Once
				// the host reports 5, it returns to ACTIVE.
				if(oldState == HostFirewallState.SUSPECT_RULES_STALE || oldState == HostFirewallState.OLD_RULES) {
					logger.warn("Host fw version {} does not match with published fw version {} for two consecutive run," +
									"putting it in stale state", hostFwVersion,
							publishedFwVersion);
					hostRuntime.setFirewallState(HostFirewallState.OLD_RULES);
				}else {
					logger.warn("Host fw version {} does not match with published fw version {}, putting it in suspect " +
							"state", hostFwVersion, publishedFwVersion);
					hostRuntime.setFirewallState(HostFirewallState.SUSPECT_RULES_STALE);
				}
			}
			else{
				logger.error("No cluster or host has firewall status as published, not calculating firewall states in " +
						"this run");
				return;
			}
		}catch (Exception e){
			logger.error("Failed to set FW State in hostKey"  , e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Applies one firewall-host message to each listed host. Add and Update both associate the
	 * firewall, Delete removes it, and any other type changes nothing. Returns absent when no host
	 * produced a trigger.
	 */
	public Optional<ImmutableList<SelfDescribingMessageDO>> processHostRuntimes(ModelKey fwModelKey, Set<ModelKey> hostMKs,
			String inputSDMType, ISession session) {
		List<SelfDescribingMessageDO> retSdms = new ArrayList<>();

		if (MessageTypeHelper.isAdd(inputSDMType) || MessageTypeHelper.isUpdate(inputSDMType)) {
			for (ModelKey hostMK : hostMKs) {
				associateFirewallWithHost(hostMK, fwModelKey, session, retSdms);
			}
		} else if (MessageTypeHelper.isDelete(inputSDMType)) {
			for (ModelKey hostMK : hostMKs) {
				deleteFirewallFromHost(hostMK, fwModelKey, session,retSdms);
			}
		}

		// Absent rather than an empty list when nothing was produced, including when every host
		// runtime was missing.
		return (retSdms.size() == 0) ? Optional.absent(): Optional.of(ImmutableList.copyOf(retSdms));
	}

	/**
	 * Both runtimes must exist; if either is missing, the host is skipped without recomputation or
	 * a message.
	 */
	private void associateFirewallWithHost(ModelKey hostKey, ModelKey fwModelKey, ISession session,
			List<SelfDescribingMessageDO> retSdms) {
		try {
			HostRuntime hostRuntime = (HostRuntime) session.get(hostKey, BaseCoreEntity.PropertyName._runtime.name()).get();
			if(hostRuntime == null) {
				logger.info("Could not retrieve host runtime for {}", hostKey);
				return;
			}
			FirewallRuntime fwRuntime = (FirewallRuntime) session.get(fwModelKey, BaseCoreEntity.PropertyName._runtime.name()).get();
			if(fwRuntime == null) {
				logger.info("Could not retrieve firewall runtime for {}", fwModelKey);
				return;
			}
			// The association gets a named runtime reference, which is why the firewall runtime
			// must be read first.
			hostRuntime.addAssociatedFirewallRuntime(Reference.createRuntimeRefWithName(fwRuntime));
			computeFirewallRuntimeWithinHostRuntime(hostRuntime, session, retSdms);
		}catch (Exception e){
			logger.error("Failed to associate FW {} With Host {}",fwModelKey,hostKey);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Unlike association, the firewall runtime is not read here, so removal goes ahead even if
	 * that runtime no longer exists.
	 */
	private void deleteFirewallFromHost(ModelKey hostKey, ModelKey fwModelKey, ISession session,
			List<SelfDescribingMessageDO> retSdms) {
		try {
			HostRuntime hostRuntime = (HostRuntime) session.get(hostKey, BaseCoreEntity.PropertyName._runtime.name()).get();
			if(hostRuntime == null) {
				logger.info("Could not retrieve host runtime for {}", hostKey);
				return;
			}
			// Removal is matched against a reference built only from the model key.
			hostRuntime.removeAssociatedFirewallRuntime(new Reference(fwModelKey));
			computeFirewallRuntimeWithinHostRuntime(hostRuntime, session, retSdms);
		}catch (Exception e){
			logger.error("Failed to delete FW {} from Host {}",fwModelKey,hostKey);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * True only for a policy-manager firewall whose manager maps to at least one VC that
	 * ModelUtils reports as NSX-T with policy.
	 */
	private boolean isPolicyManagerWithNsxt(ModelKey fwModelKey, ISession session) {
		try {
			if(fwModelKey.getObjectType() != ObjectType.POLICYMANAGER_FIREWALL_VALUE) {
				return false;
			}
			FirewallRuntime fwRuntime = (FirewallRuntime) session.get(fwModelKey, BaseCoreEntity.PropertyName._runtime.name()).get();
			ModelKey policyMgr = fwRuntime.getManager().getModelKey();
			Set<VCManager> vcs = new PolicyManagerMappingFunctions(session)
					.getVCManagersForPolicy(policyMgr.getCustomerId(), policyMgr);
			// A null or empty VC set gives false.
			if(!NullOrEmpty.isFalse(vcs)) {
				return false;
			}
			return vcs.stream().anyMatch(ModelUtils::isNsxtWithPolicyVC);
		}
		catch (Exception e) {
			logger.info("Exception in isPolicyManagerWithNsxt ", e);
			// Errors give false and are logged at info level, so such firewalls stay selectable.
			return false;
		}
	}

	/**
	 * Addition, deletion and update builders differ only in message type; the customer id comes
	 * from the firewall's key.
	 */
	public SelfDescribingMessageDO getFirewallHostsAdditionSDM(ModelKey firewallMK, Set<ModelKey> hosts, String sourceId, long ts) {
		return getFirewallHostsTriggerSDM(firewallMK.getCustomerId(), firewallMK, hosts, sourceId , ts,
				MessageTypeHelper.getMessageTypeForFirewallHostAddition());
	}

	private SelfDescribingMessageDO getFirewallHostsDeletionSDM(ModelKey firewallMK, Set<ModelKey> hosts, String sourceId, long ts) {
		return getFirewallHostsTriggerSDM(firewallMK.getCustomerId(), firewallMK, hosts, sourceId , ts,
				MessageTypeHelper.getMessageTypeForFirewallHostDeletion());
	}

	private SelfDescribingMessageDO getFirewallHostsUpdateSDM(ModelKey firewallMK, Set<ModelKey> hosts, String sourceId, long ts) {
		return getFirewallHostsTriggerSDM(firewallMK.getCustomerId(), firewallMK, hosts, sourceId , ts,
				MessageTypeHelper.getMessageTypeForFirewallHostUpdate());
	}

	/**
	 * Builds a message whose payload carries the firewall key and the host keys. Host object ids
	 * and object types are two parallel lists, so index i in one matches index i in the other.
	 */
	private SelfDescribingMessageDO getFirewallHostsTriggerSDM(int customerId, ModelKey firewallMK, Set<ModelKey> hosts, String sourceId, long ts, String messageType) {
		FirewallHostsUpdateProto.Builder firewallHostsUpdateProtoBuilder = FirewallHostsUpdateProto.newBuilder();
		firewallHostsUpdateProtoBuilder.setFirewallModelKey(ModelKeyProto.newBuilder()
				.setCustomerId(firewallMK.getCustomerId())
				.setObjectType(ObjectType.valueOf(firewallMK.getObjectType()))
				.setObjectId(firewallMK.getObjectId())
				.build());

		ModelKeys.Builder hostModelKeysBuilder = ModelKeys.newBuilder();
		// One customer id covers the whole host list; per-host customer ids are not carried.
		hostModelKeysBuilder.setCustomerId(customerId);
		for(ModelKey mk: hosts) {
			hostModelKeysBuilder.addObjectId(mk.getObjectId());
			hostModelKeysBuilder.addObjectType(ObjectType.valueOf(mk.getObjectType()));
		}
		firewallHostsUpdateProtoBuilder.setHostModelKeys(hostModelKeysBuilder.build());

		// Every firewall-hosts message carries the same constant hash key, while host-VMs triggers
		// use the host's own key.
		return SelfDescribingMessageDO.newBuilder()
				.setType(messageType)
				.setSourceId(sourceId)
				.setCustomerId(customerId)
				.setHashKey("HostFirewallRuntimeComputeStreamProcessor")
				.setTimestamp(ts)
				.addPayloads(firewallHostsUpdateProtoBuilder.build().toByteString())
				.build();
	}

	/**
	 * Builds the per-host trigger whose payload is the host's model key as customer, object type
	 * and object id.
	 */
	private SelfDescribingMessageDO getHostVMsFirewallRuntimeComputationTriggerSDM(ModelKey hostMK, String sourceId, long ts, String messageType) {
		ModelKeyDO.Builder hostModelKeyBuilder = ModelKeyDO.newBuilder();
		hostModelKeyBuilder.setCid(hostMK.getCustomerId());
		hostModelKeyBuilder.setOt(hostMK.getObjectType());
		hostModelKeyBuilder.setOid(hostMK.getObjectId());
		return SelfDescribingMessageDO.newBuilder()
				.setType(messageType)
				.setSourceId(sourceId)
				.setCustomerId(hostMK.getCustomerId())
				.setHashKey(hostMK.getKey())
				.setTimestamp(ts)
				.addPayloads(hostModelKeyBuilder.build().toByteString())
				.build();
	}

	/**
	 * Compares old and new per-host version infos of one firewall and returns up to three
	 * messages: deletion, addition and update, in that order, each only when its set is non-empty.
	 * Entries for non-host elements are ignored.
	 */
	public List<SelfDescribingMessageDO> diffFirewallVersionRuntimeInfos(ModelKey firewallMK,
			Set<FirewallVersionRuntimeInfo> oldSet,
			Set<FirewallVersionRuntimeInfo> newSet,
			String sourceId, IReadSession session) {
		long ts = session.getSessionInitTime();
		List<SelfDescribingMessageDO> retVal = new ArrayList<>();
		if (null == firewallMK) {
			return retVal;
		}

		// Collectors.toMap throws if two entries share a host model key.
		Map<ModelKey, FirewallVersionRuntimeInfo> oldHostToFirewallVersionRuntimeInfoMap =
				CollectionUtils.<FirewallVersionRuntimeInfo>emptyIfNull(oldSet).stream()
						.filter( input -> input.getElement().getModelKey().getObjectType() == ObjectType.HOST_VALUE)
						.collect(Collectors.toMap(input -> input.getElement().getModelKey(), input -> input));

		Map<ModelKey, FirewallVersionRuntimeInfo> newHostToFirewallVersionRuntimeInfoMap =
				CollectionUtils.<FirewallVersionRuntimeInfo>emptyIfNull(newSet).stream()
						.filter( input -> input.getElement().getModelKey().getObjectType() == ObjectType.HOST_VALUE)
						.collect(Collectors.toMap(input -> input.getElement().getModelKey(), input -> input));

		Set<ModelKey> oldHosts = oldHostToFirewallVersionRuntimeInfoMap.keySet();
		Set<ModelKey> newHosts = newHostToFirewallVersionRuntimeInfoMap.keySet();

		// Example: old {H1, H2}, new {H2, H3}. Deleted is {H1}, added is {H3} and common is {H2}.
		// H2 counts as updated only if its two infos are not equal.
		Set<ModelKey> deletedHosts = Sets.difference(oldHosts, newHosts);
		// Copied so it can grow below. commonHosts is a live view that subtracts this set, so it
		// must be read before the set is extended.
		Set<ModelKey> addedHosts = new HashSet<>(Sets.difference(newHosts, oldHosts));
		Set<ModelKey> commonHosts = Sets.difference(newHosts, addedHosts);
		Set<ModelKey> updatedHosts = new HashSet<>();

		if(NullOrEmpty.isFalse(commonHosts)) {
			Set<ModelKey> unprocessedHosts = new HashSet<>(commonHosts);
			// Hosts whose info changed go to updated. The rest remain unprocessed and are checked
			// next.
			for(ModelKey host: commonHosts) {
				// Check for changes in state
				if (!Objects.equals(oldHostToFirewallVersionRuntimeInfoMap.get(host),
						newHostToFirewallVersionRuntimeInfoMap.get(host))) {
					updatedHosts.add(host);
					unprocessedHosts.remove(host);
				}
			}
			try {
				// Reads each unchanged host's runtime without blocking. The host's key is kept
				// only when its state is UNKNOWN.
				List<ListenableFuture<ModelKey>> futures = unprocessedHosts.stream().map(mk -> Futures.transform
						(session.get(mk, BaseCoreEntity.PropertyName._runtime.name()),
						(result) -> {
							HostRuntime hostRuntime = (HostRuntime) result;
							if (hostRuntime != null && hostRuntime.getFirewallState() == HostFirewallState.UNKNOWN) {
								return hostRuntime.getModelKey();
							} else {
								return null;
							}
						}, MoreExecutors.directExecutor())).collect(Collectors.toList());

				// successfulAsList yields null for failed reads, and those nulls are dropped along
				// with hosts that are not UNKNOWN.
				unprocessedHosts = Futures.successfulAsList(futures).get().stream().filter(Objects::nonNull)
						.collect(Collectors.toSet());
				if (!unprocessedHosts.isEmpty()) {
					logger.info("Unprocessed hosts found - {}", unprocessedHosts);
					// Unchanged hosts still in UNKNOWN state are sent again as additions.
					addedHosts.addAll(unprocessedHosts);
				}
			} catch (Exception e) {
				// On failure, unchanged hosts are simply not re-added; the other messages are
				// still built.
				logger.error("Error while fetching unprocessed host modelKeys", e);
			}
		}

		if(NullOrEmpty.isFalse(deletedHosts)) {
			logger.debug("Deleted hosts found - {}", deletedHosts);
			retVal.add(getFirewallHostsDeletionSDM(firewallMK, deletedHosts, sourceId, ts));
		}
		if(NullOrEmpty.isFalse(addedHosts)) {
			logger.debug("Added hosts found - {}", addedHosts);
			retVal.add(getFirewallHostsAdditionSDM(firewallMK, addedHosts, sourceId, ts));
		}
		if(NullOrEmpty.isFalse(updatedHosts)) {
			logger.debug("Updated hosts found - {}", updatedHosts);
			retVal.add(getFirewallHostsUpdateSDM(firewallMK, updatedHosts, sourceId, ts));
		}
		return retVal;
	}

	/**
	 * Builds the message type strings, for example "FirewallHosts." + "Add." + "Trigger", which
	 * gives FirewallHosts.Add.Trigger.
	 */
	private static class MessageTypeHelper {
		private static final String DELIMITER = ".";
		private static final String PREFIX_HOST_VMS_FIREWALL_RUNTIME = "HostVMsFirewallRuntime." ;
		private static final String PREFIX = "FirewallHosts." ;
		private static final String ADD =  "Add.";
		private static final String DELETE = "Delete.";
		private static final String UPDATE = "Update.";
		private static final String TRIGGER = "Trigger";

		static String getMessageTypeForFirewallHostAddition() {
			return PREFIX + ADD + TRIGGER ;
		}

		static String getMessageTypeForFirewallHostDeletion() {
			return PREFIX + DELETE + TRIGGER ;
		}

		static String getMessageTypeForFirewallHostUpdate() {
			return PREFIX + UPDATE + TRIGGER ;
		}

		static String getMessageTypeForHostVMsFirewallRuntimeComputationTrigger() {
			return PREFIX_HOST_VMS_FIREWALL_RUNTIME + UPDATE + TRIGGER ;
		}

		/**
		 * Exact string matches, so a null or differently cased type matches none of the checks.
		 */
		private static boolean isAdd(String msgType) {
			return getMessageTypeForFirewallHostAddition().equals(msgType);
		}

		private static boolean isDelete(String msgType) {
			return getMessageTypeForFirewallHostDeletion().equals(msgType);
		}

		private static boolean isUpdate(String msgType) {
			return getMessageTypeForFirewallHostUpdate().equals(msgType);
		}
	}
}

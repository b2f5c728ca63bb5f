/*
 * Keeps endpoint IP entities (EIPs) in step with the network interfaces (NICs) that carry each IP
 * address. An EIP is keyed by a guid built from one IP address and the object id of a layer-3
 * domain. Each entry point works out which IPs or domains changed for a NIC or a layer-2 network,
 * then adds or removes NIC references in the matching EIPs. Touched EIPs and NICs are staged in
 * two instance maps and flushed by storeEIPs and then storeNics; an EIP left with no NICs also
 * adds a delete message to the shared sdms list that every entry point returns. Each add or remove
 * is also applied to versions of the EIP stored after the session time, and updateOrCreateEip
 * separately stores a whole EIP and throttles per-customer activity records.
 */
package com.pelvanix.programs.eip;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSHostData;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.cloud.CloudUtils;
import com.pelvanix.model.cloud.CloudVendorType;
import com.pelvanix.model.cloud.azure.core.AzureNetworkInterface;
import com.pelvanix.model.cloud.azure.core.AzureVirtualNetwork;
import com.pelvanix.model.cloud.core.CloudHost;
import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.cloud.core.CloudVirtualMachine;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpMembership;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Activity;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.FeatureControlFlags;
import com.pelvanix.programs.store.vmware.vcenter.mapper.HostMapper;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.common.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointIpEntityService {
	/**
	 * Cap on NIC references per EIP: addNic logs and skips a NIC once an EIP already holds five,
	 * so a sixth NIC sharing the same IP in the same domain is never linked.
	 */
	@VisibleForTesting
	static final int MAX_ALLOWED_NICS_IN_EIP = 5;
	public static final String EIP_SDM = "com.pelvanix.model.eip";
	public static final String EIP_HASH_PREFIX = "EIP_SDM_PART_";
	/**
	 * 38 hours in seconds, 136800; updateOrCreateEip writes an activity record for a given EIP at
	 * most once in this window, unless the 8-hour gate returns first.
	 */
	private static final int ACTIVITY_THROTTLING_SEC = (int) TimeUnit.HOURS.toSeconds(38);
	/**
	 * Per customer id, maps an EIP object id to the epoch second of its last stored activity; the
	 * linked map keeps insertion order so record can evict the oldest entry.
	 */
	private Map<Integer, Long2IntLinkedOpenHashMap> activityUpdates = new ConcurrentHashMap<>();
	/**
	 * Per customer id, maps an EIP object id to the epoch second of the last updateOrCreateEip
	 * call that got past the 8-hour gate.
	 */
	private Map<Integer, Long2IntLinkedOpenHashMap> recentCalls = new ConcurrentHashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(EndpointIpEntityService.class);

	private final ISession session;
	private final List<SelfDescribingMessageDO> sdms;
	/**
	 * EIPs touched while this instance lives, keyed by guid; getEip reads through it so repeated
	 * changes to one guid share one object, and storeEIPs writes every entry.
	 */
	private final Map<String, EndpointIPEntity> guidToEipMap;
	private final SessionUtils sessionUtils;
	private final InventoryUtils inventoryUtils;
	private final DebugContext debugContext;
	/**
	 * NICs read through getNic with staging on, plus NICs that repairEndpoint changes; getNic
	 * returns these in-memory copies first and storeNics writes all of them back.
	 */
	private final Map<ModelKey, NumberedNetworkInterface> modelKeyToNics;
	/**
	 * Admin-domain guid to model key, filled by getDomainFromGuid; the key is the guid alone and
	 * entries are never removed.
	 */
	private final Map<String, ModelKey> l3GuidToMkCache = new ConcurrentHashMap<>();
	private final Layer3DomainHelper layer3DomainHelper;
	private final Layer3DomainUtils layer3DomainUtils;
	/**
	 * Maps (read timestamp, layer-2 key) to the layer-3 domain in force at that time; the
	 * timestamp in the key makes a lookup at another session time load again, and size is capped
	 * at 1000.
	 */
	private final LoadingCache<Pair<Long, ModelKey>, ModelKey> l2ToL3MkCache;
	private final CloudUtils cloudUtils;
	/**
	 * Property group name used for every read and store in this class.
	 */
	static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

	/**
	 * Stays null when loading fails in the constructor; getFlagToSetSGsAndIPSetOnEIP then treats
	 * the feature as enabled.
	 */
	private FeatureControlFlags featureControlFlags;

	public EndpointIpEntityService(final int customerId, final ISession session,
			DomainUniqueIdService domainUniqueIdService) {
		Preconditions.checkNotNull(session, "Session");

		this.layer3DomainUtils = new Layer3DomainUtils(customerId, session, domainUniqueIdService);
		this.session = session;
		this.layer3DomainHelper = Layer3DomainHelper.getInstance(session.getConfigStore());
		this.sessionUtils = new SessionUtils(session);
		this.inventoryUtils = new InventoryUtils(session);
		this.sdms = Lists.newArrayList();
		this.guidToEipMap = Maps.newHashMap();
		this.modelKeyToNics = Maps.newHashMap();
		this.debugContext = DebugContext.create(getClass().getName());

		// A failure to load feature flags is only logged, so the service still works with the
		// default flag value.
		try {
			featureControlFlags = FeatureControlFlags
					.getInstance(PolicyManager.loadFromSystemProperties(session.getConfigStore()));
		} catch (Exception e) {
			logger.error("Error in creating featureControlFlags for cid {}", customerId, e);
		}
		// The loader reads the layer-2 network as of the timestamp in the key and picks its
		// extended layer-3 domain first, then its own layer-3 domain, and falls back to the
		// customer's default domain when the network or both domains are absent.
		this.l2ToL3MkCache = CacheBuilder.newBuilder().maximumSize(1000).build(
				new CacheLoader<Pair<Long, ModelKey>, ModelKey>() {
					@Override
					public ModelKey load(Pair<Long, ModelKey> tsMk) throws Exception {
						long ts = tsMk.getLeft();
						ModelKey l2Mk = tsMk.getRight();
						int customerId = l2Mk.getCustomerId();
						Layer2Network l2 = ConfigStoreUtils
								.retrieveCanonicalObjectAsync(session.getConfigStore(), l2Mk, Layer2Network.class, ts)
								.get();
						if (l2 == null) {
							return EndpointIpEntityService.this.layer3DomainHelper.getDefaultDomain(customerId);
						}
						if (l2.getExtendedL3Domain() != null) {
							return l2.getExtendedL3Domain().getModelKey();
						}
						return l2.getLayer3Domain() == null 
								? EndpointIpEntityService.this.layer3DomainHelper.getDefaultDomain(customerId)
								: l2.getLayer3Domain().getModelKey();
					}
				});

		this.cloudUtils = new CloudUtils();
	}

	/**
	 * Passing an empty set makes the full overload use every NIC of the layer-2 network.
	 */
	public final List<SelfDescribingMessageDO> processLayer2L3DomainChange(final ModelKey layer2Mk,
			@Nullable final ModelKey oldL3DomainMK, @Nullable final ModelKey newL3DomainMK) {
		return processLayer2L3DomainChange(layer2Mk, oldL3DomainMK, newL3DomainMK, Collections.emptySet());
	}

	/**
	 * Moves the NICs of one layer-2 network between the EIPs of the old and new layer-3 domains,
	 * then stores staged EIPs and NICs; returns the sdms list, unchanged when the network is
	 * absent or both domains are null.
	 */
	public final List<SelfDescribingMessageDO> processLayer2L3DomainChange(final ModelKey layer2Mk,
			@Nullable final ModelKey oldL3DomainMK, @Nullable final ModelKey newL3DomainMK,
			Set<Reference> addedNicRefs) {
		Preconditions.checkNotNull(layer2Mk, "Layer2ModelKey");
		logger.info("Process layer2 layer3 change for layer2={}, oldLayer3={}, newLayer3={}, addedNicRefs size {}",
				layer2Mk, oldL3DomainMK, newL3DomainMK, addedNicRefs.size());

		try {
			Layer2Network layer2Network = session.<Layer2Network>get(layer2Mk, CANONICAL).get();
			if (layer2Network == null) {
				logger.info("Layer2Network {} is null", layer2Mk);
				return sdms;
			}

			int customerId = layer2Mk.getCustomerId();
			// A null or empty set means all NICs referenced by the layer-2 network are processed.
			if (NullOrEmpty.isTrue(addedNicRefs)) {
				addedNicRefs = layer2Network.getNumberedNetworkInterfaces();
			}
			// New only: link to new-domain EIPs. Old only: unlink from old-domain EIPs. Same
			// domain: link again, which adds nothing already present because addNic checks for an
			// existing reference. Different: unlink from old, then link under new, since the EIP
			// guid includes the domain id.
			if (oldL3DomainMK == null && newL3DomainMK == null) {
				logger.info("Both old and new layer3 is null for layer2Mk {}", layer2Mk);
				return sdms;

			} else if (oldL3DomainMK == null) {
				addEIPInNIcForLayer2(layer2Mk, customerId, newL3DomainMK, addedNicRefs);
			} else if (newL3DomainMK == null) {
				removeEIPInNIcForLayer2(layer2Mk, customerId, oldL3DomainMK, addedNicRefs);
			} else if (oldL3DomainMK.equals(newL3DomainMK)) {
				addEIPInNIcForLayer2(layer2Mk, customerId, newL3DomainMK, addedNicRefs);
			} else {
				removeEIPInNIcForLayer2(layer2Mk, customerId, oldL3DomainMK, addedNicRefs);
				addEIPInNIcForLayer2(layer2Mk, customerId, newL3DomainMK, addedNicRefs);
			}
			// EIPs are stored before NICs, and storing EIPs also appends delete messages for EIPs
			// with no NICs left.
			storeEIPs(customerId);
			storeNics(customerId);

		} catch (Exception e) {
			logger.error("Error in processing layer2 {}", layer2Mk, e);
			// Any failure is rethrown unchecked, so nothing staged after the failing step is
			// stored by this call.
			throw Throwables.propagate(e);
		}

		return sdms;
	}

	/**
	 * Walks VPC to host to its virtual machines to their vNICs and force-processes each vNIC, so
	 * every current IP is linked again under the domain now derived for the VPC, not only IPs
	 * added since the previous version.
	 */
	public final List<SelfDescribingMessageDO> handleVpcCreate(ModelKey vpcMk) {
		try {
			AWSVPC awsvpc = session.<AWSVPC>get(vpcMk, CANONICAL).get();
			if (awsvpc != null && awsvpc.getHost() != null) {
				AWSHostData host = session.<AWSHostData>get(awsvpc.getHost().getModelKey(), CANONICAL).get();
				if (host != null && NullOrEmpty.isFalse(host.getVirtualMachines())) {
					for (Reference vmRef : CommonUtils.removeNulls(host.getVirtualMachines())) {
						AWSInstanceData vm = session.<AWSInstanceData>get(vmRef.getModelKey(), CANONICAL).get();
						if (vm != null && NullOrEmpty.isFalse(vm.getVnics())) {
							for (Reference vnicRef : CommonUtils.removeNulls(vm.getVnics())) {
								processNic(vnicRef.getModelKey(), true);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in processing vpc create event={}", vpcMk, e);
			throw Throwables.propagate(e);
		}
		return sdms;
	}

	/**
	 * Same walk as handleVpcCreate for a generic cloud network: network to host to VMs to vNICs,
	 * each force-processed.
	 */
	public final List<SelfDescribingMessageDO> handleCloudNetworkCreate(ModelKey cloudNetworkMk) {
		try {
			CloudNetwork cloudNetwork = session.<CloudNetwork>get(cloudNetworkMk, CANONICAL).get();
			if (cloudNetwork != null && cloudNetwork.getHost() != null) {
				CloudHost host = session.<CloudHost>get(cloudNetwork.getHost().getModelKey(), CANONICAL).get();
				if (host != null && NullOrEmpty.isFalse(host.getVirtualMachines())) {
					for (Reference vmRef : CommonUtils.removeNulls(host.getVirtualMachines())) {
						CloudVirtualMachine vm = session.<CloudVirtualMachine>get(vmRef.getModelKey(), CANONICAL).get();
						if (vm != null && NullOrEmpty.isFalse(vm.getVnics())) {
							for (Reference vnicRef : CommonUtils.removeNulls(vm.getVnics())) {
								processNic(vnicRef.getModelKey(), true);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in processing cloud network create event={}", cloudNetworkMk, e);
			throw Throwables.propagate(e);
		}
		return sdms;

	}
	
	/**
	 * Handles only the IPs that differ from the NIC's version just before the session time.
	 */
	public final List<SelfDescribingMessageDO> handleNicCreate(final ModelKey nicMk) {
		return processNic(nicMk, false);
	}

	public final List<SelfDescribingMessageDO> handleNicIpChange(final ModelKey nicMk) {
		return processNic(nicMk, false);
	}

	/**
	 * Force mode: every current IP of the NIC is linked again, not only the added ones.
	 */
	public final List<SelfDescribingMessageDO> processNicBackup(final ModelKey nicMk) {
		return processNic(nicMk, true);
	}

	/**
	 * Compares the NIC just before the session time with the current NIC, both in IPs and in admin
	 * domain, and updates EIPs to match before storing everything staged.
	 */
	private List<SelfDescribingMessageDO> processNic(final ModelKey nicMk, boolean forceProcess) {
		Preconditions.checkNotNull(nicMk, "Nic ModelKey");
		logger.info("Process nic={}, forceProcess={}", nicMk, forceProcess);
		try {
			int customerId = nicMk.getCustomerId();
			NumberedNetworkInterface currentNic = getNic(nicMk);
			// A read session one millisecond before this session's start time gives the NIC state
			// before the change being handled.
			IReadSession readSessionAtOldTime = SessionFactory.getInstance().getReadSession(session.getConfigStore(),
					session.getSessionInitTime() - 1);
			NumberedNetworkInterface oldNic = readSessionAtOldTime.<NumberedNetworkInterface>get(nicMk, CANONICAL).get();
			if (currentNic == null && oldNic == null) {
				logger.info("Current and old nic {} is null", nicMk);
				return sdms;
			}

			// Set differences give the change; for example old {A, B} and new {B, C} give added
			// {C} and deleted {A}. A NIC absent on one side counts as having no IPs.
			Set<IpAddress> oldIps = oldNic == null ? Collections.emptySet()
					: Sets.newHashSet(oldNic.getIPv4Addresses());
			Set<IpAddress> newIps = currentNic == null ? Collections.emptySet()
					: Sets.newHashSet(currentNic.getIPv4Addresses());
			Set<IpAddress> addedIps = Sets.difference(newIps, oldIps);
			Set<IpAddress> deletedIps = Sets.difference(oldIps, newIps);

			ModelKey oldL3Domain = getAdminDomain(readSessionAtOldTime, nicMk);
			ModelKey newL3Domain = getAdminDomain(session, nicMk);

			logger.info("found oldL3Domain={}, newL3Domain={} for nic={}", oldL3Domain, newL3Domain, nicMk);
			// With an unchanged domain only the IP delta is applied (all new IPs in force mode);
			// with a changed domain every old IP leaves old-domain EIPs and every new IP joins
			// new-domain EIPs, because each EIP guid includes the domain id.
			if (newL3Domain.equals(oldL3Domain)) {
				if (oldNic != null) {
					deletedIps.stream().filter(Objects::nonNull)
							.forEach(ip -> removeNic(customerId, new Reference(nicMk), oldL3Domain, ip));
				}
				if (currentNic != null) {
					// Guids of EIPs that already exist for this NIC's IPs; repairNic uses them to
					// unlink the NIC from staged EIPs of another domain.
					Map<String, ModelKey> eipGuidMks = getIpEntitiesForNic(currentNic.getModelKey());
					if (forceProcess) {
						newIps.stream().filter(Objects::nonNull)
								.forEach(ip -> addNic(customerId, currentNic, newL3Domain, ip, eipGuidMks));
					} else {
						addedIps.stream().filter(Objects::nonNull)
								.forEach(ip -> addNic(customerId, currentNic, newL3Domain, ip, eipGuidMks));
					}
				}
			} else {
				if (oldNic != null) {
					oldIps.stream().filter(Objects::nonNull)
							.forEach(ip -> removeNic(customerId, new Reference(nicMk), oldL3Domain, ip));
				}
				if (currentNic != null) {
					Map<String, ModelKey> eipGuidMks = getIpEntitiesForNic(currentNic.getModelKey());
					newIps.stream().filter(Objects::nonNull)
							.forEach(ip -> addNic(customerId, currentNic, newL3Domain, ip, eipGuidMks));
				}
			}
			storeEIPs(customerId);
			storeNics(customerId);

		} catch (Exception e) {
			logger.error("Error in processing ip change event for nic {}", nicMk);
			throw Throwables.propagate(e);
		}
		return sdms;
	}

	/**
	 * Resolves the NIC's admin domain as seen by the given session: default when the NIC is
	 * absent; for AWS interfaces a domain keyed by the account and VPC vendor id; for Azure
	 * interfaces one keyed by the virtual network guid; otherwise the layer-2 network's domain.
	 */
	private ModelKey getAdminDomain(IReadSession readSession, ModelKey nicMk) throws Exception {
		NumberedNetworkInterface nic = readSession.<NumberedNetworkInterface>get(nicMk, CANONICAL).get();
		if (nic == null) {
			return layer3DomainHelper.getDefaultDomain(nicMk.getCustomerId());
		}
		// 615: AWS interface
		if (nicMk.getObjectType() == ObjectType.AWS_INTERFACE_VALUE) {
			AwsInterface awsVnic = (AwsInterface) nic;
			if (awsVnic.getVpc() != null) {
				AWSVPC vpc = readSession.<AWSVPC>get(awsVnic.getVpc().getModelKey(), CANONICAL).get();
				if (vpc != null && NullOrEmpty.isFalse(vpc.getVendorId())) {
					String vpcAccountId = AWSUtils.getVpcAccountId(session, vpc);

					// Without an account id no AWS flow-context guid can be built, so the default
					// domain is used.
					if (Strings.isNullOrEmpty(vpcAccountId)) {
						logger.error("Unable to fetch account if for AWS Vpc {}, returning default domain",
								vpc.getModelKey());
						return layer3DomainHelper.getDefaultDomain(nicMk.getCustomerId());
					}
					return getDomainFromGuid(nicMk.getCustomerId(),
							GuidUtils.getAwsFlowContextGuid(vpcAccountId, vpc.getVendorId()),
							ObjectType.AWS_FLOW_CONTEXT);
				}
			}
		// 1703: Azure network interface
		} else if (nicMk.getObjectType() == ObjectType.AZURE_NETWORK_INTERFACE_VALUE) {
			AzureNetworkInterface azureVnic = (AzureNetworkInterface) (Object) nic;
			if (azureVnic.getCloudNetwork() != null) {
				AzureVirtualNetwork azureVnet = readSession
						.<AzureVirtualNetwork>get(azureVnic.getCloudNetwork().getModelKey(), CANONICAL).get();
				if (azureVnet != null && NullOrEmpty.isFalse(azureVnet.getObjectGuid())) {
					String azureFlowContextGuid = cloudUtils.getCloudEntityGuid(CloudVendorType.AZURE.name(),
							ObjectType.CLOUD_FLOW_CONTEXT, azureVnet.getObjectGuid());
					return getDomainFromGuid(nicMk.getCustomerId(), azureFlowContextGuid,
							ObjectType.AZURE_FLOW_CONTEXT);
				}
			}
		}

		// Also reached when an AWS or Azure NIC has no usable VPC or virtual network; the cache
		// key uses the read session's time so old and current sessions resolve independently.
		return nic.getLayer2Network() == null 
				? layer3DomainHelper.getDefaultDomain(nicMk.getCustomerId())
				: l2ToL3MkCache.get(Pair.of(readSession.getSessionInitTime(), nic.getLayer2Network().getModelKey()));
	}

	/**
	 * Moves a NIC's IPs between EIPs when the NIC changes layer-2 network; each layer-2 network's
	 * domain is taken from the cache at the session time. A missing NIC or one without IPv4
	 * addresses changes nothing.
	 */
	final List<SelfDescribingMessageDO> processNicLayer2Change(final ModelKey nicMk, @Nullable final ModelKey oldLayer2Mk,
			@Nullable final ModelKey newLayer2Mk) {
		Preconditions.checkNotNull(nicMk, "Nic ModelKey");
		logger.info("Process vnic {}, oldLayer2Mk={}, newLayer2Mk={}", nicMk, oldLayer2Mk, newLayer2Mk);
		if (oldLayer2Mk == null && newLayer2Mk == null) {
			logger.info("Skip processing for vnic {} both old and new layer2 is null", nicMk);
			return sdms;
		}

		try {
			NumberedNetworkInterface nic = getNic(nicMk);
			if (nic == null) {
				logger.info("Nic {} is null at time {}", nicMk, session.getSessionInitTime());
				return sdms;
			}

			if (NullOrEmpty.isTrue(nic.getIPv4Addresses())) {
				logger.info("No IpAdddresses are found in nic {}", nicMk);
				return sdms;
			}
			final Reference nicRef = new Reference(nicMk);
			final int customerId = nicMk.getCustomerId();
			// Same branch pattern as the layer-2 domain change: add, remove, remove then add, or
			// re-add when the layer-2 network is unchanged.
			if (oldLayer2Mk == null) {
				addNicForLayer2(customerId, newLayer2Mk, nic);

			} else if (newLayer2Mk == null) {
				removeNicForLayer2(customerId, oldLayer2Mk, nic, nicRef);

			} else if (!newLayer2Mk.equals(oldLayer2Mk)) {
				removeNicForLayer2(customerId, oldLayer2Mk, nic, nicRef);
				addNicForLayer2(customerId, newLayer2Mk, nic);
			} else {
				addNicForLayer2(customerId, newLayer2Mk, nic);
			}
			storeEIPs(customerId);
			storeNics(customerId);

		} catch (Exception e) {
			logger.error("Error in procesing nic {}", nicMk, e);
			throw Throwables.propagate(e);
		}

		return sdms;
	}

	/**
	 * Links one IP of a NIC into the EIP for the given domain and stores the result at once; a NIC
	 * absent from the session is ignored.
	 */
	@VisibleForTesting
	final void addNic(final int customerId, final ModelKey domain, final ModelKey nicMk,
			final IpAddress ipAddress) {
		Preconditions.checkNotNull(domain, "Layer3Domain");
		Preconditions.checkNotNull(nicMk, "Nic ModelKey");
		Preconditions.checkNotNull(ipAddress, "ipAddress");

		try {
			NumberedNetworkInterface nic = getNic(nicMk);
			if (nic == null) {
				return;
			}
			final Map<String, ModelKey> eipGuidMks = getIpEntitiesForNic(nic.getModelKey());
			addNic(customerId, nic, domain, ipAddress, eipGuidMks);
			storeEIPs(customerId);
			storeNics(customerId);

		} catch (Exception e) {
			logger.info("Error in adding nic={}, ip={}, in domain={}", nicMk, ipAddress, domain);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Unlinks one IP of a NIC from the EIP for the given domain and stores at once; a NIC absent
	 * from the session is ignored.
	 */
	public final void removeNic(final int customerId, final ModelKey domain, final ModelKey nicMk,
			final IpAddress ipAddress) {
		Preconditions.checkNotNull(domain, "Layer3Domain");
		Preconditions.checkNotNull(nicMk, "Nic ModeLeky");
		Preconditions.checkNotNull(ipAddress, "ipAddress");
		try {
			NumberedNetworkInterface nic = getNic(nicMk);
			if (nic == null) {
				return;
			}
			final Reference nicRef = new Reference(nicMk);
			removeNic(customerId, nicRef, domain, ipAddress);

			storeEIPs(customerId);
			storeNics(customerId);
		} catch (Exception e) {
			logger.info("Error in adding nic={}, ip={}, in domain={}", nicMk, ipAddress, domain);
			throw Throwables.propagate(e);
		}
	}

	public final ModelKey getNicDomain(final ModelKey nicMk) throws Exception {
		return getAdminDomain(session, nicMk);
	}

	/**
	 * Returns guid to model key for EIPs that already exist for the NIC's non-empty IPv4
	 * addresses, with guids built from the domain that layer3DomainUtils gives for the NIC; empty
	 * when the NIC is absent or has no addresses.
	 */
	public final Map<String, ModelKey> getIpEntitiesForNic(final ModelKey nicMk) {
		Map<String, ModelKey> eipGuidMks = new HashMap<>();
		try {

			NumberedNetworkInterface nic = session.<NumberedNetworkInterface>get(nicMk, CANONICAL).get();
			if (nic == null || NullOrEmpty.isTrue(nic.getIPv4Addresses())) {
				return eipGuidMks;
			}

			int cid = nicMk.getCustomerId();
			ModelKey ipDomain = layer3DomainUtils.getIpDomainForNic(nicMk);
			for (IpV4Address ip : CommonUtils.removeNulls(nic.getIPv4Addresses())) {
				if (NullOrEmpty.isTrue(ip.getIpAddress())) {
					continue;
				}
				String eipGuid = GuidUtils.getIPEntityGuid(ip, ipDomain.getObjectId());
				EndpointIPEntity eip = sessionUtils
						.<EndpointIPEntity>get(cid, eipGuid, ObjectType.ENDPOINT_IP_ENTITY, CANONICAL)
						.get();
				if (eip != null) {
					eipGuidMks.put(eipGuid, eip.getModelKey());
				}
			}
			return eipGuidMks;
		} catch (Exception e) {
			logger.error("error in getting ip entities for nic {}", nicMk, e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Stores the EIP directly, outside the staging maps, and returns true only when the NIC
	 * reference was present and removed.
	 */
	public boolean removeNicFromEip(final ModelKey nicMk, final ModelKey eipMk) throws Exception {
		logger.info("Remove nic {} from eip {}", nicMk, eipMk);
		EndpointIPEntity eip = session.<EndpointIPEntity>get(eipMk, CANONICAL).get();
		if (eip != null && eip.removeNumberedNetworkInterface(new Reference(nicMk))) {
			session.store(nicMk.getCustomerId(), CANONICAL, eip, debugContext);
			return true;
		}
		return false;
	}

	/**
	 * Wraps a CREATE change event for the NIC, stamped at ts for event and new time, into a
	 * message with a fixed type and hash key; the serialized event is the only payload.
	 */
	public static SelfDescribingMessageDO getIpEntitySDMForNic(ModelKey nic, long ts) {
		ChangeEvent event = ChangeEvent.newBuilder().setEventType(ChangeEventType.CREATE).setEvtTimestamp(ts)
				.setNewTimestamp(ts).setModelKey(nic.getKey()).setPropertyGroup(CANONICAL).build();

		return SelfDescribingMessageDO.newBuilder().setSourceId(HostMapper.class.getName())
				.setCustomerId(nic.getCustomerId()).setTimestamp(ts)
				.setType("com.pelvanix.model.change.NICCreateChange").setHashKey("EndpointIpEntityNicRelation")
				.addPayloads(ByteString.copyFrom(event.toByteArray())).build();
	}

	/**
	 * Writes every staged NIC, whether or not this call changed it.
	 */
	private void storeNics(final int customerId) throws Exception {
		for (Map.Entry<ModelKey, NumberedNetworkInterface> mkNic : modelKeyToNics.entrySet()) {
			session.store(customerId, CANONICAL, mkNic.getValue(), debugContext);
		}
	}

	/**
	 * NICs that no longer exist in the session are skipped.
	 */
	private void removeEIPInNIcForLayer2(ModelKey layer2Mk, int customerId, ModelKey l3Domain,
			Set<Reference> nicRefs) {
		logger.info("Remove NICs of L2 in EIP for layer2={}, l3Domain={}", layer2Mk, l3Domain);
		nicRefs.forEach(nicRef -> {
			NumberedNetworkInterface nic = getNic(nicRef.getModelKey());
			if (nic != null) {
				removeNicForLayer2AndL3Domain(customerId, nic, nicRef, l3Domain);
			}
		});
	}

	/**
	 * NICs that no longer exist in the session are skipped.
	 */
	private void addEIPInNIcForLayer2(ModelKey layer2Mk, int customerId, ModelKey l3Domain,
			Set<Reference> nicRefs) {
		logger.info("Add {} NICs of L2 in EIP for layer2={}, layer3={}", nicRefs.size(), layer2Mk,
				l3Domain);
		nicRefs.forEach(nicRef -> {
			NumberedNetworkInterface nic = getNic(nicRef.getModelKey());
			if (nic != null) {
				addNicForLayer2AndL3Domain(customerId, nic, l3Domain);
			}
		});
	}

	/**
	 * For each staged EIP: clear DNS and subnet data if it still has NICs, store it, and queue a
	 * delete message when no NIC references remain.
	 */
	private void storeEIPs(final int customerId) throws Exception {
		for (EndpointIPEntity eip : guidToEipMap.values()) {
			resetDnsAndSubnetInfo(eip);

			session.store(customerId, CANONICAL, eip, debugContext);
			if (NullOrEmpty.isTrue(eip.getNumberedNetworkInterfaces())) {
				logger.info("Generate Delete SDM for eip {}", eip.getModelKey() == null ? eip.getObjectGuid() : eip.getModelKey());
				sdms.add(getDeleteSDM(customerId, eip));
			}
		}
	}

	/**
	 * Clears fqdns and the user-defined subnet only while the EIP has at least one NIC; an EIP
	 * without NICs keeps them. Returns whether anything was cleared so callers know a store is
	 * needed.
	 */
	private boolean resetDnsAndSubnetInfo(EndpointIPEntity eip)
	{
		boolean changed = false;
		if (NullOrEmpty.isFalse(eip.getNumberedNetworkInterfaces()))
		{
			if (NullOrEmpty.isFalse(eip.getFqdns())) {
				eip.setFqdns(Collections.emptySet());
				changed = true;
			}
			if (eip.getUserDefinedSubnet() != null) {
				eip.setUserDefinedSubnet(null);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Uses the EIP's model key when set, otherwise gets or creates one from its guid so a delete
	 * message can always be addressed.
	 */
	private SelfDescribingMessageDO getDeleteSDM(int customerId, EndpointIPEntity eip) {
		ModelKey epMk = eip.getModelKey() == null ? sessionUtils.getOrCreateModelKey(customerId,
				eip.getObjectGuid(), ObjectType.ENDPOINT_IP_ENTITY) : eip.getModelKey();
		return inventoryUtils.generateDeleteSDM(epMk, getClass().getName(),
				"EndpointIpEntityNicRelation");
	}

	/**
	 * The layer-3 domain is taken as of this session's start time.
	 */
	private void removeNicForLayer2(final int customerId, final ModelKey layer2Mk,
			final NumberedNetworkInterface nic, final Reference nicRef) {
		try {
			final ModelKey l3Domain = l2ToL3MkCache.get(Pair.of(session.getSessionInitTime(), layer2Mk));
			removeNicForLayer2AndL3Domain(customerId, nic, nicRef, l3Domain);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Each non-null IPv4 address of the NIC is unlinked from its EIP in the given domain.
	 */
	private void removeNicForLayer2AndL3Domain(int customerId, NumberedNetworkInterface nic, Reference nicRef,
			ModelKey l3Domain) {
		
		Sets.newHashSet(nic.getIPv4Addresses()).stream().filter(Objects::nonNull)
				.forEach(ip -> removeNic(customerId, nicRef, l3Domain, ip));
	}

	/**
	 * getEip is called without create, so removing an IP never creates an EIP; later stored
	 * versions are patched only when the guid already has a model key.
	 */
	private void removeNic(final int customerId, final Reference nicRef, final ModelKey l3Mk, IpAddress ip) {
		final String eipGuid = GuidUtils.getIPEntityGuid(ip, l3Mk.getObjectId());
		logger.info("Remove ip {} from eip {} for nic {}", ip, eipGuid, nicRef.getModelKey());
		EndpointIPEntity eip = getEip(customerId, eipGuid, l3Mk, false);
		if (eip != null) {
			eip.removeNumberedNetworkInterface(new Reference(nicRef.getModelKey()));
		}
		ModelKey eipMk = sessionUtils.getModelKey(customerId, eipGuid, ObjectType.ENDPOINT_IP_ENTITY);
		if (eipMk == null)
			return;
		handleOutOfOrderEIPUpdate(customerId, nicRef, eipMk, false);
	}

	/**
	 * The layer-3 domain is taken as of this session's start time.
	 */
	private void addNicForLayer2(final int customerId, final ModelKey layer2Mk,
			final NumberedNetworkInterface nic) {
		try {
			final ModelKey l3Domain = l2ToL3MkCache.get(Pair.of(session.getSessionInitTime(), layer2Mk));
			addNicForLayer2AndL3Domain(customerId, nic, l3Domain);
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * The existing-EIP map is built once per NIC and shared by every IP so repairNic sees the same
	 * set for each.
	 */
	private void addNicForLayer2AndL3Domain(final int customerId, final NumberedNetworkInterface nic,
			final ModelKey l3Domain) {
		final Map<String, ModelKey> eipGuidMks = getIpEntitiesForNic(nic.getModelKey());
		Set<IpV4Address> ipV4Addresses = nic.getIPv4Addresses();
		logger.info("nic {} has {} ip addresses and {} eips", nic.getModelKey(), ipV4Addresses.size(), eipGuidMks.size());
		for (IpV4Address ipV4Address : ipV4Addresses) {
			addNic(customerId, nic, l3Domain, ipV4Address, eipGuidMks);
		}
	}

	/**
	 * Core link step: get or create the EIP for (ip, domain), enforce the NIC cap, set the IP and
	 * add the NIC reference once, then repair the NIC's other EIPs, prune the EIP's other NICs,
	 * and patch later versions.
	 */
	private void addNic(final int customerId, final NumberedNetworkInterface currentNic, final ModelKey l3Mk,
			final IpAddress ip, final Map<String, ModelKey> eipGuidMks) {

		final String eipGuid = GuidUtils.getIPEntityGuid(ip, l3Mk.getObjectId());
		final Reference nicRef = new Reference(currentNic.getModelKey());

		logger.info("Add ip {} in eip {} for nic {}", ip, eipGuid, nicRef.getModelKey());

		// Created when absent, so eip is non-null below; the domain reference is set on first
		// load.
		EndpointIPEntity eip = getEip(customerId, eipGuid, l3Mk, true);
		if (NullOrEmpty.isFalse(eip.getNumberedNetworkInterfaces())
				&& eip.getNumberedNetworkInterfaces().size() >= MAX_ALLOWED_NICS_IN_EIP) {
			logger.warn(
					"Skipping nic {} addition in eip {} as Number of nics {} in eip in domain {} is exceeding the max allowed nic limit {}",
					nicRef.getModelKey(), eipGuid, eip.getNumberedNetworkInterfaces().size(), l3Mk,
					MAX_ALLOWED_NICS_IN_EIP);
			return;
		}

		eip.setIpAddress(ip);
		Reference eipRef = sessionUtils.createRef(customerId, eipGuid, ObjectType.ENDPOINT_IP_ENTITY);
		// Checked before adding so an existing reference is not added twice when processing
		// repeats.
		if (!eip.getNumberedNetworkInterfaces().contains(nicRef)) {
			eip.addNumberedNetworkInterface(nicRef);
		}

		repairNic(currentNic, nicRef, l3Mk, ip, eipGuidMks);
		repairEndpoint(nicRef, l3Mk, ip, eip, eipRef);
		handleOutOfOrderEIPUpdate(customerId, nicRef, eipRef.getModelKey(), true);
	}

	/**
	 * Applies one add or remove of a NIC reference to every EIP version stored after this
	 * session's start, so versions written later stay consistent.
	 */
	private void handleOutOfOrderEIPUpdate(int cid, Reference nicRef, ModelKey eipMk, boolean add) {
		try {
			/*
			 * After going through the current values of the eip entity, we need to apply
			 * the nic information to all the eip entities in the order in which they
			 * occurred. This is to make sure that versions that occurred after the current
			 * values also get the correct eip information.
			 */
			Iterable<ConfigStore.ValueWithVersion<String>> timeseries = (Iterable) ConfigStoreUtils
					.retrieveTimeStampedTimeSeriesAsync(session.getConfigStore(), eipMk, CANONICAL,
							session.getSessionInitTime() + 1, Long.MAX_VALUE)
					.get();
			// No later versions means the current state is the newest and nothing more is needed.
			if (NullOrEmpty.isTrue(timeseries))
				return;
			logger.info("Need to repair # version={}, for eip={}, nic={}", Iterables.size(timeseries), eipMk,
					nicRef);
			for (ConfigStore.ValueWithVersion<String> timedVal : timeseries) {
				if (NullOrEmpty.isTrue(timedVal.value))
					continue;
				EndpointIPEntity outOfOrderEIP = CommonUtils.parseObjectFromJson(timedVal.value);
				if (outOfOrderEIP == null)
					continue;

				boolean store = add ? outOfOrderEIP.addNumberedNetworkInterface(nicRef)
						: outOfOrderEIP.removeNumberedNetworkInterface(nicRef);
				boolean eipChanged = resetDnsAndSubnetInfo(outOfOrderEIP);
				// Versions where the reference was already in the wanted state and nothing was
				// cleared are left untouched.
				if (!store && !eipChanged)
					continue;
				logger.info("nic {} corrected in ipentity {}; current nics {}", nicRef,
						outOfOrderEIP.getModelKey(), outOfOrderEIP.getNumberedNetworkInterfaces().size());
				// Later versions have timestamps of at least the session time plus one, so this
				// keeps each version's own timestamp; the max only guards against an earlier one.
				long timestamp = Math.max(session.getSessionInitTime(), timedVal.timestamp);
				ConfigStoreUtils.store(cid, session.getConfigStore(), outOfOrderEIP, CANONICAL, timestamp, true,
						session.getChangeEventQueue());
			}
		} catch (Exception e) {
			logger.error("Exception in repairing eip {} for nic {}", eipMk, nicRef, e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * For each EIP the NIC already belonged to that is staged in this run, unlinks the NIC if the
	 * EIP's domain reference is absent or differs from the NIC's current domain.
	 */
	private void repairNic(final NumberedNetworkInterface currentNic, final Reference nicRef,
			final ModelKey l3DomainMK, final IpAddress ip, final Map<String, ModelKey> eipGuidMks) {
		logger.info("repairing nic {} with ip {}", currentNic.getModelKey(), ip);
		for (String eipGuid : eipGuidMks.keySet()) {
			if (!guidToEipMap.containsKey(eipGuid)) {
				continue;
			}
			try {
				EndpointIPEntity endpointIPEntity = guidToEipMap.get(eipGuid);
				if (endpointIPEntity.getDomainRef() == null
						|| !l3DomainMK.equals(endpointIPEntity.getDomainRef().getModelKey())) {
					logger.info("Remove EIP {} from NIC {} l3Domain {} of eip is different from current l3 {}",
							eipGuidMks.get(eipGuid), nicRef.getModelKey(), ip.getIpAddress(),
							endpointIPEntity.getDomainRef(), l3DomainMK);
					if (endpointIPEntity.removeNumberedNetworkInterface(new Reference(nicRef.getModelKey()))) {
						guidToEipMap.put(endpointIPEntity.getObjectGuid(), endpointIPEntity);
					}
				}
			} catch (Exception ex) {
				throw Throwables.propagate(ex);
			}
		}
	}

	/**
	 * When the EIP holds more than one NIC, checks each other NIC and unlinks it if its domain
	 * differs, it has no IPv4 addresses, it lacks this IP, or its copy of this IP came from ipfix.
	 */
	private void repairEndpoint(final Reference nicRef, final ModelKey l3Domain, final IpAddress ip,
			final EndpointIPEntity eip, final Reference eipRef) {
		logger.info("Number of nics {} in eip {}", eip.getNumberedNetworkInterfaces().size(), eipRef.getModelKey());
		try {
			if (eip.getNumberedNetworkInterfaces().size() > 1) {
				// Iterates a copy because references are removed from the EIP during the loop.
				for (Reference ref : Sets.newHashSet(eip.getNumberedNetworkInterfaces())) {
					if (ref.getModelKey().equals(nicRef.getModelKey())) {
						continue;
					}

					ModelKey nicL3Domain = getNicDomain(ref.getModelKey());
					boolean nicL3IsDifferent = !l3Domain.equals(nicL3Domain);
					logger.info("Nic={}, layer3={}, current layer3={} and nicL3IsDifferent={}",
							ref.getModelKey(), nicL3Domain, l3Domain, nicL3IsDifferent);

					if (nicL3IsDifferent) {
						eip.removeNumberedNetworkInterface(new Reference(ref.getModelKey()));
					}

					// Read without staging, so other NICs are written back only when this method
					// changes them.
					NumberedNetworkInterface nic = getNic(ref.getModelKey(), false);
					if (nic == null) {
						logger.info("Nic {} is null", ref.getModelKey());
						continue;
					}
					if (nicL3IsDifferent) {
						modelKeyToNics.put(ref.getModelKey(), nic);
					}
					
					Iterable<IpV4Address> ipV4Addresses = CommonUtils.removeNulls(nic.getIPv4Addresses());
					if (NullOrEmpty.isTrue(ipV4Addresses)) {
						eip.removeNumberedNetworkInterface(new Reference(nic.getModelKey()));
					}
					
					boolean removeNicIpSourceIpfix = false;
					for (IpAddress ipAddress : ipV4Addresses) {
						logger.info("In NIC={}, ip={}, source={} and currentIp={}", ref.getModelKey(), ipAddress.getIpAddress(),
									ipAddress.getSource(), ip);
						if (ipAddress.getIpAddress().equals(ip.getIpAddress())
								&& ipAddress.getSource() == IpAddress.IpAddressSource.ipfix) {
							logger.info("Remove Nic={} from eip {} as source is ipfix for ip={}", ref.getModelKey(),
									eipRef.getModelKey(), ipAddress);
							if (nic.removeIpAddress(ipAddress)) {
								modelKeyToNics.put(ref.getModelKey(), nic);
							}
							eip.removeNumberedNetworkInterface(new Reference(nic.getModelKey()));
							removeNicIpSourceIpfix = true;
							break;
						}
					}

					// Without an ipfix match the NIC stays only if one of its addresses equals
					// this IP.
					if (!removeNicIpSourceIpfix) {
						boolean ipAddressFound = false;
						for (IpAddress ipAddress : ipV4Addresses) {
							if (ipAddress.getIpAddress().equals(ip.getIpAddress())) {
								ipAddressFound = true;
								break;
							}
						}
						if (!ipAddressFound) {
							logger.info("Remove Nic={} from eip {} as ip={} not found in nic ips={}",
									ref.getModelKey(), eipRef.getModelKey(), ip, nic.getIPv4Addresses());
							eip.removeNumberedNetworkInterface(new Reference(nic.getModelKey()));
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in repairing eip={}", eipRef, e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Staged entities win; otherwise loads or creates by guid, sets the domain reference, and
	 * stages it. Returns null only when forceCreate is false and no entity exists.
	 */
	private EndpointIPEntity getEip(int customerId, String eipGuid, ModelKey l3Mk, boolean forceCreate) {
		try {
			if (guidToEipMap.containsKey(eipGuid)) {
				return guidToEipMap.get(eipGuid);
			}

			EndpointIPEntity eip;
			if (forceCreate) {
				eip = (EndpointIPEntity) sessionUtils
						.getOrCreateObject(customerId, eipGuid, ObjectType.ENDPOINT_IP_ENTITY, CANONICAL);
			} else {
				eip = sessionUtils.<EndpointIPEntity>get(customerId, eipGuid, ObjectType.ENDPOINT_IP_ENTITY, CANONICAL).get();
			}

			if (eip != null) {
				eip.setDomainRef(new Reference(l3Mk));
				guidToEipMap.put(eipGuid, eip);
			}

			return eip;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Staged NICs are returned first so in-memory edits are seen; putInMap decides whether a
	 * freshly read NIC is staged for storeNics.
	 */
	private NumberedNetworkInterface getNic(ModelKey nicMk, boolean putInMap) {
		try {
			if (modelKeyToNics.containsKey(nicMk)) {
				return modelKeyToNics.get(nicMk);
			}

			NumberedNetworkInterface nic = session.<NumberedNetworkInterface>get(nicMk, CANONICAL).get();
			if (putInMap && nic != null) {
				modelKeyToNics.put(nicMk, nic);
			}
			return nic;

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	private NumberedNetworkInterface getNic(ModelKey nicMk) {
		return getNic(nicMk, true);
	}

	/**
	 * The default and invalid domain guids map to the helper's own keys; any other guid is
	 * resolved once and cached.
	 */
	private ModelKey getDomainFromGuid(int customerId, String l3Guid, ObjectType adminDomainOT) {

		if (Layer3Domain.DEFAULT_DOMAIN.equals(l3Guid)) {
			return layer3DomainHelper.getDefaultDomain(customerId);
		}

		if (Layer3Domain.INVALID_DOMAIN.equals(l3Guid)) {
			return layer3DomainHelper.getInvalidDomain(customerId);
		}

		return l3GuidToMkCache.computeIfAbsent(l3Guid,
				guid -> sessionUtils.getOrCreateModelKey(customerId, guid, adminDomainOT));
	}

	/**
	 * Stores a full EIP under the guid of its IP and domain, merging IP memberships from the
	 * version at ts, then writes an activity record under two time gates.
	 */
	void updateOrCreateEip(EndpointIPEntity eip, int cid, long ts, String sourceId)
			throws Exception {
		String eipGuid = GuidUtils.getIPEntityGuid(eip.getIpAddress(),
				eip.getDomainRef().getModelKey().getObjectId());
		long oid = ((Pair<Long, Boolean>) session.getConfigStore().getOrCreateObjectIdWithStatus(cid, eipGuid)
				.get()).getKey();
		// 541: endpoint ip entity
		ModelKey mk = new ModelKey(cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, oid);

		eip.setObjectGuid(eipGuid);
		eip.setModelKey(mk);

		EndpointIPEntity existing = ConfigStoreUtils
				.retrieveCanonicalObjectAsync(session.getConfigStore(), mk, EndpointIPEntity.class, ts).get();

		// With the flag on, each manager key in the existing entity keeps its old IP sets and
		// security groups where the new entity has none; with it off, all memberships are dropped.
		if (getFlagToSetSGsAndIPSetOnEIP()) {
			if (existing != null) {
				Map<ModelKey, IpMembership> newIpMemberships = eip.getIpMemberships();
				Map<ModelKey, IpMembership> oldIpMemberships = existing.getIpMemberships();
				for (ModelKey nsxManager : oldIpMemberships.keySet()) {
					Set<Reference> oldIpSets = oldIpMemberships.get(nsxManager).getIpSets();
					Set<Reference> oldSgs = oldIpMemberships.get(nsxManager).getSecurityGroups();
					if (newIpMemberships.containsKey(nsxManager)) {
						// If the new IP membership set is empty, preserve the
						// existing values for the same IP
						if (NullOrEmpty.isFalse(oldIpSets)
								&& NullOrEmpty.isTrue(newIpMemberships.get(nsxManager).getIpSets())) {
							eip.setIpSets(nsxManager, oldIpSets);
						}
						if (NullOrEmpty.isFalse(oldSgs)
								&& NullOrEmpty.isTrue(newIpMemberships.get(nsxManager).getSecurityGroups())) {
							eip.setSecurityGroups(nsxManager, oldSgs);
						}
					} else {
						// If nsxManager does not exist in the new eip object, add it
						eip.setIpSets(nsxManager, oldIpSets);
						eip.setSecurityGroups(nsxManager, oldSgs);
					}
				}
			}
		} else {
			eip.setIpMemberships(new HashMap<>());
		}
		// Storing only on a difference avoids a new version and change event for identical
		// content.
		if (!eip.equals(existing)) {
			ConfigStoreUtils.store(cid, session.getConfigStore(), eip, BaseCoreEntity.PropertyName._canonical.name(),
					ts, true, session.getChangeEventQueue());
		}

		// Example: ts 1000000000 ms gives nowSec 1000000; a last call at 990000 is 10000 seconds
		// ago, under 28800, so the method returns here.
		int throttlePeriod = 28800;// 8hours

		Long2IntLinkedOpenHashMap recent = recentCalls.computeIfAbsent(mk.getCustomerId(),
				c -> new Long2IntLinkedOpenHashMap());
		int lastCall = syncGet(mk, recent);
		int nowSec = CommonUtils.msToSec(ts);
		// Zero means no call was recorded for this EIP, since the map returns 0 for absent keys.
		if (lastCall != 0 && nowSec - lastCall < throttlePeriod) {
			return;
		}
		record(recent, mk, (int) (ts / 1000), 100000);

		Long2IntLinkedOpenHashMap activity = activityUpdates.computeIfAbsent(mk.getCustomerId(),
				c -> new Long2IntLinkedOpenHashMap());
		int lastActivityAt = syncGet(mk,activity);
		// Second gate: at most one activity write per EIP within 38 hours.
		if (lastActivityAt != 0 && nowSec - lastActivityAt < ACTIVITY_THROTTLING_SEC) {
			return;
		}
		boolean newVersionStored = ConfigStoreUtils.storeActivity(session.getConfigStore(), mk,
				TimeUnit.HOURS.toMillis(38),
				Activity.newBuilder().setTimestamp(ts).build(), ts);
		// Recorded only when a new activity version was stored, so a later call will try again
		// otherwise.
		if (newVersionStored) {
			record(activity, mk, nowSec, 100000);
		}
	}

	/**
	 * Defaults to enabled when flags could not be loaded or the property is absent.
	 */
	private boolean getFlagToSetSGsAndIPSetOnEIP() {
		if (featureControlFlags == null) {
			return true;
		} else
			return featureControlFlags.getFeatureFlagBoolean(0, IPolicyManager.NAMESPACE.SAMZA.value,
					IPolicyManager.PROPERTY.ATTACH_SECURITY_GROUP_IPSET_ON_EIP.value, true);
	}

	/**
	 * Moves the key to the newest position and evicts the oldest entry once size exceeds cap;
	 * synchronized because fastutil maps are not thread-safe.
	 */
	private synchronized void record(Long2IntLinkedOpenHashMap map, ModelKey key, int value, int cap) {
		map.putAndMoveToLast(key.getObjectId(), value);
		if (map.size() > cap)
			map.removeFirstInt();
	}

	/**
	 * Returns 0 for an unknown object id, which callers read as never recorded.
	 */
	private synchronized int syncGet(ModelKey mk, Long2IntLinkedOpenHashMap recent) {
		return recent.get(mk.getObjectId());
	}

}

/*
 * Turns one NSX fabric-status message into stored feature links on hosts, clusters and the NSX
 * manager, and into a list of OPEN/CLOSE event messages. execute parses the single payload,
 * resolves the NSX manager and its vCenter, and passes the resource list to
 * processResourceFabricStatus. That method stores each resource's features, records the hosts and
 * clusters seen on the manager, and then runs the host checks and the cluster checks. The checks
 * regroup features by feature name and compare each host or cluster against the NSX manager's
 * version and, for hosts, against the cluster's own feature, its VTEP vmknics and its VIB status.
 * The create* helpers turn every outcome into an event message of one shared type, keyed by the
 * manager GUID. The customer id, timestamp and manager feature versions are instance fields
 * written per call, so every helper depends on execute and processResourceFabricStatus having set
 * them first.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.FabricFeatureInfo;
import com.pelvanix.model.core.Feature;
import com.pelvanix.model.core.FeatureStatus;
import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostMaintenanceMode;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IFeatures;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.nsx.v4_0.NwFabricFeatureStatus;
import com.pelvanix.model.vmware.nsx.v4_0.ResourceFabricStatus;
import com.pelvanix.model.vmware.nsx.v4_0.ResourceFabricStatusEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EntityFeatureValue;
import com.pelvanix.programs.EventState;
import com.pelvanix.programs.NSXFabricStatusResource;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor for NSX fabric-status resource messages; it keeps per-message state in fields, so one
 * instance handles one message at a time through execute.
 */
@SuppressWarnings("ReuseOfLocalVariable")
public class FabricStatusResourceProcessorProgram extends BaseSDMProcessor {
    /**
     * Customer of the message being processed, copied from the input in execute and stamped on
     * every outgoing message and store lookup.
     */
    private int customerId;
    /**
     * Timestamp of the input message; every config-store read and write and every outgoing message
     * uses this same point in time.
     */
    private long currentTime;
    /**
     * NSX manager versions of the vxlan, firewall and hostPrep features, read from the stored
     * manager before any check runs; they are the manager-side reference for version comparisons.
     */
    private String nsxMgrVxlanVersion;
    private String nsxMgrFirewallVersion;
    private String nsxMgrHostPrepVersion;
    final protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Validates and parses the message, resolves the NSX manager reference and the vCenter paired
     * with it, and returns the events built by processResourceFabricStatus; any failure, including
     * an exception, yields absent rather than a partial list.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull final SelfDescribingMessageDO inputSDM) {
        logger.info("NSX fabric status cluster resource message type {}", inputSDM.getType());
        // Exactly one payload is accepted; zero or several payloads are rejected before any field
        // is overwritten.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Invalid payloads size {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        final ByteString payload = inputSDM.getPayloads(0);
        // These fields must be set before the session and all helpers run, since they read them
        // instead of taking parameters.
        customerId = inputSDM.getCustomerId();
        currentTime = inputSDM.getTimestamp();
        final ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime,
                changeEventQueue);
        final VmwareUtils vmwareUtils = new VmwareUtils(session);
        try {
            final ResourceFabricStatusEntity data = CommonUtils.parseObject(payload.toByteArray(),
                    ResourceFabricStatusEntity.class);
            // A message whose entity list is null or empty produces no events and stores nothing.
            if (data.getEntity() == null || data.getEntity().isEmpty()) {
                logger.error("null data for fabric status cluster resource");
                return Optional.absent();
            }
            final List<ResourceFabricStatus> entityFabricStatusList = data.getEntity();
            // The manager id is reduced to its host name, which then serves as the NSX manager's
            // identity in the canonical reference.
            final String managerId = CommonUtils.extractHostname(data.getManagerId());

            final Reference nsxManagerRef = ProgramUtils.createCanonicalRef(configStore, customerId, managerId,
                    NSXManager.ENTITY_TYPE, managerId);
            // Host and cluster object ids in the payload are vCenter ids, so the paired vCenter
            // manager is needed to build their GUIDs; without it nothing can be resolved.
            final Optional<VCManager> vcManagerOp = vmwareUtils.getVCForNSX(customerId, managerId);
            if (vcManagerOp == null || !vcManagerOp.isPresent()) {
                logger.error("Failed to find VC manager of NSX {}", managerId);
                return Optional.absent();
            }
            final List<SelfDescribingMessageDO> sdmList = processResourceFabricStatus(nsxManagerRef,
                    vcManagerOp.get(), entityFabricStatusList);

            // processResourceFabricStatus returns null on any failure, which maps to absent here;
            // an empty list is still returned as an empty result.
            if (sdmList != null) {
                return Optional.of(ImmutableList.copyOf(sdmList));
            }
        } catch (Exception exp) {
            logger.error(String.format("Error in processing NSX fabric status resource : [%s] ", exp.getMessage()), exp);
        }
        return Optional.absent();
    }

    /**
     * Walks every fabric-status resource, stores its feature references on the host or cluster
     * entity, then updates the NSX manager and runs the host and cluster checks. Returns the
     * collected event messages, or null if the manager is missing or any exception occurs; stores
     * made before an exception are not undone.
     */
    private List<SelfDescribingMessageDO> processResourceFabricStatus(final Reference managerRef,
            final VCManager vcManager, final List<ResourceFabricStatus> entities) {
        List<SelfDescribingMessageDO> changeSDMList = new ArrayList<>();
        try {
            // Cluster GUID to that cluster's set of (feature name, Feature) pairs, filled only
            // from cluster resources.
            final HashMap<String, Set<Pair<String, Feature>>> clustersFeature = new HashMap<>();
            // Cluster scope id to a map of host GUID to (feature name, Feature) pairs, so hosts
            // can later be checked cluster by cluster.
            final HashMap<String, HashMap<String, Set<Pair<String, Feature>>>> clusterToHostsFeature
                    = new HashMap<>();
            // Hosts and clusters seen in this message; they replace the manager's host and cluster
            // sets at the end when not empty.
            final Set<Reference> hostRefs = new HashSet<>();
            final Set<Reference> clusterRefs = new HashSet<>();
            NSXManager nsxManager = null;
            Optional<NSXManager> nsxManagerOptional
                    = ConfigStoreUtils.retrieveCanonicalObject(configStore, managerRef.getModelKey(), NSXManager.class,
                    currentTime);
            // Without the stored NSX manager there are no reference versions for comparison, so
            // processing stops with null.
            if (!nsxManagerOptional.isPresent()) {
                logger.error("Failed to find NSX Manager for {}", managerRef.getObjectGuid());
                return null;
            } else {
                nsxManager = nsxManagerOptional.get();
                // The manager versions must be read here, before the loop and the checks, because
                // checkFeatureVersionMismatch reads these fields.
                nsxMgrVxlanVersion = nsxManager.getFeatureVersionFromName("vxlan");
                nsxMgrFirewallVersion = nsxManager.getFeatureVersionFromName("firewall");
                nsxMgrHostPrepVersion = nsxManager.getFeatureVersionFromName("hostPrep");
            }
            for (ResourceFabricStatus fabricStatus : entities) {
                final Member member = fabricStatus.getResource();
                // A fresh entity source and feature-store function are built for each resource,
                // both bound to the current customer and timestamp.
                final EntitySource entitySource = new EntitySource(currentTime, configStore);
                List<NwFabricFeatureStatus> featureStatuses = fabricStatus.getNwFabricFeatureStatus();
                final FabricFeatureStoreFunction featureStore = new FabricFeatureStoreFunction(customerId, currentTime,
                        configStore, changeEventQueue);
                // The object GUID combines the member's vCenter object id with the vCenter manager
                // id, matching how vCenter objects are keyed in the store.
                final String objectGuid = VMwareModelUtils.getObjectGuid(member.getObjectId(), vcManager.getManagerId());
                final Long objectId = configStore.getObjectId(customerId, objectGuid).get();
                // Resources whose object is not known to the store are skipped rather than failing
                // the whole message.
                if (objectId == null) {
                    logger.error("Object Id not found for {}", member.getObjectId());
                    continue;
                }
                // Only vCenter type names present in vcTypeToCanonicalType can be stored; others
                // are skipped here, before the switch below.
                final String objectType = ModelConstants.vcTypeToCanonicalType.get(member.getObjectTypeName());
                if (objectType == null) {
                    logger.error("Failed to find object type for {}", member.getObjectTypeName());
                    continue;
                }
                final ModelKey objectMK = ModelKey.create(customerId, objectType, objectId);
                final Reference objectRef = new Reference(objectMK);
                objectRef.setObjectGuid(objectGuid);
                final Set<Reference> featuresRef;
                // Hosts and clusters differ only in where their feature pairs end up; both go
                // through processFabricFeatures with the map it should fill.
                switch (member.getObjectTypeName()) {
                    case "HostSystem":
                        hostRefs.add(objectRef);
                        // A host's scope id groups it with the other hosts of the same cluster;
                        // the first host of a scope creates that cluster's host map.
                        final String scopeId = member.getScope().getId();
                        HashMap<String, Set<Pair<String, Feature>>> clusterHostFeatureVersion = clusterToHostsFeature.
                                get(scopeId);
                        if (clusterHostFeatureVersion == null) {
                            clusterHostFeatureVersion = new HashMap<>();
                            clusterToHostsFeature.put(scopeId, clusterHostFeatureVersion);
                        }
                        featuresRef = featureStore.processFabricFeatures(managerRef, objectRef, featureStatuses,
                                    clusterHostFeatureVersion);
                        break;
                    case "ClusterComputeResource":
                        clusterRefs.add(objectRef);
                        // Each cluster gets its own map, and only the entry under the cluster's
                        // own GUID is kept in clustersFeature.
                        final HashMap<String, Set<Pair<String, Feature>>> clusterFeatureVersion = new HashMap<>();
                        featuresRef = featureStore.processFabricFeatures(managerRef, objectRef, featureStatuses,
                                    clusterFeatureVersion);
                        clustersFeature.put(objectRef.getObjectGuid(), clusterFeatureVersion.
                                get(objectRef.getObjectGuid()));
                        break;
                    // A type that maps to a canonical type but is neither host nor cluster throws,
                    // which the outer catch turns into a null result for the whole message.
                    default:
                        throw new RuntimeException("Invalid object type name got for " + member.getObjectId());
                }
                // The owner entity's feature set is replaced with the references just produced and
                // stored back at the current time; an empty set leaves the entity untouched.
                if (!featuresRef.isEmpty()) {
                    final IEntity featureOwner = entitySource.get(objectMK,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (featureOwner != null) {
                        ((IFeatures) featureOwner).setFeatures(featuresRef);
                        ConfigStoreUtils.store(objectMK, configStore, featureOwner,
                                BaseCoreEntity.PropertyName._canonical.name(), currentTime, false, changeEventQueue);
                    } else {
                        logger.error("Failed to find entity for mk{} guid{}", objectMK.getKey(),
                                objectRef.getObjectGuid());
                    }
                } else {
                    logger.error("Features ref empty for {}", member.getObjectTypeName());
                }
            }
            // The manager's host and cluster sets are replaced only when this message named at
            // least one of that kind, so a message with hosts only keeps the old clusters.
            if (!hostRefs.isEmpty()) {
                nsxManager.setHosts(hostRefs);
            }
            if (!clusterRefs.isEmpty()) {
                nsxManager.setClusters(clusterRefs);
            }
            // The manager is stored every time, even when neither set changed.
            ConfigStoreUtils.store(managerRef.getModelKey(), configStore, nsxManager,
                    BaseCoreEntity.PropertyName._canonical.name(), currentTime, false, changeEventQueue);

            // Host checks run before cluster checks, so host events come first in the returned
            // list.
            if (!clusterToHostsFeature.isEmpty()) {
                checkHostsFeaturesIssues(clusterToHostsFeature, managerRef, vcManager, changeSDMList);
            }
            if (!clustersFeature.isEmpty()) {
                checkClustersFeaturesIssues(clustersFeature, managerRef, changeSDMList);
            }
            return changeSDMList;
        } catch (Exception exp) {
            logger.error(String.format("Error in processing fabric status resource: [%s] ", exp.getMessage()), exp);
        }
        return null;
    }

    /**
     * Groups cluster features by feature name and, per name, sorts clusters by version against the
     * NSX manager and by VIB status, then emits the cluster events.
     */
    private void checkClustersFeaturesIssues(final HashMap<String, Set<Pair<String, Feature>>> clustersFeatures,
            final Reference managerRef, final List<SelfDescribingMessageDO> changeSDMList) {
        final HashMap<String, Set<Pair<String, Feature>>> featureToClustersFeatureInfo = nameToObjectsFeatureMap(clustersFeatures);
        for (Map.Entry<String, Set<Pair<String, Feature>>> entry : featureToClustersFeatureInfo.entrySet()) {
            // Stays Unknown only when the feature name is not vxlan, firewall or hostPrep;
            // otherwise it becomes the manager's version for that feature.
            String parentFeatureVersion = "Unknown";
            final Set<Pair<String, Feature>> clusterFeatureVersionDiff = new HashSet<>();
            final Set<Pair<String, Feature>> clusterFeatureVersionNoDiff = new HashSet<>();
            final Set<Pair<String, Feature>> clusterFeatureUnhealthy = new HashSet<>();
            final Set<Pair<String, Feature>> clusterFeatureHealthy = new HashSet<>();
            parentFeatureVersion = checkForClusterFeaturesDiscrepancies(entry, parentFeatureVersion, clusterFeatureVersionDiff, clusterFeatureVersionNoDiff, clusterFeatureUnhealthy, clusterFeatureHealthy);
            createClusterEventSDM(managerRef, changeSDMList, entry.getKey(), parentFeatureVersion, clusterFeatureVersionDiff, clusterFeatureVersionNoDiff);
            // The unhealthy set is passed as empty, so this call emits at most one CLOSE message,
            // listing the clusters whose VIB status is not RED.
            createEntityFeatureHealthSDM(managerRef, changeSDMList, managerRef.getObjectGuid(), entry.getKey(),
                    Collections.emptySet(), clusterFeatureHealthy, "CLUSTER_VIB_UNHEALTHY",
                    Cluster.ENTITY_TYPE);
        }
    }

    /**
     * For each cluster pair under one feature name, compares its version with the matching NSX
     * manager version and sorts it by VIB status; returns the manager version used, which becomes
     * the parent value in the cluster event.
     */
    private String checkForClusterFeaturesDiscrepancies(Map.Entry<String, Set<Pair<String, Feature>>> entry, String parentFeatureVersion, Set<Pair<String, Feature>> clusterFeatureVersionDiff, Set<Pair<String, Feature>> clusterFeatureVersionNoDiff, Set<Pair<String, Feature>> clusterFeatureUnhealthy, Set<Pair<String, Feature>> clusterFeatureHealthy) {
        for (Pair<String, Feature> p : entry.getValue()) {
            // Feature names other than these three match no case, leaving all four sets empty and
            // the version Unknown.
            switch (entry.getKey()) {
                case "vxlan":
                    parentFeatureVersion = checkFeatureVersionMismatch(clusterFeatureVersionDiff, clusterFeatureVersionNoDiff, p, nsxMgrVxlanVersion);
                    checkVIBHealth(clusterFeatureUnhealthy, clusterFeatureHealthy, p);
                    break;
                case "firewall":
                    parentFeatureVersion = checkFeatureVersionMismatch(clusterFeatureVersionDiff, clusterFeatureVersionNoDiff, p, nsxMgrFirewallVersion);
                    checkVIBHealth(clusterFeatureUnhealthy, clusterFeatureHealthy, p);
                    break;
                case "hostPrep":
                    parentFeatureVersion = checkFeatureVersionMismatch(clusterFeatureVersionDiff, clusterFeatureVersionNoDiff, p, nsxMgrHostPrepVersion);
                    checkVIBHealth(clusterFeatureUnhealthy, clusterFeatureHealthy, p);
                    break;
            }
        }
        return parentFeatureVersion;
    }

    /**
     * Puts the pair into diff when a reference version is known, the feature is installed and its
     * version sorts below the reference; otherwise into noDiff. Only the first FabricFeatureInfo
     * of the feature is read, so each feature needs at least one.
     */
    private String checkFeatureVersionMismatch(final Set<Pair<String, Feature>> diff,
                                             final Set<Pair<String, Feature>> noDiff, final Pair<String, Feature> p,
            final String parentFeatureVersion) {
        FabricFeatureInfo fabricFeatureInfo = p.getRight().getFabricFeatureInfo().iterator().next();
        // The comparison is a plain String compareTo: host "6.3.5" against reference "6.4.0"
        // differs first at '3' versus '4', so the host goes into diff. An uninstalled feature
        // always lands in noDiff.
        if (!"Unknown".equals(parentFeatureVersion) && fabricFeatureInfo.getInstalled() &&
                fabricFeatureInfo.getVersion().compareTo(parentFeatureVersion) < 0) {
            diff.add(p);
        } else {
            noDiff.add(p);
        }
        // The reference version is returned unchanged so the caller can report which value the
        // hosts or clusters were compared with.
        return parentFeatureVersion;
    }

    /**
     * A feature whose first FabricFeatureInfo status equals RED, ignoring case, is unhealthy; any
     * other status, for example GREEN or YELLOW, counts as healthy.
     */
    private void checkVIBHealth(final Set<Pair<String, Feature>> featureUnhealthy,
                                final Set<Pair<String, Feature>> featureHealthy, final Pair<String, Feature> p) {
        if (FeatureStatus.RED.getStatus().toLowerCase().equals(
                p.getRight().getFabricFeatureInfo().iterator().next().getStatus().toLowerCase())) {
            featureUnhealthy.add(p);
        } else {
            featureHealthy.add(p);
        }
    }

    /**
     * Emits an OPEN message for the unhealthy set and a CLOSE message for the healthy set, each
     * only when that set is non-empty, so zero to two messages are added.
     */
    private void createEntityFeatureHealthSDM(Reference managerRef, List<SelfDescribingMessageDO> changeSDMList, String parentId, String featureType, Set<Pair<String, Feature>> featureUnhealthy, Set<Pair<String, Feature>> featureHealthy, String eventType, String entityType) {
        if (!featureUnhealthy.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createFeatureHealthSDM(managerRef, parentId, featureUnhealthy,
                    featureType, eventType, EventState.OPEN, entityType);
            changeSDMList.add(sdm.build());
        }
        if (!featureHealthy.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createFeatureHealthSDM(managerRef, parentId, featureHealthy,
                    featureType, eventType, EventState.CLOSE, entityType);
            changeSDMList.add(sdm.build());
        }
    }

    /**
     * Only the clusters whose version does not fall below the manager's produce a message here, a
     * single CLOSE event; the manager version is passed both as parent and as manager value.
     */
    private void createClusterEventSDM(Reference managerRef, List<SelfDescribingMessageDO> changeSDMList, String featureType, String parentFeatureVersion, Set<Pair<String, Feature>> clusterFeatureVersionDiff, Set<Pair<String, Feature>> clusterFeatureVersionNoDiff) {
        if (!clusterFeatureVersionNoDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createVersionMismatchEventSDM(managerRef,
                    parentFeatureVersion, managerRef.getObjectGuid(), parentFeatureVersion, clusterFeatureVersionNoDiff,
                    featureType, "CLUSTER_FABRIC_FEATURE_VERSION_DIFF", EventState.CLOSE, Cluster.ENTITY_TYPE);
            changeSDMList.add(sdm.build());
        }
    }

    /**
     * For each cluster scope, inverts the host map by feature name, loads the cluster's own vxlan,
     * firewall and hostPrep features, and checks every host against the NSX manager and against
     * that cluster feature. Each feature name yields its own group of version, state, VTEP and VIB
     * events.
     */
    private void checkHostsFeaturesIssues(HashMap<String, HashMap<String, Set<Pair<String, Feature>>>> clusterToHostsFeaturesVersion, Reference managerRef, VCManager vcManager, List<SelfDescribingMessageDO> changeSDMList) throws Exception {
        for (Map.Entry<String, HashMap<String, Set<Pair<String, Feature>>>> e : clusterToHostsFeaturesVersion.entrySet()) {
            final String clusterId = e.getKey();
            final HashMap<String, Set<Pair<String, Feature>>> hostFeaturesVersion = e.getValue();
            // The scope id is a vCenter id, so it is turned into a GUID the same way resource
            // object ids are.
            final String clusterGuid = VMwareModelUtils.getObjectGuid(clusterId, vcManager.getManagerId());

            // After inversion each entry holds one feature name and every host of this cluster
            // that reports it.
            final HashMap<String, Set<Pair<String, Feature>>> featureToHostsFeatureInfo = nameToObjectsFeatureMap(
                    hostFeaturesVersion);
            // The cluster-level feature GUIDs are derived from the manager GUID, the cluster GUID
            // and the full feature name.
            final String vxlanGuid = Feature.getFeatureGuid(managerRef.getObjectGuid(), clusterGuid, "com.vmware.vshield.vsm.vxlan");
            final String fwGuid = Feature.getFeatureGuid(managerRef.getObjectGuid(), clusterGuid, "com.vmware.vshield.firewall");
            final String hostPrepGuid = Feature.getFeatureGuid(managerRef.getObjectGuid(), clusterGuid, "com.vmware.vshield.vsm.nwfabric.hostPrep");
            // Each lookup yields null when the cluster has no stored feature of that kind; the
            // host checks against the cluster are then skipped.
            final FabricFeatureInfo vxlanFeatureInfo = getFabricFeatureInfo(vxlanGuid);
            final FabricFeatureInfo firewallFeatureInfo = getFabricFeatureInfo(fwGuid);
            final FabricFeatureInfo hostPrepFeatureInfo = getFabricFeatureInfo(hostPrepGuid);
            for (Map.Entry<String, Set<Pair<String, Feature>>> entry : featureToHostsFeatureInfo.entrySet()) {
                // These labels and sets start fresh for every feature name, so the results of one
                // feature never leak into another's events.
                String mgrFeatureVersion = "Unknown";
                String parentFeatureVersion = "Unknown";
                String parentFeatureInstalled = "Uninstalled";
                String parentFeatureEnabled = "Uninstalled";
                final Set<Pair<String, Feature>> parentVerDiff = new HashSet<>();
                final Set<Pair<String, Feature>> parentVerNoDiff = new HashSet<>();
                final Set<Pair<String, Feature>> mngrVerDiff = new HashSet<>();
                final Set<Pair<String, Feature>> mngrVerNoDiff = new HashSet<>();
                final Set<Pair<String, Feature>> parentEnabledDiff = new HashSet<>();
                final Set<Pair<String, Feature>> parentEnabledNoDiff = new HashSet<>();
                final Set<Pair<String, Feature>> parentInstalledDiff = new HashSet<>();
                final Set<Pair<String, Feature>> parentInstalledNoDiff = new HashSet<>();
                final Set<Pair<String, String>> hostsVtepIssueOpen = new HashSet<>();
                final Set<Pair<String, String>> hostsVtepIssueClose = new HashSet<>();
                final HashMap<String, Set<String>> hostsVtepsMK = new HashMap<>();
                final Set<Integer> hostVtepMtus = new HashSet<>();
                final Set<Pair<String, Feature>> hostFeatureUnhealthy = new HashSet<>();
                final Set<Pair<String, Feature>> hostFeatureHealthy = new HashSet<>();
                // Every host is always compared with the NSX manager version; the comparisons with
                // the cluster feature, VTEP checks and VIB status run only when the cluster
                // feature exists.
                for (Pair<String, Feature> p : entry.getValue()) {
                    switch (entry.getKey()) {
                        case "vxlan":
                            // Returns the manager's vxlan version, which ends up as the manager
                            // value in every version event for this feature.
                            mgrFeatureVersion = checkFeatureVersionMismatch(mngrVerDiff, mngrVerNoDiff, p, nsxMgrVxlanVersion);
                            // When the cluster has no vxlan feature, no state, VTEP or health
                            // events are built for vxlan hosts of this cluster.
                            if (vxlanFeatureInfo != null) {
                                parentFeatureVersion = checkFeatureVersionMismatch(parentVerDiff, parentVerNoDiff, p, vxlanFeatureInfo.getVersion());
                                parentFeatureInstalled = checkFeatureInstalledMismatch(vxlanFeatureInfo, parentInstalledDiff, parentInstalledNoDiff, p);
                                // VTEP checks apply only to vxlan, so VTEP and MTU events come
                                // only from the vxlan entry.
                                final Set<String> vtepsMK = checkVtepIssues(vxlanFeatureInfo, p.getLeft(),
                                        p.getRight().getFabricFeatureInfo().iterator().next(),
                                        hostsVtepIssueOpen, hostsVtepIssueClose, hostVtepMtus);
                                // A null result means the host was not found, and an empty one
                                // means no VTEP was recorded; neither adds an entry, and only
                                // hosts with VTEP keys are listed.
                                if (vtepsMK != null && !vtepsMK.isEmpty()) {
                                    logger.debug("Host {} {} Vteps {}", p.getLeft(), vtepsMK.size(), vtepsMK);
                                    hostsVtepsMK.put(p.getLeft(), vtepsMK);
                                }
                                parentFeatureEnabled = checkFeatureEnabledMismatch(vxlanFeatureInfo, parentEnabledDiff, parentEnabledNoDiff, p);
                                checkVIBHealth(hostFeatureUnhealthy, hostFeatureHealthy, p);
                            }
                            break;
                        case "firewall":
                            mgrFeatureVersion = checkFeatureVersionMismatch(mngrVerDiff, mngrVerNoDiff, p, nsxMgrFirewallVersion);
                            if (firewallFeatureInfo != null) {
                                parentFeatureVersion = checkFeatureVersionMismatch(parentVerDiff, parentVerNoDiff, p, firewallFeatureInfo.getVersion());
                                parentFeatureInstalled = checkFeatureInstalledMismatch(firewallFeatureInfo, parentInstalledDiff, parentInstalledNoDiff, p);
                                parentFeatureEnabled = checkFeatureEnabledMismatch(firewallFeatureInfo, parentEnabledDiff, parentEnabledNoDiff, p);
                                checkVIBHealth(hostFeatureUnhealthy, hostFeatureHealthy, p);
                            }
                            break;
                        case "hostPrep":
                            mgrFeatureVersion = checkFeatureVersionMismatch(mngrVerDiff, mngrVerNoDiff, p, nsxMgrHostPrepVersion);
                            if (hostPrepFeatureInfo != null) {
                                parentFeatureVersion = checkFeatureVersionMismatch(parentVerDiff, parentVerNoDiff, p, hostPrepFeatureInfo.getVersion());
                                parentFeatureInstalled = checkFeatureInstalledMismatch(hostPrepFeatureInfo, parentInstalledDiff, parentInstalledNoDiff, p);
                                parentFeatureEnabled = checkFeatureEnabledMismatch(hostPrepFeatureInfo, parentEnabledDiff, parentEnabledNoDiff, p);
                                checkVIBHealth(hostFeatureUnhealthy, hostFeatureHealthy, p);
                            }
                            break;
                    }
                }
                // MTU mismatch is judged only when at least one host reported a VTEP; otherwise no
                // MTU event is raised or closed.
                if (!hostsVtepsMK.isEmpty()) {
                    checkVtepMTUMismatch(hostVtepMtus, hostsVtepIssueOpen, hostsVtepIssueClose);
                }
                // Events are appended in a fixed order per feature name: version,
                // installed/enabled state, VTEP issues, then VIB health.
                createHostFeatureVersionMismatchSDM(managerRef, changeSDMList, clusterGuid, entry.getKey(), mgrFeatureVersion, parentFeatureVersion, parentVerDiff, parentVerNoDiff, mngrVerDiff, mngrVerNoDiff);
                createHostFeatureStateMismatchSDM(managerRef, changeSDMList, clusterGuid, entry.getKey(), parentFeatureInstalled, parentFeatureEnabled, parentEnabledDiff, parentEnabledNoDiff, parentInstalledDiff, parentInstalledNoDiff);
                createHostVtepIssuesSDM(managerRef, changeSDMList, clusterGuid, hostsVtepIssueOpen, hostsVtepIssueClose, hostsVtepsMK);
                createEntityFeatureHealthSDM(managerRef, changeSDMList, clusterGuid, entry.getKey(), hostFeatureUnhealthy,
                        hostFeatureHealthy, "HOST_VIB_UNHEALTHY", HostData.ENTITY_TYPE);
            }
        }
    }

    /**
     * Compares the distinct VTEP MTUs gathered across all checked hosts of one cluster and records
     * a single cluster-wide issue under the pseudo host id ALL.
     */
    private void checkVtepMTUMismatch(Set<Integer> hostVtepMtus, Set<Pair<String,
            String>> hostsVtepIssueOpen, Set<Pair<String, String>> hostsVtepIssueClose) {
        // With MTUs {1600, 9000} the set has two values and the mismatch is opened; with {1600}
        // alone, or several VTEPs all at 1600, it is closed.
        if (hostVtepMtus.size() > 1) {
            logger.debug("MTU mismatch found: number of distinct MTUs {}", hostVtepMtus.size());
            final Pair<String, String> connected = Pair.of("ALL", "HOST_VTEP_MTU_MISMATCH");
            hostsVtepIssueOpen.add(connected);
        } else {
            logger.debug("MTU mismatch not found: number of distinct MTUs {}", hostVtepMtus.size());
            final Pair<String, String> connected = Pair.of("ALL", "HOST_VTEP_MTU_MISMATCH");
            hostsVtepIssueClose.add(connected);
        }
    }

    /**
     * Checks one host's VTEP vmknics when vxlan is installed and enabled on both the cluster and
     * the host. Adds NOT_FOUND and DISCONNECTED outcomes to the open or close sets, adds each VTEP
     * MTU to hostVtepMtus, and returns the VTEP model keys; returns null when the host is not in
     * the store.
     */
    private Set<String> checkVtepIssues(final FabricFeatureInfo vxlanFeatureInfo, final String hostId,
                                        final FabricFeatureInfo featureInfo, final Set<Pair<String, String>> hostsVtepIssueOpen,
                                        final Set<Pair<String, String>> hostsVtepIssueClose, Set<Integer> hostVtepMtus) throws Exception {
        final Set<String> vmknics = new HashSet<>();
        // If vxlan is off on either side, no VTEP outcome is recorded and an empty set is
        // returned, so any earlier VTEP event for this host is neither opened nor closed.
        if (vxlanFeatureInfo.getInstalled() && vxlanFeatureInfo.getEnabled() &&
                featureInfo.getInstalled() && featureInfo.getEnabled()) {
            final Optional<HostData> hostDataOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
                    hostId, HostData.ENTITY_TYPE, HostData.class, currentTime);
            // A missing host returns null without touching the issue sets.
            if (!hostDataOp.isPresent()) {
                logger.error("Failed to find host for guid {} at {}", hostId, currentTime);
                return null;
            }
            boolean isVtepPresent = false;
            boolean isVtepConnected = false;
            final HostData hostData = hostDataOp.get();
            // Only a connected host outside maintenance mode has its vmknics inspected; vmknics
            // missing from the store are logged and skipped.
            if (HostConnectionState.CONNECTED.equals(hostData.getConnectionState()) &&
                    HostMaintenanceMode.NOTINMAINTENANCEMODE.equals(hostData.getMaintenanceMode())) {
                for (Reference vmknicRef : hostData.getVmknics()) {
                    final Optional<Vmknic> vmknicOp = ConfigStoreUtils.retrieveCanonicalObject(configStore, vmknicRef.getModelKey(), Vmknic.class
                    , currentTime);
                    if (!vmknicOp.isPresent()) {
                        logger.error("Failed to find the vmknic for MK {} of host {} at {}",
                                vmknicRef.getModelKey(), hostId, currentTime);
                        continue;
                    }
                    final Vmknic vmknic = vmknicOp.get();
                    // Only VTEP-type vmknics count; one connected VTEP is enough to treat the
                    // host's VTEPs as connected.
                    final boolean isVmknicTypeVTEP = VmknicType.VTEP.equals(vmknic.getNicType());
                    if (isVmknicTypeVTEP) {
                        isVtepPresent = true;
                        logger.debug("VTEP MTU: {}", vmknic.getMtu());
                        hostVtepMtus.add(vmknic.getMtu());
                        vmknics.add(vmknicRef.getModelKey().getKey());
                        if (vmknic.isConnected()) {
                            isVtepConnected = true;
                        }
                    }
                }
            } else {
                // A host that is disconnected or in maintenance is treated as having a connected
                // VTEP, so both of its VTEP issues are closed rather than raised.
                isVtepPresent = true;
                isVtepConnected = true;
            }
            // With a VTEP present, NOT_FOUND is closed and DISCONNECTED is opened or closed by the
            // connected flag; without one, only NOT_FOUND is opened and DISCONNECTED is left as it
            // was.
            if (isVtepPresent) {
                final Pair<String, String> present = Pair.of(hostId, "HOST_VTEP_NOT_FOUND");
                hostsVtepIssueClose.add(present);
                if (isVtepConnected) {
                    final Pair<String, String> connected = Pair.of(hostId, "HOST_VTEP_DISCONNECTED");
                    hostsVtepIssueClose.add(connected);
                } else {
                    final Pair<String, String> connected = Pair.of(hostId, "HOST_VTEP_DISCONNECTED");
                    hostsVtepIssueOpen.add(connected);
                }
            } else {
                final Pair<String, String> notPresent = Pair.of(hostId, "HOST_VTEP_NOT_FOUND");
                hostsVtepIssueOpen.add(notPresent);
            }
        }
        // The model keys are later attached to this host's VTEP events and to the MTU event.
        return vmknics;
    }

    /**
     * Loads the feature stored under the GUID at the current time and returns its first
     * FabricFeatureInfo, or null when no such feature exists.
     */
    private FabricFeatureInfo getFabricFeatureInfo(final String featureGuid) throws Exception {
        FabricFeatureInfo featureInfo = null;
        final Optional<Feature> featureOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
                featureGuid, Feature.ENTITY_TYPE, Feature.class, currentTime);
        if (featureOp.isPresent()) {
            final Feature feature = featureOp.get();
            featureInfo = feature.getFabricFeatureInfo().iterator().next();
        }
        return featureInfo;
    }

    /**
     * Puts the host pair into diff when its installed flag differs from the cluster feature's,
     * otherwise into noDiff; for example, cluster installed and host uninstalled goes to diff.
     */
    private String checkFeatureInstalledMismatch(final FabricFeatureInfo parentFeatureInfo,
            final Set<Pair<String, Feature>> parentInstalledDiff, final Set<Pair<String, Feature>> parentInstalledNoDiff,
            final Pair<String, Feature> owner) {
        if (parentFeatureInfo.getInstalled() != owner.getRight().getFabricFeatureInfo().
                iterator().next().getInstalled()) {
            final Pair<String, Feature> hostPair = Pair.of(owner.getLeft(), owner.getRight());
            parentInstalledDiff.add(hostPair);
        } else {
            final Pair<String, Feature> hostPair = Pair.of(owner.getLeft(), owner.getRight());
            parentInstalledNoDiff.add(hostPair);
        }
        // The label describes the cluster side and is sent as the parent value in the
        // installed-state events.
        return parentFeatureInfo.getInstalled() ? "Installed" : "Uninstalled";
    }

    /**
     * Records the host pair in the no-diff set and returns a label built from the cluster
     * feature's enabled flag.
     */
    private String checkFeatureEnabledMismatch(final FabricFeatureInfo parentFeatureInfo,
            final Set<Pair<String, Feature>> parentEnabledDiff, final Set<Pair<String, Feature>> parentEnabledNoDiff,
            final Pair<String, Feature> owner) {
        final Pair<String, Feature> hostPair = Pair.of(owner.getLeft(), owner.getRight());
        parentEnabledNoDiff.add(hostPair);
        return parentFeatureInfo.getEnabled() ? "Installed" : "Uninstalled";
    }

    /**
     * Emits up to four messages for one feature in one cluster: host-versus-cluster OPEN for diff
     * and CLOSE for no-diff, then host-versus-NSX OPEN and CLOSE; empty sets emit nothing.
     */
    private void createHostFeatureVersionMismatchSDM(final Reference managerRef, final List<SelfDescribingMessageDO> changeSDMList,
            final String clusterGuid, final String featureType, final String mgrFeatureVersion,
            final String parentFeatureVersion, final Set<Pair<String, Feature>> hostClusterDiff,
            final Set<Pair<String, Feature>> hostClusterNoDiff, final Set<Pair<String, Feature>> hostNsxDiff,
            final Set<Pair<String, Feature>> hostNsxNoDiff) {
        if (!hostClusterDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createVersionMismatchEventSDM(managerRef, mgrFeatureVersion,
                    clusterGuid, parentFeatureVersion, hostClusterDiff, featureType,
                    "HOST_CLUSTER_FABRIC_FEATURE_VERSION_DIFF", EventState.OPEN, HostData.ENTITY_TYPE);
            changeSDMList.add(sdm.build());
        }
        if (!hostClusterNoDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createVersionMismatchEventSDM(managerRef, mgrFeatureVersion,
                    clusterGuid, parentFeatureVersion, hostClusterNoDiff, featureType,
                    "HOST_CLUSTER_FABRIC_FEATURE_VERSION_DIFF", EventState.CLOSE, HostData.ENTITY_TYPE);
            changeSDMList.add(sdm.build());
        }
        if (!hostNsxDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createVersionMismatchEventSDM(managerRef, mgrFeatureVersion,
                    clusterGuid, parentFeatureVersion, hostNsxDiff, featureType,
                    "HOST_NSX_FABRIC_FEATURE_VERSION_DIFF", EventState.OPEN, HostData.ENTITY_TYPE);
            changeSDMList.add(sdm.build());
        }
        if (!hostNsxNoDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createVersionMismatchEventSDM(managerRef, mgrFeatureVersion,
                    clusterGuid, parentFeatureVersion, hostNsxNoDiff, featureType,
                    "HOST_NSX_FABRIC_FEATURE_VERSION_DIFF", EventState.CLOSE, HostData.ENTITY_TYPE);
            changeSDMList.add(sdm.build());
        }
    }

    /**
     * Emits up to four messages: enabled-state OPEN and CLOSE, then installed-state OPEN and
     * CLOSE, each only for a non-empty set, with the cluster's label as parent value.
     */
    private void createHostFeatureStateMismatchSDM(final Reference managerRef, final List<SelfDescribingMessageDO> changeSDMList,
            final String clusterGuid, final String featureType, final String parentFeatureInstalled,
            final String parentFeatureEnabled, final Set<Pair<String, Feature>> parentEnabledDiff,
            final Set<Pair<String, Feature>> parentEnabledNoDiff, final Set<Pair<String, Feature>> parentInstalledDiff,
            final Set<Pair<String, Feature>> parentInstalledNoDiff) {
        if (!parentEnabledDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createStateMismatchEventSDM(managerRef, clusterGuid, featureType, parentFeatureEnabled,
                    "HOST_FEATURE_ENABLED_DIFF", EventState.OPEN, HostData.ENTITY_TYPE, parentEnabledDiff);
            changeSDMList.add(sdm.build());
        }
        if (!parentEnabledNoDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createStateMismatchEventSDM(managerRef, clusterGuid, featureType, parentFeatureEnabled,
                    "HOST_FEATURE_ENABLED_DIFF", EventState.CLOSE, HostData.ENTITY_TYPE, parentEnabledNoDiff);
            changeSDMList.add(sdm.build());
        }
        if (!parentInstalledDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createStateMismatchEventSDM(managerRef, clusterGuid, featureType, parentFeatureInstalled,
                    "HOST_FEATURE_INSTALLED_DIFF", EventState.OPEN, HostData.ENTITY_TYPE, parentInstalledDiff);
            changeSDMList.add(sdm.build());
        }
        if (!parentInstalledNoDiff.isEmpty()) {
            final SelfDescribingMessageDO.Builder sdm = createStateMismatchEventSDM(managerRef, clusterGuid, featureType, parentFeatureInstalled,
                    "HOST_FEATURE_INSTALLED_DIFF", EventState.CLOSE, HostData.ENTITY_TYPE, parentInstalledNoDiff);
            changeSDMList.add(sdm.build());
        }
    }

    /**
     * Builds the OPEN messages and then the CLOSE messages from the collected VTEP outcomes; both
     * use the same map of host to VTEP keys.
     */
    private void createHostVtepIssuesSDM(final Reference managerRef, final List<SelfDescribingMessageDO> changeSDMList,
            final String clusterGuid, final Set<Pair<String, String>> hostsVtepIssueOpen,
            final Set<Pair<String, String>> hostsVtepIssueClose, final HashMap<String, Set<String>> hostsVteps) {
        if (!hostsVtepIssueOpen.isEmpty()) {
            final List<SelfDescribingMessageDO> sdms = createHostVtepEventSDM(managerRef, clusterGuid, hostsVtepIssueOpen, hostsVteps, EventState.OPEN);
            changeSDMList.addAll(sdms);
        }
        if (!hostsVtepIssueClose.isEmpty()) {
            final List<SelfDescribingMessageDO> sdms = createHostVtepEventSDM(managerRef, clusterGuid, hostsVtepIssueClose, hostsVteps, EventState.CLOSE);
            changeSDMList.addAll(sdms);
        }
    }

    /**
     * Builds one message for each (host id, event type) pair in the set, so a host with two
     * outcomes yields two messages; pairs with other event types produce none.
     */
    private List<SelfDescribingMessageDO> createHostVtepEventSDM(final Reference managerRef, final String parentId,
            final Set<Pair<String, String>> hostsVtepIssue, final HashMap<String, Set<String>> hostsVteps,
            final EventState eventState) {
        final String sdmType = "com.pelvanix.model.vmware.nsx.fabric.status.resource.event";
        final List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (Pair<String, String> p: hostsVtepIssue) {
            final NSXFabricStatusResource.Builder builder = NSXFabricStatusResource.newBuilder();
            final EntityFeatureValue.Builder featureValue = EntityFeatureValue.newBuilder();
            // Null when the host recorded no VTEP keys, as for a NOT_FOUND host, in which case the
            // entity carries only its id.
            final Set<String> vtepsMK = hostsVteps.get(p.getLeft());
            switch (p.getRight()) {
                case "HOST_VTEP_NOT_FOUND":
                    if (vtepsMK != null) {
                        featureValue.addAllFeatureValue(vtepsMK);
                    }
                    featureValue.setEntityId(p.getLeft());
                    builder.addEntitiesFeatureValue(featureValue.build());
                    builder.setEventType(p.getRight());
                    sdms.add(fillVtepEventSDM(managerRef, parentId, eventState, sdmType, builder));
                    break;
                case "HOST_VTEP_DISCONNECTED":
                    if (vtepsMK != null) {
                        featureValue.addAllFeatureValue(vtepsMK);
                    }
                    featureValue.setEntityId(p.getLeft());
                    builder.addEntitiesFeatureValue(featureValue.build());
                    builder.setEventType(p.getRight());
                    sdms.add(fillVtepEventSDM(managerRef, parentId, eventState, sdmType, builder));
                    break;
                // The MTU event lists every host that has VTEP keys, each with its own keys,
                // rather than the pseudo host id ALL.
                case "HOST_VTEP_MTU_MISMATCH":
                    for (Map.Entry<String, Set<String>> entry : hostsVteps.entrySet()) {
                        final EntityFeatureValue.Builder value = EntityFeatureValue.newBuilder();
                        value.addAllFeatureValue(entry.getValue());
                        value.setEntityId(entry.getKey());
                        builder.addEntitiesFeatureValue(value.build());
                    }
                    builder.setEventType(p.getRight());
                    logger.debug("Creating sdm for VTEP MTU mismatch event: parent{}", parentId);
                    sdms.add(fillVtepEventSDM(managerRef, parentId, eventState, sdmType, builder));
                    break;
            }
        }
        return sdms;
    }

    /**
     * Completes a VTEP event: the feature type is always vxlan and the entity type is always host,
     * then wraps the payload in a message with the shared header fields.
     */
    private SelfDescribingMessageDO fillVtepEventSDM(Reference managerRef, String parentId, EventState eventState, String sdmType, NSXFabricStatusResource.Builder builder) {
        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder();
        builder.setFeatureType("vxlan");
        builder.setState(eventState);
        builder.setEntityType(HostData.ENTITY_TYPE);
        builder.setParentId(parentId);
        builder.setManagerId(managerRef.getObjectGuid());
        sdm.addPayloads(ByteString.copyFrom(builder.build().toByteArray()));
        // Every message from this program uses the manager GUID as hash key, so all events for one
        // NSX manager share the same key.
        sdm.setHashKey(managerRef.getObjectGuid());
        sdm.setCustomerId(customerId);
        sdm.setSourceId(FabricStatusResourceProcessorProgram.class.getSimpleName());
        sdm.setTimestamp(currentTime);
        sdm.setType(sdmType);
        return sdm.build();
    }

    /**
     * Builds a state event whose entities are the given host pairs, each valued Installed or
     * Uninstalled from the host's own installed flag, with the cluster's label as parent value.
     */
    private SelfDescribingMessageDO.Builder createStateMismatchEventSDM(final Reference managerRef, final String parentId,
            final String featureType, final String parentFeatureValue, final String eventType, final EventState eventState,
            final String entityType, final Set<Pair<String, Feature>> featureDiff) {
        final String sdmType = "com.pelvanix.model.vmware.nsx.fabric.status.resource.event";
        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder();
        final NSXFabricStatusResource.Builder builder = NSXFabricStatusResource.newBuilder();
        for (Pair<String, Feature> p : featureDiff) {
            final EntityFeatureValue.Builder b = EntityFeatureValue.newBuilder();
            // Only the first FabricFeatureInfo of each feature is read.
            b.addFeatureValue(p.getRight().getFabricFeatureInfo().iterator().next().getInstalled() ? "Installed" : "Uninstalled");
            b.setEntityId(p.getLeft());
            builder.addEntitiesFeatureValue(b.build());
        }
        builder.setEventType(eventType);
        builder.setFeatureType(featureType);
        builder.setState(eventState);
        builder.setEntityType(entityType);
        builder.setParentId(parentId);
        builder.setParentFeatureValue(parentFeatureValue);
        builder.setManagerId(managerRef.getObjectGuid());
        sdm.addPayloads(ByteString.copyFrom(builder.build().toByteArray()));
        sdm.setHashKey(managerRef.getObjectGuid());
        sdm.setCustomerId(customerId);
        sdm.setSourceId(FabricStatusResourceProcessorProgram.class.getSimpleName());
        sdm.setTimestamp(currentTime);
        sdm.setType(sdmType);
        return sdm;
    }

    /**
     * Builds a version event whose entities carry their own first FabricFeatureInfo version,
     * alongside the parent and manager reference versions for comparison.
     */
    private SelfDescribingMessageDO.Builder createVersionMismatchEventSDM(final Reference managerRef, final String managerFeatureVersion,
            final String parentId, final String parentFeatureVersion, final Set<Pair<String, Feature>> featureDiff,
            final String featureType, final String eventType, final EventState eventState, final String entityType) {
        final String sdmType = "com.pelvanix.model.vmware.nsx.fabric.status.resource.event";
        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder();
        final NSXFabricStatusResource.Builder builder = NSXFabricStatusResource.newBuilder();
        for (Pair<String, Feature> p : featureDiff) {
            final EntityFeatureValue.Builder b = EntityFeatureValue.newBuilder();
            b.addFeatureValue(p.getRight().getFabricFeatureInfo().iterator().next().getVersion());
            b.setEntityId(p.getLeft());
            builder.addEntitiesFeatureValue(b.build());
        }
        builder.setEventType(eventType);
        builder.setFeatureType(featureType);
        builder.setState(eventState);
        builder.setEntityType(entityType);
        builder.setParentId(parentId);
        builder.setParentFeatureValue(parentFeatureVersion);
        builder.setManagerId(managerRef.getObjectGuid());
        builder.setManagerFeatureValue(managerFeatureVersion);
        sdm.addPayloads(ByteString.copyFrom(builder.build().toByteArray()));
        sdm.setHashKey(managerRef.getObjectGuid());
        sdm.setCustomerId(customerId);
        sdm.setSourceId(FabricStatusResourceProcessorProgram.class.getSimpleName());
        sdm.setTimestamp(currentTime);
        sdm.setType(sdmType);
        return sdm;
    }

    /**
     * Builds a VIB health event whose entities each carry a text made from the feature's error
     * status and message.
     */
    private SelfDescribingMessageDO.Builder createFeatureHealthSDM(final Reference managerRef,
            final String parentId, final Set<Pair<String, Feature>> clusterFeatureInfo, final String featureType,
            final String eventType, final EventState eventState, final String entityType) {
        final String sdmType = "com.pelvanix.model.vmware.nsx.fabric.status.resource.event";
        final SelfDescribingMessageDO.Builder sdm = SelfDescribingMessageDO.newBuilder();
        final NSXFabricStatusResource.Builder builder = NSXFabricStatusResource.newBuilder();
        for (Pair<String, Feature> p : clusterFeatureInfo) {
            final String errorStatus = p.getRight().getErrorStatus();
            final String message = p.getRight().getMessage();
            final String value;
            // Both parts present gives "E1: timeout" for error status "E1" and message "timeout";
            // with only one present the text is that part alone, and with neither it is the empty
            // string.
            if (NullOrEmpty.isFalse(errorStatus) && NullOrEmpty.isFalse(message)) {
                value = String.format("%s: %s", errorStatus, message);
            } else {
                value = String.format("%s%s", NullOrEmpty.isFalse(errorStatus) ? errorStatus : "",
                        NullOrEmpty.isFalse(message) ? message : "");
            }
            final EntityFeatureValue.Builder b = EntityFeatureValue.newBuilder();
            b.addFeatureValue(value);
            b.setEntityId(p.getLeft());
            builder.addEntitiesFeatureValue(b.build());
        }
        builder.setEventType(eventType);
        builder.setFeatureType(featureType);
        builder.setState(eventState);
        builder.setEntityType(entityType);
        builder.setParentId(parentId);
        builder.setManagerId(managerRef.getObjectGuid());
        sdm.addPayloads(ByteString.copyFrom(builder.build().toByteArray()));
        sdm.setHashKey(managerRef.getObjectGuid());
        sdm.setCustomerId(customerId);
        sdm.setSourceId(FabricStatusResourceProcessorProgram.class.getSimpleName());
        sdm.setTimestamp(currentTime);
        sdm.setType(sdmType);
        return sdm;
    }

    /**
     * Inverts object to (feature name, Feature) pairs into feature name to (object GUID, Feature)
     * pairs. For example, hostA {vxlan F1, firewall F2} and hostB {vxlan F3} give vxlan {hostA F1,
     * hostB F3} and firewall {hostA F2}.
     */
    private HashMap<String, Set<Pair<String, Feature>>> nameToObjectsFeatureMap(
            final HashMap<String, Set<Pair<String, Feature>>> objectFeatures) {
        HashMap<String, Set<Pair<String, Feature>>> featureToObjectsFeatureInfo = new HashMap<>();
        for (Map.Entry<String, Set<Pair<String, Feature>>> es : objectFeatures.entrySet()) {
            final Set<Pair<String, Feature>> features = es.getValue();
            for (Pair<String, Feature> feature : features) {
                // Removing and re-putting the set acts as get-or-create; the first object with a
                // given feature name starts a new set.
                Set<Pair<String, Feature>> objectFeatureVersion = featureToObjectsFeatureInfo.remove(feature.getLeft());
                if (objectFeatureVersion == null) {
                    objectFeatureVersion = new HashSet<>();
                }
                final Pair<String, Feature> p = Pair.of(es.getKey(), feature.getRight());
                objectFeatureVersion.add(p);
                featureToObjectsFeatureInfo.put(feature.getLeft(), objectFeatureVersion);
            }
        }
        return featureToObjectsFeatureInfo;
    }
}

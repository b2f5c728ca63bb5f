/*
 * Reads a command-result record from the input message and resolves its vCenter manager and that
 * manager's linked NSX manager through a session. It then walks each host's command outputs, loads
 * the host runtime, applies control-plane sync status and network control-plane sets parsed from
 * those outputs, and stores the runtime back. When a host's network control planes are replaced,
 * each affected VXLAN layer-2 management domain has its host-to-controller map updated in parallel
 * on the executor. execute sets the customerId and session fields, and every helper reads them, so
 * helpers only work after execute has set them. execute returns absent on every normal path.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.CommandOutput;
import com.pelvanix.model.EntitiesCommandRecord;
import com.pelvanix.model.EntityCommandRecord;
import com.pelvanix.model.KeyValue;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ControlPlaneSyncStatus;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.NetworkControlPlane;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.vcenter.mapper.HostNetworkControlPlaneVxlanStatusMapper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNetworkControlPlaneStatusProcessorProgram extends BaseSDMProcessor {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final static String ADD = "Add";
    private final static String DELETE = "Delete";
    /**
     * Written at the start of each execute call and read by every helper, including the tasks
     * submitted to the executor.
     */
    private int customerId;
    private ISession session;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Host network control plane data config message type {}", inputSDM.getType());
        customerId = inputSDM.getCustomerId();
        // Only the first payload is parsed; a message with no payloads makes this protobuf getter
        // throw.
        ByteString payload = inputSDM.getPayloads(0);
        EntitiesCommandRecord dataEntitiesRecord = (EntitiesCommandRecord) CommonUtils
                .parseObject(payload.toByteArray(), EntitiesCommandRecord.class);
        // All later gets and stores in this class go through this session, created from the input
        // message's timestamp.
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(),
                changeEventQueue);

        SessionUtils sessionUtils = new SessionUtils(session);

        List<EntityCommandRecord> entitiesCommandRecords = dataEntitiesRecord.getEntitiesCommandRecords();
        // An empty record list ends processing before any store lookup is made.
        if (entitiesCommandRecords == null || entitiesCommandRecords.isEmpty()) {
            logger.error("null data for entities command records");
            return Optional.absent();
        }

        // The hostname extracted from the manager id keys the VC reference and is also passed on
        // to build each host's guid.
        String vcManagerId = CommonUtils.extractHostname(dataEntitiesRecord.getManagerId());
        Reference vcRef = sessionUtils.createRef(customerId, vcManagerId, ObjectType.VC_MANAGER);

        // Fetch vCenter object
        try {
            // get() blocks on the lookup future; a null result means no canonical VC object exists
            // for this key.
            VCManager vcManager = (VCManager) session.get(vcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vcManager == null) {
                logger.error("Failed to find the VC for {} at time {}", vcRef.getModelKey().getKey(), session.getSessionInitTime());
                return Optional.absent();
            }
            Reference nsxManagerRef = vcManager.getNsxManager();
            if (nsxManagerRef == null) {
                logger.error("Failed to find the NSX for VC {} at time {}", vcRef.getModelKey().getKey(), session.getSessionInitTime());
                return Optional.absent();
            }
            NSXManager nsxManager = (NSXManager) session.get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager == null) {
                logger.error("Failed to find the NSX for {} at time {}", nsxManagerRef.getModelKey().getKey(), session.getSessionInitTime());
                return Optional.absent();
            }

            processDataEntities(vcManagerId, nsxManager.getObjectGuid(), entitiesCommandRecords);
        } catch (Exception e) {
            logger.error(String.format("Exception in finding VC for %s at time %s: %s", vcRef.getModelKey().getKey(),
                    session.getSessionInitTime(), e.getMessage()), e);
            // propagate rethrows, so the return below is reached only after the NSX manager was
            // found and all records were processed.
            Throwables.propagate(e);
        }

        return Optional.absent();
    }

    /**
     * Each record's entity id is a host MOR, combined with the VC id into a host guid and then
     * resolved to a numeric object id. Hosts without an id are logged and skipped, but a lookup
     * exception is rethrown and aborts the remaining records. Only records whose command was
     * fetched and that carry exactly two outputs reach processCommandData; any other output count
     * is skipped without a log.
     */
    private void processDataEntities(String vcManagerId, String nsxManagerId, List<EntityCommandRecord> dataEntities) {
        for (EntityCommandRecord entityCommandRecord : dataEntities) {
            String hostMor = entityCommandRecord.getEntityId();
            String hostGuid = VMwareModelUtils.getObjectGuid(hostMor, vcManagerId);
            Long hostId = null;
            try {
                hostId = (Long) configStore.getObjectId(customerId, hostGuid).get();
                if (hostId == null) {
                    logger.error("Object Id not found for {}", hostGuid);
                    continue;
                }
            } catch (Exception e) {
                logger.error(String.format("Exception in finding object id for host guid %s: %s", hostGuid, e.getMessage()), e);
                Throwables.propagate(e);
            }

            ModelKey hostMK = ModelKey.create(customerId, ObjectType.HOST.getNumber(), hostId);
            Reference hostRef = new Reference(hostMK);
            hostRef.setObjectGuid(hostGuid);
            if (entityCommandRecord.isCommandFetched() && entityCommandRecord.getOutputs().size() == 2) {
                processCommandData(vcManagerId, nsxManagerId, hostRef, entityCommandRecord.getOutputs());
            }
        }
    }

    /**
     * Loads the host runtime once, applies every usable output to it, then stores it once at the
     * end. An unknown command-param key returns from the whole method, so nothing is stored for
     * that host, not even changes from earlier outputs.
     */
    private void processCommandData(String vcManagerId, String nsxManagerId, Reference hostRef, List<CommandOutput> data) {

        // Fetch Host Runtime
        HostRuntime host = null;
        try {
            host = (HostRuntime) session.get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
        } catch (Exception e) {
            String msg = String.format("Failed to fetch Host %s: %s", hostRef.getObjectGuid(), e.getMessage());
            logger.error(msg, e);
            Throwables.propagate(new Throwable(msg, e));
        }
        if (host == null) {
            logger.error("Failed to find host runtime for {} at time {}", hostRef.getModelKey().getKey(), session.getSessionInitTime());
            return;
        }

        // Snapshot of the control planes before any output is applied, keyed by layer-2 domain
        // key. manageHostControllerInVxlanL2MgmtDomain uses it to find the domains the host has
        // left.
        HashMap<String, NetworkControlPlane> storedNetworkControlPlanes = new HashMap<>();
        for (NetworkControlPlane networkControlPlane : host.getNetworkControlPlane()) {
            storedNetworkControlPlanes.put(networkControlPlane.getLayer2ManagementDomain().getModelKey().getKey(), networkControlPlane);
        }

        for (CommandOutput commandOutput : data) {
            // The flag is a nullable Boolean; null counts as no error.
            if (commandOutput.isCommandError() != null && commandOutput.isCommandError()) {
                logger.error("Got error in command output for {}", commandOutput.getCommandParams());
                continue;
            }
            if (commandOutput.getOutput() == null) {
                logger.error("Got null data in command output for {}", commandOutput.getCommandParams());
                continue;
            }

            // Both default to empty, so an output without a statusType param falls to the default
            // case below and is only logged.
            String cmdType = "";
            String dvs = "";
            for (KeyValue commandParams : commandOutput.getCommandParams()) {
                switch (commandParams.getKey()) {
                    case "statusType":
                        cmdType = commandParams.getValue();
                        break;
                    case "dvs":
                        dvs = commandParams.getValue();
                        break;
                    default:
                        logger.error("Invalid command param (key {}, val {}) found for Host Modules", commandParams.getKey(), commandParams.getValue());
                        return;
                }
            }
            // A networkStatus output replaces the whole set for the host. The snapshot map is
            // mutated by the reconcile call, so a second networkStatus output in the same batch
            // compares against what the first one left.
            switch (cmdType) { // {controlPlaneStatus, networkStatus}
                case ("controlPlaneStatus"):
                    ControlPlaneSyncStatus syncStatus = getControlPlaneStatus(commandOutput.getOutput());
                    host.setControlPlaneSyncStatus(syncStatus);
                    break;
                case ("networkStatus"):
                    HostNetworkControlPlaneVxlanStatusMapper mapper = new HostNetworkControlPlaneVxlanStatusMapper(session, customerId,
                            executor, vcManagerId, nsxManagerId, hostRef);
                    Set<NetworkControlPlane> networkControlPlanes = mapper.doMap(dvs, commandOutput.getOutput());
                    host.setNetworkControlPlane(networkControlPlanes);
                    manageHostControllerInVxlanL2MgmtDomain(hostRef.getModelKey().getKey(), networkControlPlanes, storedNetworkControlPlanes);
                    break;
                default:
                    logger.error("Invalid command type {}", cmdType);
            }
        }

        // Store back the Host Runtime
        try {
            // Stores the runtime even when every output was skipped, writing back the state as
            // loaded.
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), host,
                    DebugContext.create(getClass().getName()));
        } catch (Exception e) {
            String msg = String.format("Failed to store Host %s: %s", hostRef.getObjectGuid(), e.getMessage());
            logger.error(msg, e);
            Throwables.propagate(new Throwable(msg, e));
        }
    }

    /**
     * Builds a map from domain key to controller list. Domains in the new set collect their
     * controllers, and a domain appearing twice gets both. Domains found only in the old snapshot
     * get an empty list, which means remove this host. Example: old {A, B}, new {A with C1} gives
     * A→[C1] and B→[], so C1 is added in A and the host is removed from B.
     */
    private void manageHostControllerInVxlanL2MgmtDomain(String hostMK, Set<NetworkControlPlane> networkControlPlanes,
                                                         HashMap<String, NetworkControlPlane> storedNetworkControlPlanes) {

        Map<ModelKey, List<Reference>> l2MgmtDomainControllerOps = new HashMap<>();

        for (NetworkControlPlane networkControlPlane : networkControlPlanes) {
            ModelKey mk = networkControlPlane.getLayer2ManagementDomain().getModelKey();
            // Removing the new domains from the snapshot leaves only the domains the host dropped
            // for the next loop.
            storedNetworkControlPlanes.remove(mk.getKey());
            l2MgmtDomainControllerOps.putIfAbsent(mk, new ArrayList<>());
            l2MgmtDomainControllerOps.get(mk).add(networkControlPlane.getController());
        }

        for (NetworkControlPlane networkControlPlane : storedNetworkControlPlanes.values()) {
            ModelKey mk = networkControlPlane.getLayer2ManagementDomain().getModelKey();
            l2MgmtDomainControllerOps.putIfAbsent(mk, new ArrayList<>());
        }

        final int BATCH_SIZE = 100;
        // Caps in-flight tasks at 100. acquire blocks the submit loop until a completed task's
        // listener releases a permit, and the listener also runs when a task fails.
        Semaphore semaphore = new Semaphore(BATCH_SIZE);
        List<ListenableFuture<Void>> futures = new ArrayList<>();
        try {
            for (ModelKey mk : l2MgmtDomainControllerOps.keySet()) {
                semaphore.acquire(1);
                ListenableFuture<Void> f = executor.submit(() -> {
                    changeHostControllerInVxlanL2MgmtDomain(mk, hostMK, l2MgmtDomainControllerOps.get(mk));
                    return null;
                });
                f.addListener(() -> {
                    semaphore.release(1);
                }, MoreExecutors.directExecutor());
                futures.add(f);
            }
            // Waits for every domain update; allAsList fails if any task failed, and that failure
            // is rethrown here.
            Futures.allAsList(futures).get();
        } catch (Exception e) {
            logger.error("Exception in manageHostControllerInVxlanL2MgmtDomain", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * A domain missing from the store is skipped. An empty controller list removes the host's
     * entry; otherwise each controller is added under the host key. The domain is then stored back
     * through the shared session.
     */
    private void changeHostControllerInVxlanL2MgmtDomain(ModelKey vxlanL2MgmtDomainMK, String hostMK, List<Reference> controllers) {
        try {
            VxlanLayer2ManagementDomain domain = (VxlanLayer2ManagementDomain)
                    session.get(vxlanL2MgmtDomainMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (domain != null) {
                if (controllers.isEmpty()) {
                    domain.removeHostControllerFromMap(hostMK);
                } else {
                    for (Reference ref : controllers) {
                        domain.addHostControllerInMap(hostMK, ref);
                    }
                }
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), domain,
                        DebugContext.create(getClass().getName()));
            }
        } catch (Exception e) {
            String msg = String.format("Failed to fetch/store VxlanL2MgmtDomain %s: %s", vxlanL2MgmtDomainMK, e.getMessage());
            logger.error(msg, e);
            // A checked Throwable given to Guava's propagate is rethrown wrapped in a
            // RuntimeException, which fails this task's future.
            Throwables.propagate(new Throwable(msg, e));
        }
    }

    /**
     * Reads only the first line of output, splits it on ':' and matches the second field, trimmed
     * and lower-cased. "no" maps to InSync and "yes" to OutOfSync. Example: "X: Yes" gives "yes",
     * so OutOfSync. A first line with no colon, or any other value, gives Unknown. For "a:b:c"
     * only "b" is checked.
     */
    private ControlPlaneSyncStatus getControlPlaneStatus(String output) {
        if (NullOrEmpty.isTrue(output)) {
            logger.error("Empty Output received, returning {}", ControlPlaneSyncStatus.Unknown);
            return ControlPlaneSyncStatus.Unknown;
        }
        String[] outputArr = output.split("\\n");
        String[] syncArr = outputArr.length > 0 ? outputArr[0].split(":") : new String[0];
        if (syncArr.length < 2) {
            logger.error("Unrecognised control plane sync output, returning {}", ControlPlaneSyncStatus.Unknown);
            return ControlPlaneSyncStatus.Unknown;
        }
        ControlPlaneSyncStatus syncStatus;
        switch (syncArr[1].trim().toLowerCase()) {
            case ("no"):
                syncStatus = ControlPlaneSyncStatus.InSync;
                break;
            case ("yes"):
                syncStatus = ControlPlaneSyncStatus.OutOfSync;
                break;
            default:
                logger.error("Unknown control plane sync status {}", syncArr[1].trim().toLowerCase());
                syncStatus = ControlPlaneSyncStatus.Unknown;
                break;
        }
        return syncStatus;
    }
}

/*
 * Runs an external network builder for one device of a network snapshot and reports whether it
 * succeeded. It decodes the pipeline trigger, loads the snapshot from the config store at the
 * trigger's timestamp, finds the matching device and checks its stage. It then launches the
 * builder binary with the device's DPA file as input and the VFD and IDPA paths as outputs. When
 * the default file system is not local, the input is copied to local disk first, and afterwards
 * the outputs are copied back and the local copies deleted. Two threads stream the child's stdout
 * and stderr into the logger and are joined before the exit status is judged.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotDeviceData;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfFileUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Orchestrator that runs the network builder for a device of a snapshot.
 */
public class OrchestratorProgram extends BaseSDMProcessor {
    /**
     * System property that overrides the builder directory. The value is joined directly to the
     * binary name and also used as LD_LIBRARY_PATH, so it must end with a path separator, as the
     * default does.
     */
    public static final String SYS_PROP_NETWORK_BUILDER_BIN_PATH = "nb.builder.bin.path";
    public static final String NETWORK_BUILDER_BIN_NAME = "network-builder.bin";
    private static final String DEFAULT_NETWORK_BUILDER_BIN_PATH = "/opt/vrni/nb-orchestrator/";
    /**
     * Fallback used when the policy manager holds no timeout for the customer.
     */
    private static final int DEFAULT_NETWORK_BUILDER_TIMEOUT_MINUTES = 15;
    /**
     * Fallback for the per-customer quiet mode; when true, the -q flag is appended to the command.
     */
    private static final boolean DEFAULT_NETWORK_BUILDER_QUIET_MODE = false;

    /**
     * Returns an unstarted thread that reads the stream one line at a time into the info log until
     * end of stream. Both pipes have to be drained while the child runs, otherwise a full pipe
     * buffer can stall it until the timeout. Any read error ends the thread after it is logged.
     */
    private Thread createLogCopierThread(InputStream in) {
        return new Thread(() -> {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logger.info(line);
                }
            } catch (Exception e) {
                CommonUtils.logException(logger, e, "Exception copying log lines");
            }
        });
    }

    @Nonnull
    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Snapshot lifecycle event type {}", inputSDM.getType());
        // Decoding happens before the try block, so a failure here reaches the caller instead of
        // producing a failed-device notification.
        ByteString payload = inputSDM.getPayloads(0);
        PipelineTrigger trig = PipelineTrigger.newBuilder().mergeFrom(payload).build();
        // Success and failure are reported as NB_DONE and NB_FAILED. Errors added with
        // addDevicePipelineError build up before notifyDeviceFailed is called.
        SnapshotUpdateTriggerUtils triggerUtils = new SnapshotUpdateTriggerUtils(this.getClass(), trig,
                TriggerType.NB_DONE, TriggerType.NB_FAILED);
        try {
            if (trig.getTriggerType() != TriggerType.NB) {
                triggerUtils.addDevicePipelineError("Invalid triggerType - " + trig.getTriggerType());
                return triggerUtils.notifyDeviceFailed();
            }
            ModelKey snapMK = ModelKey.create(trig.getSnapMK());
            ModelKey deviceMK = ModelKey.create(trig.getDeviceMK());
            long snapTs = trig.getSnapTs();
            logger.info("Orchestrator started for device - {}", deviceMK);
            NetworkSnapshot snapshot = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, snapMK, NetworkSnapshot.class, snapTs).get();
            if (snapshot == null) {
                triggerUtils.addDevicePipelineError("Snapshot not found");
                return triggerUtils.notifyDeviceFailed();
            }
            // Takes the first device whose model key equals the trigger's device key; any later
            // duplicates are ignored.
            java.util.Optional<SnapshotDeviceData> device = snapshot.getDevices().stream().filter(deviceData -> deviceData.getDevice().getModelKey().equals(deviceMK)).findFirst();
            if (!device.isPresent()) {
                triggerUtils.addDevicePipelineError("Veriflow device not found");
                return triggerUtils.notifyDeviceFailed();
            }
            SnapshotDeviceData deviceData = device.get();
            // A stage mismatch is not treated as a failure: nothing is notified and an absent
            // result is returned.
            if (!SnapshotManagerService.isValidDeviceStage(trig.getTriggerType(), deviceData.getStage(), snapshot.getStage())) {
                logger.warn("Invalid snapshot stage {} or device stage {}", snapshot.getStage(), deviceData.getStage());
                return Optional.absent();
            }
            String dpaPath = VfFileUtils.getPathOnPlatform(deviceMK, deviceData.getTd(), VfFileUtils.Type.DPA.name());
            if (!ArkinFileUtils.exists(dpaPath, ArkinFileUtils.FsType.DEFAULT)) {
                triggerUtils.addDevicePipelineError("DPA device not found");
                return triggerUtils.notifyDeviceFailed();
            }
            // On a non-local default file system the builder needs the DPA file on local disk. The
            // directory set is filled before the copy, and each collected directory gets its local
            // group and permissions updated after it.
            if (!ArkinFileUtils.isDefaultLocalFS()) {
                logger.info("Copying dpa file from DFS to local " + dpaPath);
                Set<String> directorySet = ConcurrentHashMap.newKeySet();
                VfFileUtils.getNewlyCreatedDirectoriesToUpdate(directorySet, dpaPath);
                VfFileUtils.copyFileToLocalAndSetGroupAndPermissions(dpaPath);
                for (String directory : directorySet) {
                    VfFileUtils.updatePermissionsAndGroupOfLocalDirectory(directory);
                }
            }
            String idpaPath = VfFileUtils.getPathOnPlatform(deviceMK, deviceData.getTd(), VfFileUtils.Type.IDPA.name());
            String vfdPath = VfFileUtils.getPathOnPlatform(deviceMK, deviceData.getTd(), VfFileUtils.Type.VFD.name());
            String nbBuilderBinPath = getNbBuilderBinPath();
            List<String> commands = new ArrayList<>();
            // The command is the binary path followed by -i with the DPA input, -o with the VFD
            // path and -d with the IDPA path.
            commands.add(nbBuilderBinPath + NETWORK_BUILDER_BIN_NAME);
            commands.add("-i");
            commands.add(dpaPath);
            commands.add("-o");
            commands.add(vfdPath);
            commands.add("-d");
            commands.add(idpaPath);
            if (getNetworkBuilderQuietMode(snapMK.getCustomerId())) {
                commands.add("-q");
            }
            // Goes through the static factory so tests can replace process creation.
            ProcessBuilder processBuilder = getProcessBuilder(commands);
            Map<String, String> env = processBuilder.environment();
            env.put("LD_LIBRARY_PATH", nbBuilderBinPath);
            Process process = processBuilder.start();
            // The copiers start right after the process so its output is drained during the wait.
            Thread outCopier = createLogCopierThread(process.getInputStream());
            Thread errCopier = createLogCopierThread(process.getErrorStream());
            outCopier.start();
            errCopier.start();
            // waitFor returns false when the per-customer timeout (15 minutes by default) runs
            // out.
            boolean exited = process.waitFor(getNetworkBuilderTimeoutMinutes(snapMK.getCustomerId()), TimeUnit.MINUTES);
            // -1 remains when the wait timed out, so the non-zero check below treats a timeout as
            // a failure and reports it with the kill message.
            int exitValue = -1;
            String errorMsg = "Network Builder exited with non-zero status";
            if (exited) {
                exitValue = process.exitValue();
            } else {
                process.destroyForcibly();
                errorMsg = "Network Builder forcibly killed";
                logger.error(errorMsg);
            }
            // Joining after the wait or kill makes sure all child output is logged before the
            // outcome is reported.
            outCopier.join();
            errCopier.join();
            boolean isPlatformCluster = !ArkinFileUtils.isDefaultLocalFS();
            // On failure, partial outputs are removed from local disk. On a cluster, the local DPA
            // copy is removed as well and retention cleanup runs.
            if (exitValue != 0) {
                deleteFiles(ArkinFileUtils.FsType.LOCAL, vfdPath, idpaPath);
                if (isPlatformCluster) {
                    deleteFiles(ArkinFileUtils.FsType.LOCAL, dpaPath);
                    VfFileUtils.doRetentionBasedCleanupOrchestrator(deviceMK);
                }
                triggerUtils.addDevicePipelineError(errorMsg);
                return triggerUtils.notifyDeviceFailed();
            }
            if (isPlatformCluster) {
                // The finally block deletes the local copies and runs cleanup even if a copy to
                // the distributed store fails. That exception then reaches the outer catch and the
                // device is reported as failed.
                try {
                    ArkinFileUtils.copyLocalToDFS(vfdPath, vfdPath);
                    ArkinFileUtils.copyLocalToDFS(idpaPath, idpaPath);
                } finally {
                    deleteFiles(ArkinFileUtils.FsType.LOCAL, vfdPath, dpaPath, idpaPath);
                    VfFileUtils.doRetentionBasedCleanupOrchestrator(deviceMK);
                }
            }
            VfFileUtils.setFilesPermissionsAndGroup(new String[]{idpaPath, vfdPath});
            logger.info("Device {} has been successfully processed in the Orchestrator", deviceMK);
            return triggerUtils.notifyDeviceDone();
        } catch (Exception e) {
            // Any exception thrown inside the try block, including an interrupted wait, is
            // reported as a device failure together with the exception.
            triggerUtils.addDevicePipelineError("Unknown error - " + e.getMessage());
            return triggerUtils.notifyDeviceFailed(e);
        }
    }

    @VisibleForTesting
    static ProcessBuilder getProcessBuilder(List<String> commands) {
        return new ProcessBuilder(commands);
    }

    /**
     * Deletes the paths in order; an exception on one path stops the rest and propagates to the
     * caller.
     */
    private void deleteFiles(ArkinFileUtils.FsType fsType, String... paths) throws Exception {
        for (String p : paths) {
            ArkinFileUtils.delete(p, fsType);
        }
    }

    private String getNbBuilderBinPath() {
        return System.getProperty(SYS_PROP_NETWORK_BUILDER_BIN_PATH, DEFAULT_NETWORK_BUILDER_BIN_PATH);
    }

    /**
     * The policy value is read as a long for the customer and narrowed to int minutes.
     */
    private int getNetworkBuilderTimeoutMinutes(int cid) {
        String retentionProperty = IPolicyManager.PROPERTY.NETWORK_BUILDER_TIMEOUT_MINUTES.value;
        return (int) policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value, retentionProperty, (long) DEFAULT_NETWORK_BUILDER_TIMEOUT_MINUTES).longValue();
    }

    private boolean getNetworkBuilderQuietMode(int cid) {
        String retentionProperty = IPolicyManager.PROPERTY.NETWORK_BUILDER_QUIET_MODE.value;
        return policyManager.getSystemValue(cid, IPolicyManager.NAMESPACE.POLICY.value, retentionProperty, DEFAULT_NETWORK_BUILDER_QUIET_MODE);
    }
}

/*
 * Collects pipeline errors keyed by the object they concern, then turns them into one success or
 * failure trigger message for the snapshot or for one of its devices. Each instance is bound to
 * one input trigger and to a pair of trigger types. The trigger supplies the snapshot key, the
 * device key and the snapshot timestamp. The types are sent on success or on failure. The add
 * methods fill the shared modelingErrors map and every notify method reads all of it. Errors must
 * therefore be added before notifying, and each message carries device and snapshot errors alike.
 * The static helpers build the same error objects for callers without an instance.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.SnapshotErrorType;
import com.pelvanix.snapshot.ObjectPipelineError;
import com.pelvanix.snapshot.PipelineError;
import com.pelvanix.snapshot.PipelineTrigger;
import com.pelvanix.snapshot.TriggerType;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotUpdateTriggerUtils {
    private static final Logger logger = LoggerFactory.getLogger(SnapshotUpdateTriggerUtils.class);

    /**
     * Class named in the logs and passed into each trigger message.
     */
    final Class<?> baseClass;
    final PipelineTrigger inputTrigger;
    final TriggerType successTriggerType;
    final TriggerType failTriggerType;
    /**
     * Holds one entry per object key. Repeated errors for the same key append to that key's list.
     */
    final Map<ModelKey, List<PipelineError>> modelingErrors = new ConcurrentHashMap<>();

    public static PipelineError createPipelineError(SnapshotErrorType errorType, String errorMsg) {
        return PipelineError.newBuilder().setErrorType(errorType.name()).setErrorMsg(errorMsg).build();
    }

    public static List<PipelineError> createPipelineErrors(SnapshotErrorType errorType, String errorMsg) {
        return Collections.singletonList(createPipelineError(errorType, errorMsg));
    }

    public static ObjectPipelineError createObjectPipelineError(ModelKey mk, Collection<PipelineError> errors) {
        return ObjectPipelineError.newBuilder().setObjectMK(SnapshotLifecycleSDMsFactory.toMKProto(mk)).addAllErrors(errors).build();
    }

    /**
     * With no errors this returns an empty list rather than an object entry holding nothing.
     * Otherwise it returns a one-element list.
     */
    public static List<ObjectPipelineError> createObjectPipelineErrors(ModelKey mk, Collection<PipelineError> errors) {
        if (errors.isEmpty()) return new ArrayList<>();
        return Collections.singletonList(createObjectPipelineError(mk, errors));
    }

    private void addModelingError(ModelKey objectMk, SnapshotErrorType errorType, String errorMessage) {
        // Null keys and null or empty messages are dropped without notice.
        if (null != objectMk && StringUtils.isNotEmpty(errorMessage)) {
            List<PipelineError> existingErrors = modelingErrors.getOrDefault(objectMk, new ArrayList<>());
            existingErrors.add(createPipelineError(errorType, errorMessage));
            // The put is needed because getOrDefault does not store the fresh list it returns.
            modelingErrors.put(objectMk, existingErrors);
        }
    }

    /**
     * Example: two device errors and one snapshot error yield two entries, the device entry with
     * two errors and the snapshot entry with one. Their order follows map iteration, not
     * insertion.
     */
    private List<ObjectPipelineError> createObjectPipelineErrors() {
        List<ObjectPipelineError> objectPipelineErrors = new ArrayList<>();
        for (Map.Entry<ModelKey, List<PipelineError>> error : modelingErrors.entrySet()) {
            objectPipelineErrors.add(createObjectPipelineError(error.getKey(), error.getValue()));
        }
        return objectPipelineErrors;
    }

    protected void addDevicePipelineError(String errorMessage) {
        // The device key always comes from the input trigger.
        ModelKey deviceMk = ModelKey.create(inputTrigger.getDeviceMK());
        addDevicePipelineError(deviceMk, errorMessage);
    }

    protected void addDevicePipelineError(ModelKey deviceMk, String errorMessage) {
        addModelingError(deviceMk, SnapshotErrorType.DEVICE_PIPELINE_ERROR, errorMessage);
    }

    protected void addSnapshotPipelineError(String errorMessage) {
        ModelKey snapshotMk = ModelKey.create(inputTrigger.getSnapMK());
        // Snapshot-level errors are recorded as TI_PIPELINE_ERROR under the snapshot key, apart
        // from device errors.
        addModelingError(snapshotMk, SnapshotErrorType.TI_PIPELINE_ERROR, errorMessage);
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> notifyDeviceFailed() {
        return notifyDeviceFailed(null);
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> notifyDeviceFailed(Exception e) {
        ModelKey deviceMk = ModelKey.create(inputTrigger.getDeviceMK());
        // Following SLF4J, the trailing e fills no placeholder and is logged as the throwable, and
        // nothing is printed for it when it is null. Only the device key's errors are logged,
        // though the message carries all of them.
        logger.error("{} failed for device {} due to: {}", baseClass.getName(), deviceMk, modelingErrors.get(deviceMk), e);
        SelfDescribingMessageDO sdm = SnapshotLifecycleSDMsFactory.createTriggerSDM(ModelKey.create(inputTrigger.getSnapMK()),
                inputTrigger.getSnapTs(), failTriggerType, deviceMk, createObjectPipelineErrors(), baseClass);
        return Optional.of(ImmutableList.of(sdm));
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> notifyDeviceDone() {
        ModelKey deviceMk = ModelKey.create(inputTrigger.getDeviceMK());
        // Identical to the failure message except for the trigger type, and nothing is logged.
        SelfDescribingMessageDO sdm = SnapshotLifecycleSDMsFactory.createTriggerSDM(ModelKey.create(inputTrigger.getSnapMK()),
                inputTrigger.getSnapTs(), successTriggerType, deviceMk, createObjectPipelineErrors(), baseClass);
        return Optional.of(ImmutableList.of(sdm));
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> notifySnapshotFailed() {
        return notifySnapshotFailed(null);
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> notifySnapshotFailed(Exception e) {
        ModelKey snapMk = ModelKey.create(inputTrigger.getSnapMK());
        // Only errors stored under the snapshot key appear in the log.
        logger.error("{} failed for device {} due to: {}", baseClass.getName(), snapMk, modelingErrors.get(snapMk), e);
        SelfDescribingMessageDO sdm = SnapshotLifecycleSDMsFactory.createTriggerSDM(snapMk, inputTrigger.getSnapTs(),
                failTriggerType, null, createObjectPipelineErrors(), baseClass);
        return Optional.of(ImmutableList.of(sdm));
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> notifySnapshotDone() {
        ModelKey snapMk = ModelKey.create(inputTrigger.getSnapMK());
        SelfDescribingMessageDO sdm = SnapshotLifecycleSDMsFactory.createTriggerSDM(snapMk, inputTrigger.getSnapTs(),
                successTriggerType, null, createObjectPipelineErrors(), baseClass);
        return Optional.of(ImmutableList.of(sdm));
    }

    /**
     * The error map starts empty for each instance, so errors never leak between triggers.
     */
    public SnapshotUpdateTriggerUtils(Class<?> baseClass,
                                      PipelineTrigger inputTrigger,
                                      TriggerType successTriggerType,
                                      TriggerType failTriggerType) {
        this.baseClass = baseClass;
        this.inputTrigger = inputTrigger;
        this.successTriggerType = successTriggerType;
        this.failTriggerType = failTriggerType;
    }
}

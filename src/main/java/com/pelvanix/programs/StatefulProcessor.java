package com.pelvanix.programs;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A program that keeps a state per manager (a cache that survives runs, kept in the config store's
 * key-value table in Base64) and works on the change SDMs of the manager's entities in batches.
 * Each change SDM is queued under the manager of the entity it is about (a change of a kind, such as
 * …change.vnic.ip, under the manager its hash key names); at the checkpoint each manager's queue is
 * handed to {@link #doQueuedExecute} with the manager's state, as a full
 * execute when the manager has no stored state yet or a full-run trigger named it, and the state is
 * stored again afterwards.
 */
public abstract class StatefulProcessor<T extends StatefulProcessor.IState> extends BaseSDMProcessor {

    /** A state that can be stored as Base64 text and emptied. */
    public interface IState {
        String serializeToBase64();

        void clear();
    }

    /** Queued change SDMs by customer and manager model key. */
    private final Map<Pair<Integer, String>, Queue<SelfDescribingMessageDO>> queues = new LinkedHashMap<>();

    /** @return the state stored as the Base64 text */
    protected abstract T parseCacheState(String base64State);

    /** @return the state of a manager that has none stored */
    protected abstract T getInitCacheState();

    /**
     * Works on the queued SDMs of a manager with its state, which it may change.
     *
     * @param isFullExecute whether the manager's entities must be worked on in full
     */
    public abstract Optional<ImmutableList<SelfDescribingMessageDO>> doQueuedExecute(int cid, String managerMk,
            Queue<SelfDescribingMessageDO> messageQ, boolean isFullExecute, T state);

    /** @return the key-value row of the manager's state */
    protected String stateKey(String managerMk) {
        return getClass().getSimpleName() + ":state:" + managerMk;
    }

    /** Type of the SDM that asks for a full execute of the manager its hash key names ("#" program name). */
    public static final String FULL_RUN_TRIGGER_TYPE = "com.pelvanix.statefulprocessor.fullrun.trigger";

    /** Managers (by customer) a full-run trigger asked a full execute of at the next checkpoint. */
    private final Set<Pair<Integer, String>> fullRuns = new HashSet<>();

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(SelfDescribingMessageDO inputSDM)
            throws Exception {
        if (inputSDM.getType().equals(FULL_RUN_TRIGGER_TYPE + "#" + getClass().getSimpleName())) {
            Pair<Integer, String> manager = Pair.of(inputSDM.getCustomerId(), inputSDM.getHashKey());
            synchronized (queues) {
                queues.computeIfAbsent(manager, k -> new LinkedList<>());
                fullRuns.add(manager);
            }
            return Optional.absent();
        }
        boolean typedChange = inputSDM.getType().startsWith(ChangeEventUtils.CHANGE_SDM_TYPE + ".");
        if (!typedChange && !ChangeEventUtils.CHANGE_SDM_TYPE.equals(inputSDM.getType())
                || inputSDM.getPayloadsCount() == 0) {
            return Optional.absent();
        }
        ChangeEvent change = ChangeEvent.parseFrom(inputSDM.getPayloads(0));
        ModelKey entityMk = ModelKey.create(change.getModelKey());
        // a change of a kind (…change.vnic.ip, …change.go.iptranslation, …) names its manager in its hash key
        String managerMk = typedChange ? inputSDM.getHashKey() : getManagerKey(entityMk, change.getEvtTimestamp());
        if (managerMk == null) {
            logger.debug("No manager for {}, change skipped", entityMk);
            return Optional.absent();
        }
        synchronized (queues) {
            queues.computeIfAbsent(Pair.of(inputSDM.getCustomerId(), managerMk), k -> new LinkedList<>())
                    .add(inputSDM);
        }
        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
        Map<Pair<Integer, String>, Queue<SelfDescribingMessageDO>> toRun;
        Set<Pair<Integer, String>> toRunInFull;
        synchronized (queues) {
            toRun = new LinkedHashMap<>(queues);
            queues.clear();
            toRunInFull = new HashSet<>(fullRuns);
            fullRuns.clear();
        }
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        for (Map.Entry<Pair<Integer, String>, Queue<SelfDescribingMessageDO>> entry : toRun.entrySet()) {
            int cid = entry.getKey().getLeft();
            String managerMk = entry.getKey().getRight();
            String stored = configStore.getKeyValStore().get(cid, stateKey(managerMk)).get();
            boolean isFullExecute = stored == null || stored.isEmpty() || toRunInFull.contains(entry.getKey());
            T state = isFullExecute ? getInitCacheState() : parseCacheState(stored);
            Optional<ImmutableList<SelfDescribingMessageDO>> out =
                    doQueuedExecute(cid, managerMk, entry.getValue(), isFullExecute, state);
            if (out.isPresent()) {
                sdms.addAll(out.get());
            }
            configStore.getKeyValStore().set(cid, stateKey(managerMk), state.serializeToBase64(), Long.MAX_VALUE)
                    .get();
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /** @return the manager of the entity as of the time, or just before it when deleted then */
    private String getManagerKey(ModelKey entityMk, long timestamp) {
        Optional<BaseDataEntity> entity =
                ConfigStoreUtils.retrieveCanonicalObject(configStore, entityMk, BaseDataEntity.class, timestamp);
        if (!entity.isPresent()) {
            entity = ConfigStoreUtils.retrieveCanonicalObject(configStore, entityMk, BaseDataEntity.class,
                    timestamp - 1);
        }
        if (!entity.isPresent() || entity.get().getManager() == null
                || entity.get().getManager().getModelKey() == null) {
            return null;
        }
        return entity.get().getManager().getModelKey().getKey();
    }
}

package com.pelvanix.programs.flow;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvanix.common.Clock;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 *
 * this class provides the ability to watch for changes on entities for a customer, and invokes
 * the consumer on change.
 *
 * The watcher can invoke the consumer in either of the following 2 situations :
 1. when a change has been detected.
 2. when  (notifyOnNoChange== true) no change has been detected. this can be useful for housekeeping
 *  tasks like deletions

 *
 * Restrictions
 * 1) The watcher does not provide any coalescing or ordering
 */
public class ChangeLogWatcher implements Watcher {
    private final Logger logger;
    private final String name;
    private final long freqMs;
    private final int batchSize;
    private final ConfigStore store;
    /**
     * Advanced after every fetched page, including pages whose entries are all filtered out. It
     * has already moved before the consumer runs, so entries from a run whose consumer throws are
     * not fetched again.
     */
    private byte[] changeOffset;
    private final Consumer<List<ConfigStore.ChangeLog>> consumer;
    private final boolean notifyOnNoChanges;
    /**
     * Keyed by object type number; a change-log entry is kept only when both its type and its
     * property were registered. HashMultimap drops duplicate registrations.
     */
    private final Multimap<Integer, BaseCoreEntity.PropertyName> toWatchTypes = HashMultimap.create();
    private ScheduledExecutorService executorService;        // set when start (watching is called)... only to keep track of the executor
    private static final int CHANGE_LOG_LIMIT = 10000;
    private static final int MAX_NUMBER_OF_ITERATIONS = 1000; // limited for now

    public ChangeLogWatcher(String name,
                            long freqMs,
                            byte[] initOffset,
                            int batchSize,
                            ConfigStore store,
                            boolean notifyOnNoChanges,
                            Consumer<List<ConfigStore.ChangeLog>> consumer,
                            Logger logger) {
        this.batchSize = batchSize;
        this.consumer = consumer;
        this.logger = logger;
        this.freqMs = freqMs;
        this.changeOffset = initOffset;
        this.store = store;
        this.name = name;
        this.notifyOnNoChanges = notifyOnNoChanges;
    }
    @Override
    public void registerType(String propertyName, ObjectType ot) {
        toWatchTypes.put(ot.getNumber(), BaseCoreEntity.PropertyName.name2Prop(propertyName));
    }

    @Override
    public synchronized void start() {
        // Calling start twice schedules only one task. The field is left set by cancel(), so
        // start() after cancel() also returns here.
        if (executorService != null) return;
        logger.info("scheduling VersionTableWatcher {} with frequency {} ms", name, freqMs);
        executorService = PelvanixExecutors.instance().getScheduledExecutor(1, ChangeLogWatcher.class.getSimpleName() + '-' + name);
        // With a fixed delay, the gap is counted from the end of one run. The catch is needed
        // because an exception escaping the task would stop all later runs.
        executorService.scheduleWithFixedDelay(() -> {
            try {
                watch();
            } catch (Exception e) {
                logger.error("exception while running watcher", e);
            }
        }, 0, freqMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void cancel() {
        if (executorService != null) {
            logger.info("stopped " + ChangeLogWatcher.class.getSimpleName() + '_' + name);
            // Interrupts a watch() that is in progress.
            executorService.shutdownNow();
        }
    }


    //===================
    // actual implementation
    //--

    /**
     * do the actual work, note that this routine can exceed the poll time specified (this is basically the time
     * off between 2 runs so if the routine runs for 5min and the task is scheduled to run every 1m, the next
     * run will execute as soon as the routine completes
     */
    // TODO: clean up the processing. use a mapper or an isKnownType method
    //    TODO: include table name and throw in the object id
    //    TODO: assert customerId
    @Override
    public synchronized void watch() throws Exception {
        // Synchronized so that a scheduled run and a direct call never read or advance
        // changeOffset at the same time.
        logger.info("Watcher name ={}, at curr_offset={} ", name, Arrays.toString(changeOffset));
        long startTime = Clock.instance().getCurrentTimeMillis();
        List<ConfigStore.ChangeLog> allChangeLogs = Lists.newArrayList();
        int iterationCount = 0;
        long maxChangeLogTime = 0;
        ConfigStore.Changes changes;
        do {
            // Blocks until the page arrives.
            changes = store.getChanges(changeOffset, CHANGE_LOG_LIMIT, name).get();
            changeOffset = changes.offset;
            for (ConfigStore.ChangeLog changeLog : changes.list) {
                // if change-log entry based on object type and prop name
                if (toWatchTypes.get(changeLog.ot()).contains(changeLog.prop())) {
                    allChangeLogs.add(changeLog);
                }

                // Setting the max timestamp of change logs in batch
                if (changeLog.createdAt() > maxChangeLogTime) {
                    maxChangeLogTime = changeLog.createdAt();
                }
            }

            iterationCount++;
            if (iterationCount % 10 == 0) {
                logger.info("MAX_NUMBER_OF_ITERATIONS: {}, CHANGE_LOG_LIMIT: {} | {} iterations to reach batch size {} ",
                        MAX_NUMBER_OF_ITERATIONS, CHANGE_LOG_LIMIT, iterationCount, batchSize);
            }
            // Loop over ChangeLogWatcher until any of following condition satisfies
            // 1. ChangeLog from store are less than CHANGE_LOG_LIMIT
            // 2. ChangeLog batch is reaches the batchSize
            // 3. ChangeLog timestamp is greater than current time
            // 4. Change Iterations limit reached MAX_NUMBER_OF_ITERATIONS
        } while(changes.list.size() >= CHANGE_LOG_LIMIT
                && allChangeLogs.size()  < batchSize
                && maxChangeLogTime <= startTime
                && iterationCount < MAX_NUMBER_OF_ITERATIONS);

        // we only return entities that we know about
        if (this.notifyOnNoChanges || NullOrEmpty.isFalse(allChangeLogs)) {
            consumer.accept(allChangeLogs);
        }
    }

    //===========
    // data model
    //---
    public static class Update {
        /**
         * Keys that identify one change of one object. It is never meant to go into hashed
         * collections.
         */
        public final int cid;
        public final int ot;
        public final long oid;
        public final long timestamp;

        public static Update fromChangeLog(ConfigStore.ChangeLog changeLog) {
            Preconditions.checkNotNull(changeLog);
            // An ets of Long.MAX_VALUE is treated as having no end, so st is used as the timestamp
            // instead.
            return new Update(changeLog.cid(), changeLog.ot(), changeLog.oid(), changeLog.ets() == Long.MAX_VALUE ? changeLog.st() : changeLog.ets());
        }
        public static Update fromVersionInfo(ConfigStore.VersionInfo versionInfo) {
            Preconditions.checkNotNull(versionInfo);
            return new Update(versionInfo.customerId, versionInfo.objectType, versionInfo.objectId, versionInfo.timestamp);
        }

        public Update(int cid, int ot, long oid, long timestamp) {
            this.cid = cid;
            this.ot = ot;
            this.oid = oid;
            this.timestamp = timestamp;
        }
        @Override
        public String toString() {
            return "Update{" +
                    "cid=" + cid +
                    ", ot=" + ot +
                    ", oid=" + oid +
                    ", timestamp=" + timestamp +
                    '}';
        }

        /**
         * This will prevent instantiator from using as a key for any collections
         */
        @Override
        public boolean equals(Object o) {
            // Any equals call throws, including List.contains or use as a HashMap or HashSet key.
            throw new RuntimeException("not supported");
        }
        @Override
        public int hashCode() {
            throw new RuntimeException("not supported");
        }
    }
}

/*
 * Helpers shared by the key producer. One picks the sprayer implementation for a spec's spray
 * type. Another derives the name that identifies a spec's job and stored state. A third selects
 * changed-object specs whose cron schedule has fired since their last recorded run, so they can
 * run immediately at start.
 */
package com.pelvanix.programs.infra;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ProgramState;
import com.pelvanix.programs.infra.state.ProgramStateUtils;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KeySprayerUtils {
    public static final Logger logger = LoggerFactory.getLogger(KeySprayerUtils.class);
    /**
     * 26 × 60 × 60 × 1000 = 93,600,000 ms, which fits comfortably in an int.
     */
    public static final int DEFAULT_CHANGE_PERIOD_MS = 26 * 60 * 60 * 1000; // 26 hours
    public static final String KEY_MESSAGE_ID = ".K.";

    private KeySprayerUtils() {
    }

    public static KeySprayer getKeySprayer(KeyConsumerSpec consumerSpec, String name,
                                           ConfigStore configStore, DataModel dataModel,
                                           long startTime) {
        // Each of the four spray types maps to its own implementation. Any value not matched falls
        // through to the exception below.
        switch (consumerSpec.getSprayType()) {
            case OBJECT_TYPES:
                return new ObjectTypesKeySprayer(configStore, consumerSpec, dataModel, name, startTime);
            case OBJECTS:
                return new ObjectsKeySprayer(configStore, consumerSpec, dataModel, name, startTime);
            case CHANGED_OBJECTS:
                return new ChangedObjectsKeySprayer(configStore, consumerSpec, dataModel, name, startTime);
            case CUSTOMERS:
                return new CustomersKeySprayer(configStore, consumerSpec, dataModel, name, startTime);
        }
        throw new IllegalStateException("Illegal Spray type " + consumerSpec);
    }

    /**
     * The consumer id and each listed type are joined with dashes, for example id c1 with types T1
     * and T2 gives "c1-T1-T2". An empty type list leaves a trailing dash, "c1-".
     */
    public static String getName(KeyConsumerSpec consumerSpec) {
        StringBuilder sb = new StringBuilder();
        sb.append(consumerSpec.getConsumerId());
        sb.append('-');
        Joiner joiner = Joiner.on('-');
        sb.append(joiner.join(consumerSpec.getTypeList()));
        return sb.toString();
    }

    /**
     * Only specs with attemptRunOnStart explicitly set to true and spray type CHANGED_OBJECTS are
     * considered. A spec qualifies only when it has stored state and the first cron firing after
     * its last run time is strictly earlier than runTime.
     */
    public static List<KeySprayer> qualifyingSprayers(long runTime, List<KeyConsumerSpec> consumerSpecs,
                                                      ConfigStore configStore, DataModel dataModel) {
        // Find changed-object candidates that are marked for attempting to run at start and
        // are behind on their last run
        List<KeyConsumerSpec> candidates = consumerSpecs.stream()
                .filter(x -> x.hasAttemptRunOnStart() && x.getAttemptRunOnStart())
                .filter(x -> x.getSprayType() == KeySprayType.CHANGED_OBJECTS)
                .collect(Collectors.toList());
        logger.info("Candidates with attempt on restart true : {}", candidates.size());
        List<KeySprayer> keySprayers = new ArrayList<>();
        try {
            for (KeyConsumerSpec consumerSpec : candidates) {
                String name = KeySprayerUtils.getName(consumerSpec);
                logger.info("Checking consumer spec {}", name);

                // read state
                ProgramState state = ProgramStateUtils.getLastState(configStore.getKeyValStore(), name);

                // no stored state - skip
                if (state == null) {
                    // A spec that has never recorded a run is left to its normal schedule.
                    continue;
                }

                CronExpression cronExpression = new CronExpression(consumerSpec.getTriggerDef());
                // For example, with an hourly cron at minute 0 and a last run at 10:15, the next
                // valid time is 11:00. A run time of 11:05 qualifies, while 10:50 or exactly 11:00
                // does not.
                Date nextValidTimeAfter = cronExpression.getNextValidTimeAfter(new Date(state.getLastRunTime()));
                logger.info("Consumer spec {} cron trigger {} last run {} next valid time {} run time {}", name,
                        consumerSpec.getTriggerDef(), state.getLastRunTime(), nextValidTimeAfter, runTime);
                if (runTime > nextValidTimeAfter.getTime()) {
                    // The qualifying sprayer gets runTime as its start time, unlike scheduled
                    // sprayers, which get the program start time.
                    KeySprayer keySprayer = KeySprayerUtils.getKeySprayer(consumerSpec, name, configStore, dataModel, runTime);
                    logger.info("Adding qualified key sprayer {}", name);
                    keySprayers.add(keySprayer);
                }
            }
            return keySprayers;
        } catch (Exception e) {
            // Any failure, such as an unparsable cron definition or a state read error, aborts the
            // selection for all candidates, and it is rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }
}

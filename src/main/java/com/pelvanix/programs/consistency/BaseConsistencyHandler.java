/*
 * Template for a consistency check on one customer and object type. check looks up the last run
 * time from program state in the key-value store, hands it to the subclass's doCheck, serializes
 * the report and, only when the PERSIST_REPORT setting is on, stores the report and advances the
 * bookmark. repair runs the subclass's doRepair only when the report lists problem keys, and
 * records on the report whether repair ran or was not needed.
 */
package com.pelvanix.programs.consistency;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.ProgramStateType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.infra.state.ProgramStateUtils;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.configuration2.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConsistencyHandler<T extends ConsistencyReport> implements ConsistencyHandler<T> {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final String name;
    protected final ConsistencyType consistencyType;
    protected final ConfigStore configStore;
    protected final DataModel dataModel;
    protected final Configuration configuration;
    /**
     * Last check time seen by this instance, null until a persisted check completes.
     */
    private Long lastRuntime;
    protected final boolean persistReport;
    protected final ChangeEventQueue changeEventQueue;

    public BaseConsistencyHandler(ConsistencyType consistencyType, ConfigStore configStore, DataModel dataModel,
                                  Configuration configuration, ChangeEventQueue changeEventQueue) {
        Preconditions.checkNotNull(consistencyType, "consistency type");
        Preconditions.checkNotNull(configStore, "configStore");
        Preconditions.checkNotNull(dataModel, "dataModel");
        Preconditions.checkNotNull(configuration, "configuration");

        this.consistencyType = consistencyType;
        this.configStore = configStore;
        this.dataModel = dataModel;
        this.configuration = configuration;
        this.changeEventQueue = changeEventQueue;

        // E.g. PARENT_CHILD with subclass a.b.Handler gives
        // consistency.handler.PARENT_CHILD.a.b.Handler, so handlers of one type stay distinct by
        // class.
        this.name = String.format("consistency.handler.%s.%s", consistencyType, this.getClass().getName());

        persistReport = configuration.getBoolean(ConsistencyConstants.PERSIST_REPORT,
                ConsistencyConstants.DEFAULT_VALUE_PERSIST_REPORT);
    }

    @Override
    public final ConsistencyType getType() {
        return consistencyType;
    }

    @Override
    public final String getName() {
        return name;
    }

    public boolean isPersistReport() {
        return persistReport;
    }

    @Override
    public final T check(int customerId, ObjectType objectType, long time) throws Exception {
        String key = ConsistencyUtils.getKey(customerId, objectType, consistencyType);
        // Both the stored bookmark under key and the cached lastRuntime go to ProgramStateUtils;
        // the result may be null, as doCheck's @Nullable parameter allows.
        Long _lastRunTime = ProgramStateUtils.getLastRunTime(key, lastRuntime, configStore.getKeyValStore());

        logger.info("Running consistency check key {} cid {} OT {} last run {} time {}", key, customerId, objectType, _lastRunTime, time);

        T report = doCheck(customerId, objectType, _lastRunTime, time);

        String reportKey = ConsistencyUtils.getReportKey(customerId, objectType, consistencyType);
        // Serialization runs on every check, even when persistence is off, so serialize errors
        // surface either way.
        String reportString = serialize(report);

        // The report is written before the bookmark, so a failed write leaves the bookmark and
        // lastRuntime at the previous run; with persistence off neither advances, and repeated
        // checks start from the same last-run input.
        if (persistReport) {
            configStore.getKeyValStore().set(customerId, reportKey, reportString, Long.MAX_VALUE);

            ProgramStateUtils.updateBookmark(key, ProgramStateType.Consistency, time, configStore.getKeyValStore());
            lastRuntime = time;
        }
        return report;
    }

    protected abstract String serialize(T report);

    /**
     * Keys with consistency issues will be collected in the report
     */
    protected abstract T doCheck(int customerId, ObjectType objectType, @Nullable Long lastRunTime, long time) throws Exception;

    @Override
    public final List<SelfDescribingMessageDO> repair(T report) throws Exception {
        logger.info("Running repair ctype {} cid {} OT {} time {}", report.getConsistencyType(),
                report.getCustomerId(), report.getObjectType(), report.getTime());

        if (report.hasConsistencyIssues()) {
            logger.info("Has consistency issues and should run repair ctype {} cid {} OT {} time {}",
                    report.getConsistencyType(), report.getCustomerId(), report.getObjectType(), report.getTime());
            List<SelfDescribingMessageDO> sdms = doRepair(report);
            report.setRepairStatus(ConsistencyReport.RepairStatus.REPAIR_EXECUTED);
            return sdms;
        } else {
            report.setRepairStatus(ConsistencyReport.RepairStatus.REPAIR_NOT_NEEDED);
            return Collections.emptyList();
        }
    }

    protected abstract List<SelfDescribingMessageDO> doRepair(T report) throws Exception;

    /**
     * Copies the fields common to every report into a builder, storing the consistency type by
     * enum name; callers add their own parts and build it themselves.
     */
    protected final BaseConsistencyReportDO.Builder getBaseReport(ConsistencyReport report) {
        return BaseConsistencyReportDO.newBuilder()
                .setConsistencyType(report.getConsistencyType().name())
                .setTime(report.getTime())
                .setType(report.getObjectType())
                .setCustomerId(report.getCustomerId())
                .setSource(report.getSource())
                .addAllKeys(report.getKeys());
    }
}

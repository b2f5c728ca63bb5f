/*
 * Builds one report string for a customer from report entries held in a key-value store. generate
 * asks the ReportKeyProvider for the customer's keys, reads each key's value, hands each non-empty
 * value to the subclass's deserialize, keeps the entries it accepts, and passes them to
 * doGenerate. Subclasses supply only those two steps, because generate and getReportType are
 * final.
 */
package com.pelvanix.programs.report;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.storage.config.ConfigStore.KeyValueStore;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BaseReportHandler<T extends Report> implements ReportHandler<T>
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final KeyValueStore keyValueStore;
    protected final DataModel dataModel;
    protected final ReportType reportType;
    protected final ReportKeyProvider reportKeyProvider;

    public BaseReportHandler(@Nonnull KeyValueStore keyValueStore,
                             @Nonnull DataModel dataModel,
                             @Nonnull ReportKeyProvider reportKeyProvider,
                             @Nonnull ReportType reportType)
    {
        checkNotNull(keyValueStore, "keyValueStore");
        checkNotNull(dataModel, "dataModel");
        checkNotNull(reportType, "reportType");
        checkNotNull(reportKeyProvider, "reportKeyProvider");
        this.keyValueStore = keyValueStore;
        this.dataModel = dataModel;
        this.reportType = reportType;
        this.reportKeyProvider = reportKeyProvider;
    }

    @Override
    public final String generate(int customerId)
    {
        // With no keys, null is returned and doGenerate is not called; if keys exist but every one
        // is skipped, doGenerate still runs with an empty list.
        Set<String> keys = reportKeyProvider.getKeys(customerId);
        if (NullOrEmpty.isTrue(keys)) {
            logger.warn("No keys found for reportType {}", reportType);
            return null;
        }

        List<T> reports = Lists.newArrayList();
        for(String key : keys){
            // Failures are handled per key, so one bad key is logged and skipped while the
            // remaining keys still load.
            try{
                 String value = keyValueStore.get(customerId, key).get();
                if (NullOrEmpty.isTrue(value) ) {
                    continue;
                }
                // The left flag decides acceptance: a pair of (false, x) drops x, so a subclass
                // can reject a value without throwing.
                Pair<Boolean, T> pair = deserialize(value);
                if (pair.getLeft()) {
                    reports.add(pair.getRight());
                }
            }
            catch (Exception e){
                logger.error(String.format("Skipping rError in retrieving report for key %s", key), e);
            }
        }
        
        return doGenerate(reports);
    }

    @Override
    public final ReportType getReportType()
    {
        return reportType;
    }

    @Nonnull
    protected abstract Pair<Boolean, T> deserialize(@Nonnull String value);
    protected abstract String doGenerate(@Nonnull List<T> reports);
}

/*
 * Static factory that maps a ReportType to a ReportHandler wired with its matching key provider;
 * the private constructor keeps the class from being instantiated.
 */
package com.pelvanix.programs.report;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.programs.consistency.generic.report.GenericReportHandler;
import com.pelvanix.programs.consistency.generic.report.GenericReportKeyProvider;
import com.pelvanix.programs.consistency.parentchild.report.ParentChildReportHandler;
import com.pelvanix.programs.consistency.parentchild.report.ParentChildReportKeyProvider;
import com.pelvanix.storage.config.ConfigStore.KeyValueStore;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public final class ReportUtils
{
    private ReportUtils()
    {

    }
    @SuppressWarnings({"rawtypes"})
    public static ReportHandler getHandler(@Nonnull KeyValueStore keyValueStore,
                                           @Nonnull DataModel dataModel,
                                           @Nonnull ReportType reportType)
    {
        checkNotNull(keyValueStore, "keyValueStore");
        checkNotNull(dataModel, "dataModel");
        checkNotNull(reportType, "report type");

        // Only the parent-child and generic types have handlers; CONSISTENCY_INVENTORY, or any
        // other value, reaches the default branch and throws IllegalArgumentException.
        switch (reportType) {
            case CONSISTENCY_PARENT_CHILD:
                // Each call builds a new handler and key provider that share the given DataModel,
                // and passes reportType through so getReportType on the result returns it.
                return new ParentChildReportHandler(keyValueStore, dataModel, new ParentChildReportKeyProvider(dataModel), reportType);
            case CONSISTENCY_GENERIC:
                return new GenericReportHandler(keyValueStore, dataModel, new GenericReportKeyProvider(dataModel), reportType);
            default:
                throw new IllegalArgumentException(String.format("Report type not supported: %s", reportType));

        }
    }
}

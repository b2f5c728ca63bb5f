/*
 * Base for key providers that need a DataModel; the constructor rejects a null model with a
 * NullPointerException and keeps it for subclasses.
 */
package com.pelvanix.programs.report;

import com.pelvanix.model.datamodel.DataModel;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BaseReportKeyProvider implements ReportKeyProvider
{
    protected final DataModel dataModel;

    public BaseReportKeyProvider(DataModel dataModel)
    {
        checkNotNull(dataModel, "DataModel");
        this.dataModel = dataModel;
    }
}

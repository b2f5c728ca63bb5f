/*
 * Common immutable fields of a report entry: customer id, time and source.
 */
package com.pelvanix.programs.report;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Report to be consumed by reportHandler.
 */
public abstract class Report
{
    protected final int customerId;
    protected final long time;
    protected final String source;

    public Report(int customerId, long time, String source)
    {
        // Construction fails fast: a null source throws NullPointerException, and a customer id or
        // time of zero or less throws IllegalArgumentException, so every Report holds positive
        // values.
        checkNotNull(source, "source");
        checkArgument(customerId > 0, "CustomerId should be greater than zero");
        checkArgument(time > 0, "time should be greater than zero");

        this.customerId = customerId;
        this.time = time;
        this.source = source;
    }

    public final int getCustomerId()
    {
        return customerId;
    }
    public final long getTime()
    {
        return time;
    }
    public final String getSource()
    {
        return source;
    }
}

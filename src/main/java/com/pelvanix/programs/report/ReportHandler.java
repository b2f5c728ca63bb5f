package com.pelvanix.programs.report;

/**
 * A report handler produces a single string with report data from one or more reports.
 *
 */
public interface ReportHandler<T extends Report>
{
    /**
     * May return null. BaseReportHandler does so when no keys exist.
     */
    public String generate(int customerId);
    public ReportType getReportType();
}

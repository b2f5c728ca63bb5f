/*
 * Kinds of report, used by ReportUtils to pick a handler.
 */
package com.pelvanix.programs.report;

public enum ReportType
{
    CONSISTENCY_PARENT_CHILD, CONSISTENCY_INVENTORY, CONSISTENCY_GENERIC
}

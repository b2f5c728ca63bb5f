/*
 * Supplies the set of store keys that hold a customer's report entries.
 */
package com.pelvanix.programs.report;

import java.util.Set;

public interface ReportKeyProvider
{
    public Set<String> getKeys(int customerId);
}

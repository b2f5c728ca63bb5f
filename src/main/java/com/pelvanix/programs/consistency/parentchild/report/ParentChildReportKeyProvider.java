/*
 * Builds the set of consistency report keys for a customer, one per delete-root object type, all
 * of the PARENT_CHILD consistency type.
 */
package com.pelvanix.programs.consistency.parentchild.report;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.programs.consistency.ConsistencyType;
import com.pelvanix.programs.consistency.ConsistencyUtils;
import com.pelvanix.programs.report.BaseReportKeyProvider;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides report keys for the ParentChild consistency check, one per delete-root <code>ObjectType</code>.
 */
public final class ParentChildReportKeyProvider extends BaseReportKeyProvider {

    public ParentChildReportKeyProvider(DataModel dataModel) {
        super(dataModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Set<String> getKeys(int customerId) {
        // Each key is built by ConsistencyUtils.getReportKey, and collecting into a Set means two
        // types that produce the same key string are stored once.
        return dataModel.getDeleteRootTypes().stream().map(objectType -> ConsistencyUtils.getReportKey(customerId, objectType,
                ConsistencyType.PARENT_CHILD)).collect(Collectors.toSet());
    }
}

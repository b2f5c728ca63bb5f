/*
 * Group computation that, when either the grouping type or the scope's object type is an arkin
 * group type, loads arkin tier membership for the scope and returns a property handler that
 * resolves flow documents to those groups. The filled ArkinGroupInfo is stored in the inherited
 * arkinGroupInfo field and is also given to the handler.
 */
package com.pelvanix.plan2;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

public class AppMemberGroupComputation extends StdGroupComputation {

    public AppMemberGroupComputation(GraphRequest request,
                                     AllGroupDefinition allGroupDefinition,
                                     ResourceManager resourceManager,
                                     FlowStore flowStore,
                                     SearchUtils searchUtils,
                                     GroupProcessor.Settings settings) {
        super(request, allGroupDefinition, resourceManager, flowStore, searchUtils, settings);
    }

    @Override
    public MissingPropertyHandler getHandler(TimeTracker tracker) throws Exception {

        // The scope's object type is stored as a number and converted to the enum so that it can
        // be checked alongside groupType.
        boolean present = DataModel.anyArkinGroup(
                new ObjectType[] { groupType, ObjectType.valueOf(scopeId.getObjectType()) });

        if (present) {
            // src/dst groups are used with src/dst endpoints for tiers
            tracker.start("arkin_grp");
            // A fresh instance replaces any earlier one before populating, so the handler never
            // sees membership from a previous call.
            arkinGroupInfo = new ArkinGroupInfo();
            populateArkinGroupInfo(scopeId, ObjectType.ARKIN_TIER, resourceManager.getConfigStore(), searchUtils,
                    timeClause, arkinGroupInfo, false, false, resourceManager);
            tracker.stop("arkin_grp");

            return new ArkinGroupPropertyHandler(arkinGroupInfo);
        }
        // Null means no handler, and callers must accept it whenever neither type is an arkin
        // group type.
        return null;
    }
}

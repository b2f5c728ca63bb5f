/*
 * Bundles groups and relations, each keyed by string, with a map from long keys to PortFlowInfo
 * totals that may be null; all three fields are final and visible within the package.
 */
package com.pelvanix.plan2;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Map;

import javax.annotation.Nullable;

public class GroupProcessorResult {
    final Map<String, Group> groups;
    final Map<String, Relation> relations;
    @Nullable
    final Long2ObjectMap<PortFlowInfo> portFlowInfoMap;

    public GroupProcessorResult(Map<String, Group> groups, Map<String, Relation> relations, @Nullable Long2ObjectMap<PortFlowInfo> portFlowInfoMap) {
        this.groups = groups;
        this.relations = relations;
        this.portFlowInfoMap = portFlowInfoMap;
    }
}

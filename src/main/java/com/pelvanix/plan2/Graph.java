package com.pelvanix.plan2;

import java.util.Collection;

/**
 * The segmentation graph of a plan: its groups (the nodes) and the relations between them (the
 * edges, with the flows' aggregated metrics).
 */
public class Graph {
    private final Collection<Group> groups;
    private final Collection<Relation> relations;

    public Graph(Collection<Group> groups, Collection<Relation> relations) {
        this.groups = groups;
        this.relations = relations;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    public Collection<Relation> getRelations() {
        return relations;
    }
}

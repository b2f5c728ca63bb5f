package com.pelvanix.plan2;

import java.util.Collection;

/**
 * The segmentation graph of a plan: its groups (the nodes, plan2 Group) and the relations between
 * them (the edges, plan2 Relation, with the flows' aggregated metrics). Callers use it raw; the
 * type parameters keep it apart from the classes it holds.
 */
public class Graph<G, R> {
    private final Collection<G> groups;
    private final Collection<R> relations;

    public Graph(Collection<G> groups, Collection<R> relations) {
        this.groups = groups;
        this.relations = relations;
    }

    public Collection<G> getGroups() {
        return groups;
    }

    public Collection<R> getRelations() {
        return relations;
    }
}

package com.pelvanix.graph.traversal.model;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.system.ModelKey;

/**
 * A reference from one entity to another in a {@link ModelGraph}; its label is the property name.
 */
public class ModelEdge implements Edge<ModelKey> {

    private final ModelGraph graph;
    private final ModelVertex from;
    private final String label;
    private final ModelKey to;

    ModelEdge(ModelGraph graph, ModelVertex from, String label, ModelKey to) {
        this.graph = graph;
        this.from = from;
        this.label = label;
        this.to = to;
    }

    /** @return "from-label-to" */
    @Override
    public String getId() {
        return from.getId() + "-" + label + "-" + to.getKey();
    }

    /** @return the referenced model key */
    @Override
    public ModelKey getRawElement() {
        return to;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /** @return the referenced vertex (null when not stored) for OUT, the referring one for IN */
    @Override
    public Vertex getVertex(Direction direction) {
        if (direction == Direction.OUT) {
            return graph.getVertex(to.getKey());
        }
        if (direction == Direction.IN) {
            return from;
        }
        throw new IllegalArgumentException("An edge has one vertex per direction, not " + direction);
    }
}

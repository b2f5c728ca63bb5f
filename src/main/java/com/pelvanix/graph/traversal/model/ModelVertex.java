package com.pelvanix.graph.traversal.model;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A vertex of a {@link ModelGraph}: one entity. Its outgoing edges are its references, labelled
 * with the name of the property that holds them.
 */
public class ModelVertex implements Vertex<IEntity> {

    private final ModelGraph graph;
    private final ModelKey modelKey;
    private final IEntity entity;

    public ModelVertex(ModelGraph graph, ModelKey modelKey, IEntity entity) {
        this.graph = graph;
        this.modelKey = modelKey;
        this.entity = entity;
    }

    /** The vertex of an entity read already, under the entity's own model key. */
    public ModelVertex(IEntity entity, ModelGraph graph) {
        this(graph, entity.getModelKey(), entity);
    }

    /** @return the entity's name */
    public String getName() {
        return entity.getName();
    }

    /** @return the model key's string form */
    @Override
    public String getId() {
        return modelKey.getKey();
    }

    /** @return the entity */
    @Override
    public IEntity getRawElement() {
        return entity;
    }

    /** @return the key the vertex was looked up by */
    public ModelKey getModelKey() {
        return modelKey;
    }

    /** @return the key string the entity is stored under (the lookup key when the entity has none) */
    public String getUnderlyingModelKey() {
        return (entity.getModelKey() != null ? entity.getModelKey() : modelKey).getKey();
    }

    /**
     * @throws UnsupportedOperationException for IN and BOTH: entities hold only their outgoing references
     */
    @Override
    public Iterable<Edge> getEdges(Direction direction, String... labels) {
        if (direction != Direction.OUT) {
            throw new UnsupportedOperationException("A model vertex knows only its outgoing references");
        }
        List<String> wanted = Arrays.asList(labels);
        List<Edge> edges = new ArrayList<>();
        for (Map.Entry<String, List<ModelKey>> property : graph.getReferences(entity).entrySet()) {
            if (!wanted.isEmpty() && !wanted.contains(property.getKey())) {
                continue;
            }
            for (ModelKey target : property.getValue()) {
                edges.add(new ModelEdge(graph, this, property.getKey(), target));
            }
        }
        return edges;
    }

    @Override
    public Iterable<Vertex> getVertices(Direction direction, String... labels) {
        List<Vertex> vertices = new ArrayList<>();
        for (Edge edge : getEdges(direction, labels)) {
            Vertex v = edge.getVertex(Direction.OUT);
            if (v != null) {
                vertices.add(v);
            }
        }
        return vertices;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVertex && ((ModelVertex) o).modelKey.equals(modelKey);
    }

    @Override
    public int hashCode() {
        return modelKey.hashCode();
    }

    @Override
    public String toString() {
        return "ModelVertex(" + modelKey + ")";
    }
}

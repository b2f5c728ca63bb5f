package com.pelvanix.model.graph;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * A node of a {@link Graph}: its id (usually a model key string), the data it stands for and its
 * properties.
 */
public class Node<T> implements PathComponent {
    private String id;
    /** Stored with its class, so that it reads back as the object it was. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    private T data;
    private PropertyBag propertyBag;
    private Health nodeHealth = Health.HEALTHY;

    public Node() {
    }

    public Node(String id) {
        this(id, null);
    }

    public Node(String id, PropertyBag propertyBag) {
        this.id = id;
        this.propertyBag = propertyBag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public T getData() {
        return data;
    }

    public Node<T> setData(T data) {
        this.data = data;
        return this;
    }

    /** @return the node's properties; a node made without a bag gets an empty one */
    public PropertyBag getPropertyBag() {
        if (propertyBag == null) {
            propertyBag = new PropertyBag();
        }
        return propertyBag;
    }

    public Node<T> setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
        return this;
    }

    /** @return the health of the node's object; HEALTHY unless set */
    public Health getNodeHealth() {
        return nodeHealth;
    }

    public Node<T> setNodeHealth(Health nodeHealth) {
        this.nodeHealth = nodeHealth;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Node && Objects.equals(id, ((Node<?>) o).id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Node{" + id + "}";
    }
}

package com.pelvanix.model.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers over stored entities: model keys from guids and the references an entity holds.
 */
public class EntityUtils {

    /**
     * @param entityType the entity type of the object (its ENTITY_TYPE), which gives the object type
     * @param create     whether to give the guid an object id when it has none yet
     * @return the model key of the object with the guid, or null when the guid has no object id and
     * create is false
     */
    public ModelKey getModelKeyFromGuid(ConfigStore configStore, int customerId, String guid, String entityType,
                                        boolean create) {
        int objectType = ModelObjectMapper.mapObjectType(entityType);
        Long objectId = create
                ? Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, guid))
                : Futures.getUnchecked(configStore.getObjectId(customerId, guid));
        return objectId == null ? null : new ModelKey(customerId, objectType, objectId);
    }

    /**
     * @param relation the name of a property of the entity that holds a reference or a collection
     *                 of references, e.g. "manager" or "virtualMachines"
     * @return the references the property holds, without nulls; none when the property is unset
     */
    public Iterable<Reference> getReferenceProperty(IEntity entity, String relation) {
        Object value = readProperty(entity, relation);
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Reference) {
            return Collections.singletonList((Reference) value);
        }
        if (value instanceof Collection) {
            List<Reference> refs = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                if (o instanceof Reference) {
                    refs.add((Reference) o);
                }
            }
            return refs;
        }
        throw new IllegalArgumentException(String.format("Property [%s] of [%s] holds no reference",
                relation, entity.getClass().getSimpleName()));
    }

    /**
     * @return the object (entity) of the first vertex the traversal reaches, or null when it
     * reaches none
     */
    @SuppressWarnings("unchecked")
    public <T> T first(Processor<Vertex, Vertex> processor) {
        return processor.hasNext() ? (T) processor.next().getRawElement() : null;
    }

    /** @return the objects (entities) of all vertices the traversal reaches, in order */
    @SuppressWarnings("unchecked")
    public <T> List<T> asList(Processor<Vertex, Vertex> processor) {
        List<T> list = new ArrayList<>();
        while (processor.hasNext()) {
            list.add((T) processor.next().getRawElement());
        }
        return list;
    }

    /** @return the model key strings of the vertices' entities, in order */
    public Iterable<String> getModelKeys(Iterable<ModelVertex> vertices) {
        List<String> keys = new ArrayList<>();
        for (ModelVertex vertex : vertices) {
            keys.add(vertex.getUnderlyingModelKey());
        }
        return keys;
    }

    /**
     * @return the canonical entities of the references read from the session, in order; null
     * references and entities not found left out
     */
    @SuppressWarnings("unchecked")
    public <T extends IEntity> List<T> resolveReferencesRemoveNull(Iterable<? extends Reference> references,
                                                                   IReadSession session) {
        List<T> entities = new ArrayList<>();
        if (references == null) {
            return entities;
        }
        for (Reference ref : references) {
            if (ref == null || ref.getModelKey() == null) {
                continue;
            }
            IEntity entity = Futures.getUnchecked(session.get(ref.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()));
            if (entity != null) {
                entities.add((T) entity);
            }
        }
        return entities;
    }

    /**
     * @return the first of {@link #getRelatedObjects}, or null when there is none
     */
    public <T> T getRelatedObject(ModelGraph modelGraph, ModelKey modelKey, String path, Class<T> clazz) {
        List<T> objects = getRelatedObjects(modelGraph, modelKey, path, clazz);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * @param path reference properties to follow from the entity, separated by dots, and optionally
     *             "->" and a property to read from each entity reached: "connectedTo.cluster" gives
     *             the cluster entities of the entities connectedTo refers to, "connectedTo.namespace->name"
     *             the names of those namespaces, "->computeManagers" the references the entity holds
     *             in computeManagers (a collection property gives its elements)
     * @return the objects the path reaches that are of the class, in order; entities not stored at
     * the graph's time are left out
     */
    public <T> List<T> getRelatedObjects(ModelGraph modelGraph, ModelKey modelKey, String path, Class<T> clazz) {
        int arrow = path.indexOf("->");
        String follow = arrow < 0 ? path : path.substring(0, arrow);
        String read = arrow < 0 ? null : path.substring(arrow + 2);
        List<Object> current = new ArrayList<>();
        ModelVertex start = modelGraph.getVertex(modelKey.getKey());
        if (start != null) {
            current.add(start.getRawElement());
        }
        for (String relation : follow.isEmpty() ? new String[0] : follow.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object entity : current) {
                for (ModelKey key : ModelGraph.getReferencedKeys(ModelGraph.getProperty(entity, relation))) {
                    ModelVertex vertex = modelGraph.getVertex(key.getKey());
                    if (vertex != null) {
                        next.add(vertex.getRawElement());
                    }
                }
            }
            current = next;
        }
        List<T> result = new ArrayList<>();
        for (Object entity : current) {
            Object value = read == null ? entity : ModelGraph.getProperty(entity, read);
            Iterable<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
            for (Object v : values) {
                if (clazz.isInstance(v)) {
                    result.add(clazz.cast(v));
                }
            }
        }
        return result;
    }

    private static Object readProperty(Object bean, String name) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (pd.getName().equals(name) && pd.getReadMethod() != null) {
                    Method read = pd.getReadMethod();
                    return read.invoke(bean);
                }
            }
        } catch (IntrospectionException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        throw new IllegalArgumentException(String.format("No property [%s] in [%s]", name,
                bean.getClass().getSimpleName()));
    }
}

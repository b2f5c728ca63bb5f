package com.pelvanix.graph.traversal.model;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entities of a session as a graph: a vertex per canonical entity, found by its model key
 * string, and an edge per reference an entity holds (in a property, or in a collection, array or
 * map values of one).
 */
public class ModelGraph implements Graph {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final Map<Class<?>, Map<String, Method>> GETTERS = new ConcurrentHashMap<>();

    private final IReadSession session;
    private final Schema schema;

    public ModelGraph(IReadSession session, Schema schema) {
        this.session = session;
        this.schema = schema;
    }

    /** The graph of the entities as the source reads them, at its time. */
    public ModelGraph(IModelEntitySource source, Schema schema) {
        this(SessionFactory.getInstance().getReadSessionTemporary(source), schema);
    }

    public IReadSession getSession() {
        return session;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * @return the vertex of the entity whose model key string is the id, or null when it is not
     * stored (or deleted) at the session's time
     */
    @Override
    public ModelVertex getVertex(String id) {
        ModelKey modelKey = new ModelKey(id);
        IEntity entity = Futures.getUnchecked(session.get(modelKey, CANONICAL));
        return entity == null ? null : new ModelVertex(this, modelKey, entity);
    }

    /**
     * @return the value of the object's bean property (getter, or is-getter for booleans), or null
     * when it has no such property
     */
    public static Object getProperty(Object object, String name) {
        Method getter = getters(object.getClass()).get(name);
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + name + " of " + object.getClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Reading " + name + " of " + object.getClass().getName() + " failed",
                    e.getCause());
        }
    }

    /** @return the model keys an entity's property refers to, in order */
    public static List<ModelKey> getReferencedKeys(Object value) {
        List<ModelKey> keys = new ArrayList<>();
        collectKeys(value, keys);
        return keys;
    }

    /** @return per property of the entity, the model keys it refers to (properties without references left out) */
    Map<String, List<ModelKey>> getReferences(IEntity entity) {
        Map<String, List<ModelKey>> references = new LinkedHashMap<>();
        for (String property : getters(entity.getClass()).keySet()) {
            if (property.equals("modelKey") || property.equals("class")) {
                continue;
            }
            Object value = getProperty(entity, property);
            List<ModelKey> keys = new ArrayList<>();
            if (value instanceof Reference || value instanceof ModelKey || value instanceof Collection
                    || value instanceof Map || value instanceof Object[]) {
                collectKeys(value, keys);
            }
            if (!keys.isEmpty()) {
                references.put(property, keys);
            }
        }
        return references;
    }

    private static void collectKeys(Object value, List<ModelKey> keys) {
        if (value instanceof Reference) {
            ModelKey mk = ((Reference) value).getModelKey();
            if (mk != null) {
                keys.add(mk);
            }
        } else if (value instanceof ModelKey) {
            keys.add((ModelKey) value);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                collectKeys(item, keys);
            }
        } else if (value instanceof Map) {
            for (Object item : ((Map<?, ?>) value).values()) {
                collectKeys(item, keys);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                collectKeys(item, keys);
            }
        }
    }

    private static Map<String, Method> getters(Class<?> clazz) {
        return GETTERS.computeIfAbsent(clazz, c -> {
            Map<String, Method> getters = new LinkedHashMap<>();
            try {
                BeanInfo info = Introspector.getBeanInfo(c);
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    if (pd.getReadMethod() != null) {
                        pd.getReadMethod().setAccessible(true);
                        getters.put(pd.getName(), pd.getReadMethod());
                    }
                }
            } catch (IntrospectionException e) {
                throw new IllegalStateException("Cannot inspect " + c.getName(), e);
            }
            return getters;
        });
    }
}

package com.pelvanix.model.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.storage.config.ConfigStore;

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

package com.pelvanix.model.core;

import com.google.protobuf.Message;
import com.pelvanix.common.utils.CommonUtils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * A vendor object as a store program receives it, together with the canonical data object the
 * program builds from it.
 *
 * @param <V> vendor object class, parsed from the SDM payload
 * @param <D> canonical data entity class
 */
public abstract class BaseCoreEntity<V, D extends BaseDataEntity> implements ICoreEntity {

    /**
     * The property groups an object can be stored under. The name (with its leading underscore)
     * is the group's key in the store.
     */
    public enum PropertyName {
        _canonical,
        _vendor,
        _denorm,
        _runtime,
        _name,
        _marker,
        _activity,
        _arp_record,
        _mac_record,
        _layout;

        /**
         * @return the group's key in the store, e.g. "_canonical"
         */
        public String getName() {
            return name();
        }

        /**
         * @return the group of a store key, e.g. _canonical for "_canonical"
         * @throws IllegalArgumentException for a key that names no group
         */
        public static PropertyName name2Prop(String name) {
            return valueOf(name);
        }
    }

    private V vendorObject;
    private D dataObject;

    /**
     * Parses the payload into the vendor object: protobuf messages from their binary form, other
     * classes from JSON.
     */
    @Override
    public void parseAndSetVendorObject(byte[] bytes) throws Exception {
        Class<V> vendorClass = getVendorObjectClass();
        if (Message.class.isAssignableFrom(vendorClass)) {
            Method parseFrom = vendorClass.getMethod("parseFrom", byte[].class);
            vendorObject = vendorClass.cast(parseFrom.invoke(null, (Object) bytes));
        } else {
            vendorObject = CommonUtils.parseObject(bytes, vendorClass);
        }
    }

    public V getVendorObject() {
        return vendorObject;
    }

    public void setVendorObject(V vendorObject) {
        this.vendorObject = vendorObject;
    }

    public D getDataObject() {
        return dataObject;
    }

    public void setDataObject(D dataObject) {
        this.dataObject = dataObject;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<V> getVendorObjectClass() {
        return (Class<V>) resolveTypeArgument(0);
    }

    @SuppressWarnings("unchecked")
    public Class<D> getDataObjectClass() {
        return (Class<D>) resolveTypeArgument(1);
    }

    /**
     * Finds the class a subclass gave for a type parameter of BaseCoreEntity, following type
     * variables through intermediate generic classes.
     */
    private Class<?> resolveTypeArgument(int index) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> clazz = getClass();
        while (clazz != null && clazz != BaseCoreEntity.class) {
            Type superType = clazz.getGenericSuperclass();
            Class<?> superClass = clazz.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] params = superClass.getTypeParameters();
                for (int i = 0; i < args.length; i++) {
                    Type arg = args[i];
                    bindings.put(params[i], arg instanceof TypeVariable ? bindings.get(arg) : arg);
                }
            }
            clazz = superClass;
        }
        Type type = bindings.get(BaseCoreEntity.class.getTypeParameters()[index]);
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        if (!(type instanceof Class)) {
            throw new IllegalStateException("Type argument " + index + " of BaseCoreEntity is not given by "
                    + getClass().getName());
        }
        return (Class<?>) type;
    }
}

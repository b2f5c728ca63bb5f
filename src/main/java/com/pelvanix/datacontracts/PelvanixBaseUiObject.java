package com.pelvanix.datacontracts;

import com.google.common.base.Function;
import com.pelvanix.model.core.system.IConfigServices;
import com.pelvanix.model.core.system.IEntitySource;

/**
 * Base of the UI data contracts: what the service layer returns for an entity. Converters fill
 * the same-named fields of the model object into a subclass; every UI object carries the model
 * key (as its key string) and the name of what it stands for.
 */
public class PelvanixBaseUiObject {

    private String modelKey;
    private String name;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fills in what the field mapping cannot: values to look up in the sources or nested objects
     * to convert to their UI classes through the converter. Called after the mapping, with the
     * model key and name already set. A plain UI object has nothing more to fill in; subclasses
     * that need lookups override this.
     *
     * @param source     where to read other entities
     * @param services   the config services of the conversion
     * @param converter  converts a nested object to its UI class
     * @param input      the object this UI object was mapped from
     */
    public <X> void populateObject(IEntitySource source, IConfigServices services,
                                   Function<ConversionInput<Object, Object>, Object> converter, X input) {
    }

    /**
     * A nested object to convert to its UI class: the object and the UI class it becomes.
     */
    public static class ConversionInput<T, X> {
        private final T object;
        private final Class<X> uiClass;

        public ConversionInput(T object, Class<X> uiClass) {
            this.object = object;
            this.uiClass = uiClass;
        }

        public T getObject() {
            return object;
        }

        public Class<X> getUiClass() {
            return uiClass;
        }
    }
}

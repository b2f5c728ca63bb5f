package com.pelvanix.datacontracts;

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

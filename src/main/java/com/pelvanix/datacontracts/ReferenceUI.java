package com.pelvanix.datacontracts;

/**
 * A reference to an entity for the UI: its model key string and name.
 */
public class ReferenceUI extends PelvanixBaseUiObject {

    public ReferenceUI() {
    }

    public ReferenceUI(String modelKey, String name) {
        setModelKey(modelKey);
        setName(name);
    }
}

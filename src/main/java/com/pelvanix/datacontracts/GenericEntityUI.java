package com.pelvanix.datacontracts;

/**
 * An entity of a generic kind, e.g. a group in a topology, with its display size.
 */
public class GenericEntityUI extends PelvanixBaseUiObject {

    private ObjectSize sz;

    public ObjectSize getSz() {
        return sz;
    }

    public void setSz(ObjectSize sz) {
        this.sz = sz;
    }

}

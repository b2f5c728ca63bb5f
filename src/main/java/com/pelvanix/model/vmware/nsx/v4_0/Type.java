package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX type object as the collector sends it, read from JSON.
 */
public class Type {
    private String typeName;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}

package com.pelvanix.model.vmware.vcenter;

/**
 * A vCenter managed object reference as the collector sends it, with the name of the object it
 * points to.
 */
public class ManagedObjectReferenceWithName extends ManagedObjectReference {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

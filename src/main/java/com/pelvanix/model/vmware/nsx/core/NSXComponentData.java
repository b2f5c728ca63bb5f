/*
 * Holds one NSX component's id, enabled flag and status, and converts the manager's component
 * protobufs into these objects.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsx component data as the programs store it in the config store.
 */
public class NSXComponentData extends BaseDataEntity {
    private boolean enabled;
    private String id;
    private String status;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** @return the manager's components, one data object each, in the order reported */
    public static java.util.Set<NSXComponentData> protoToNSXComponentData(
            java.util.List<com.pelvanix.model.core.NsxComponent> protos) {
        // LinkedHashSet keeps the order in which the protos arrive, and two protos that yield
        // equal data objects are kept once; an empty list yields an empty set.
        java.util.Set<NSXComponentData> components = new java.util.LinkedHashSet<>();
        for (com.pelvanix.model.core.NsxComponent proto : protos) {
            NSXComponentData data = new NSXComponentData();
            data.setId(proto.getId());
            // The id also serves as the name, since only the id is read from the proto.
            data.setName(proto.getId());
            data.setEnabled(proto.getEnabled());
            // hasStatus guards the read, so an absent status becomes null rather than the protobuf
            // default value.
            data.setStatus(proto.hasStatus() ? proto.getStatus() : null);
            components.add(data);
        }
        return components;
    }
}

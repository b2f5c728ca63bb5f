package com.pelvanix.model.core;

/**
 * The guid of an object known by an id within a manager: "[managerId]-[entityId]", the form of
 * the VMware guids (see {@link com.pelvanix.model.vmware.VMwareModelUtils#getObjectGuid}), each
 * part trimmed and with ':' replaced.
 */
public class GenericGuid {

    private static final String SEPARATOR = ":";

    private final String entityId;
    private final String managerId;

    public GenericGuid(String entityId, String managerId) {
        this.entityId = entityId;
        this.managerId = managerId;
    }

    /**
     * @return the id with spaces trimmed and the separator ':' replaced by '_'
     */
    public static String sanitize(String id) {
        return id == null ? null : id.trim().replace(SEPARATOR, "_");
    }

    public String getGuid() {
        return com.pelvanix.model.vmware.VMwareModelUtils.getObjectGuid(sanitize(entityId), sanitize(managerId));
    }

    @Override
    public String toString() {
        return getGuid();
    }
}

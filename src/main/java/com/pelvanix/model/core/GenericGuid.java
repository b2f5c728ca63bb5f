package com.pelvanix.model.core;

/**
 * The guid of an object known by an id within a manager: "managerId:entityId", each part with
 * the separator replaced so that the guid splits back into its two parts.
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
        return sanitize(managerId) + SEPARATOR + sanitize(entityId);
    }

    @Override
    public String toString() {
        return getGuid();
    }
}

package com.pelvanix.model.core;

/**
 * What a store program receives: a vendor object parsed from an SDM payload, from which the
 * canonical entities are built.
 */
public interface ICoreEntity {

    /**
     * Parses the payload into the vendor object.
     */
    void parseAndSetVendorObject(byte[] bytes) throws Exception;

    Class<?> getVendorObjectClass();

    /**
     * @return the guid of the canonical object built from the vendor object
     */
    String getObjectGuid();

    /**
     * @return the entity type of the vendor object; with a property group it maps to an
     *         ObjectType through ModelObjectMapper
     */
    String getEntityType();
}

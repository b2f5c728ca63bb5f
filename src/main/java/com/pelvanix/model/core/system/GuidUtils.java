package com.pelvanix.model.core.system;

/**
 * Builds the guids of objects whose guid is derived from other ids.
 */
public final class GuidUtils {

    private static final String SEPARATOR = ":";
    private static final String ID_ASSOCIATION_PREFIX = "IdAssociation";
    private static final String SHORT_IP_ASSOCIATION_NAMESPACE = "ShortIpDomain";

    private GuidUtils() {
    }

    /**
     * Guid of the id association entity of a uuid within a namespace, e.g.
     * "IdAssociation:ns:uuid".
     */
    public static String getIdAssociationGuid(String namespace, String uuid) {
        return ID_ASSOCIATION_PREFIX + SEPARATOR + namespace + SEPARATOR + uuid;
    }

    /**
     * Guid of the association entity that maps a domain's short (one char) unique identity back
     * to the domain. The char is written as its number, e.g. 'd' gives "...:ShortIpDomain:100".
     */
    public static String getShortIpAssociationGuid(char uniqueIdentity) {
        return getIdAssociationGuid(SHORT_IP_ASSOCIATION_NAMESPACE, String.valueOf((int) uniqueIdentity));
    }
}

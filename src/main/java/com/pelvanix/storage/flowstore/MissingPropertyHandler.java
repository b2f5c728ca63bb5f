package com.pelvanix.storage.flowstore;

import com.pelvanix.query.runner.ArkinGroupUtils;

import java.util.Set;

/** Works out the values of properties that flow documents do not store (such as their groups). */
public interface MissingPropertyHandler {

    /** @return the values of the property path for the document */
    Set<Object> getPropertyValues(Document document, String property);

    /**
     * @return the member IPs and IP entity names of the groups the handler knows; none for a
     * handler that knows no groups
     */
    default ArkinGroupUtils.ArkinGroupIPInfo getIPInfo() {
        return new ArkinGroupUtils.ArkinGroupIPInfo();
    }
}

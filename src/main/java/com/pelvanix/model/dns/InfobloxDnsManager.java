/*
 * Holds a DNS manager's config-store data: the BaseManager fields plus a version string, under the
 * fixed entity type below.
 */
package com.pelvanix.model.dns;

import com.pelvanix.model.core.BaseManager;

/**
 * A canonical DNS object of the config store.
 */
public class InfobloxDnsManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.InfobloxDnsManager.config";
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

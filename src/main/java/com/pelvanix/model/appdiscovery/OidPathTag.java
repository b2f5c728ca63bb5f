package com.pelvanix.model.appdiscovery;

/**
 * A application discovery object as the collector sends it (read from JSON).
 */
public class OidPathTag {
    private String oid;
    private String pathTag;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPathTag() {
        return pathTag;
    }

    public void setPathTag(String pathTag) {
        this.pathTag = pathTag;
    }
}

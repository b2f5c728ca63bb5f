/*
 * Holds the application criterion of a policy match: an app reference, a DSCP tag and an any flag.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class AppMatch {
    private Reference app;
    private int dscpTag;
    /**
     * The accessors isIsAny and setIsAny give the bean property name isAny; renaming them changes
     * the name a bean mapper looks for.
     */
    private boolean isAny;

    public Reference getApp() {
        return app;
    }

    public void setApp(Reference app) {
        this.app = app;
    }

    public boolean isIsAny() {
        return isAny;
    }

    public void setIsAny(boolean isAny) {
        this.isAny = isAny;
    }

    public int getDscpTag() {
        return dscpTag;
    }

    public void setDscpTag(int dscpTag) {
        this.dscpTag = dscpTag;
    }
}

/*
 * Holds an application category as an enterprise reference and a numeric id, with one getter and
 * setter per field.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudL7ApplicationCategory extends BaseDataEntity {
    private Reference enterprise;
    /**
     * A primitive int, so an unset id reads as 0.
     */
    private int id;

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

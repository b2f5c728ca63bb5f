/*
 * Plain data holder for a destination service: a category and an enterprise as references, a text
 * description and a numeric id, each read and replaced through its own accessor with no checks.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.BaseDataEntity;
/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class VeloCloudDestinationService extends BaseDataEntity {
    private Reference category;
    private String description;
    private Reference enterprise;
    /**
     * A primitive int, so a service whose id was never set reports 0, not null.
     */
    private int id;

    public Reference getCategory() {
        return category;
    }

    public void setCategory(Reference category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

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

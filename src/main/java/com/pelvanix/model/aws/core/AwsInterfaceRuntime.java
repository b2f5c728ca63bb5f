/*
 * Holds runtime data of an AWS interface: a description and references to two translated entities,
 * the same three fields AwsInterface also declares.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AwsInterfaceRuntime extends BaseDataEntity {
    /**
     * All three fields are null until set, and each setter stores its value as given.
     */
    private String description;
    private Reference fwTransEntity;
    private Reference goTransEntity;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getFwTransEntity() {
        return fwTransEntity;
    }

    public void setFwTransEntity(Reference fwTransEntity) {
        this.fwTransEntity = fwTransEntity;
    }

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }
}

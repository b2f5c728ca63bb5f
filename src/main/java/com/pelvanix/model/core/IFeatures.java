package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a ifeatures offers.
 */
public interface IFeatures {
    Set<Reference> getFeatures();

    void setFeatures(Set<Reference> features);
}

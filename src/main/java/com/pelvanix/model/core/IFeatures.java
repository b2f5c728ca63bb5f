package com.pelvanix.model.core;

import java.util.Set;

/**
 * What a i features offers.
 */
public interface IFeatures {
    Set<Reference> getFeatures();

    void setFeatures(Set<Reference> features);
}

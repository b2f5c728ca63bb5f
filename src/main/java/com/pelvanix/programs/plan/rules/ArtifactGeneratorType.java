package com.pelvanix.programs.plan.rules;

/**
 * Constants for different types of artifact generators.
 */
public enum  ArtifactGeneratorType {

    /**
     * Picks the generator family in ArtifactGeneratorFactory.
     */
    NSX,
    KUBERNETES;
}

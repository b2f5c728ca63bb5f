/*
 * Kinds of entity that PublishEntityTask builds, one per model class.
 */
package com.pelvanix.programs.publish.model;

public enum EntityType {
    EC2Instance, VSphereVM
}

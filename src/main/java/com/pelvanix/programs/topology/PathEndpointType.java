/*
 * Names three endpoint categories, VMC, AWS and NON_CLOUD, which carry no other state.
 */
package com.pelvanix.programs.topology;

public enum PathEndpointType {
    VMC, AWS, NON_CLOUD;
}

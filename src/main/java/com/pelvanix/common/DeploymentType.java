package com.pelvanix.common;

/** Where the product runs: on the customer's premises or as a service. */
public enum DeploymentType {
    onprem,
    saas
}

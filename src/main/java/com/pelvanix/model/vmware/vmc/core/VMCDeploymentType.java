package com.pelvanix.model.vmware.vmc.core;

public enum VMCDeploymentType {
    ;
}

package com.pelvanix.model.vmware.nsx.v4_0;

public class ApplicationEntity extends NSXEntity<Application> {
}

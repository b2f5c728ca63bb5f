package com.pelvanix.model.vmware.nsx.v4_0;

public class VdnScopeEntity extends NSXEntity<VdnScope> {
}

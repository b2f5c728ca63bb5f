package com.pelvanix.model.vmware.nsx.v4_0;

public class FabricAgentEntity extends NSXEntity<FabricAgent> {
}

package com.pelvanix.model.vmware.nsx.v4_0;

public class FirewallConfigurationEntity extends NSXEntity<FirewallConfiguration> {
}

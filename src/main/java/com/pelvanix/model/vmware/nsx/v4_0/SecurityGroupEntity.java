package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX security group entity object as the collector sends it, read from JSON.
 */
public class SecurityGroupEntity extends NSXEntity<SecurityGroup> {
}

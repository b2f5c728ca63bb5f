package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX security tag entity object as the collector sends it, read from JSON.
 */
public class SecurityTagEntity extends NSXEntity<SecurityTag> {
}

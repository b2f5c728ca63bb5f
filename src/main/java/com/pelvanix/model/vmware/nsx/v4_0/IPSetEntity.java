package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX ip set entity object as the collector sends it, read from JSON.
 */
public class IPSetEntity extends NSXEntity<IPSet> {
}

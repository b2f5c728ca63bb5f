package com.pelvanix.model.vmware.nsx.v4_0;

public class SecurityTagEntity extends NSXEntity<SecurityTag> {
}

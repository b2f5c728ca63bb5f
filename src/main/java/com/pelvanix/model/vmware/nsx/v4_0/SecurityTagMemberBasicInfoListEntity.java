package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX security tag member basic info list entity object as the collector sends it, read from JSON.
 */
public class SecurityTagMemberBasicInfoListEntity extends NSXEntity<Object> {
}

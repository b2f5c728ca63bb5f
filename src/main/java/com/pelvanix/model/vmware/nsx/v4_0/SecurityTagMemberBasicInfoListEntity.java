package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX security tag member basic info list entity object as the collector sends it, read from JSON.
 */
public class SecurityTagMemberBasicInfoListEntity extends NSXEntity<SecurityTagMemberBasicInfoListEntity.BasicInfoList> {

    /** The members a security tag is attached to, each with its basic info. */
    public static class BasicInfoList {
        private List<Member> basicinfo = new ArrayList<>();

        public List<Member> getBasicinfo() {
            return basicinfo;
        }

        public void setBasicinfo(List<Member> basicinfo) {
            this.basicinfo = basicinfo;
        }
    }
}

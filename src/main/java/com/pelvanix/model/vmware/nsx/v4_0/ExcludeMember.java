package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX exclude member object as the collector sends it, read from JSON.
 */
public class ExcludeMember {
    private Member member;

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
}

package com.pelvanix.model.vmware.nsx.v4_0;

public class ExcludeMember {
    private Member member;

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
}

package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: nsxalbserver pool group.
 */
public class NSXALBServerPoolGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup.config";
    private List<ServerPoolInfo> members = new ArrayList<>();

    public List<ServerPoolInfo> getMembers() {
        return members;
    }

    public void setMembers(List<ServerPoolInfo> members) {
        this.members = members;
    }
}

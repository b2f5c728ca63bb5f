package com.pelvanix.programs.security.container;

import com.pelvanix.model.protobufs.ModelKeyDO;

/**
 * One end of an IP range in a sweep: the IP, whether the range opens or closes there, and the
 * entity (group or vnic) the range belongs to.
 */
public class IPRangeElem {

    private final long ip;
    private final boolean start;
    private final ModelKeyDO associatedEntity;

    public IPRangeElem(long ip, boolean start, ModelKeyDO associatedEntity) {
        this.ip = ip;
        this.start = start;
        this.associatedEntity = associatedEntity;
    }

    public long getIp() {
        return ip;
    }

    public boolean isStart() {
        return start;
    }

    public ModelKeyDO getAssociatedEntity() {
        return associatedEntity;
    }

    @Override
    public String toString() {
        return (start ? "S" : "E") + ip + "@" + associatedEntity;
    }
}

package com.pelvanix.storage.flowstore.model;

import com.pelvanix.model.core.IEntity;

/**
 * A flow as the flow store hands it out: the customer, the flow object's id, the time of the
 * version read, and the flow object as it was then.
 */
public class MinFlowInfo {

    public final int cid;
    public final long oid;
    public final long ts;
    /** The flow object (object type FLOW_INFO) at ts. */
    public final IEntity flow;

    public MinFlowInfo(int cid, long oid, long ts, IEntity flow) {
        this.cid = cid;
        this.oid = oid;
        this.ts = ts;
        this.flow = flow;
    }

    @Override
    public String toString() {
        return cid + ":515:" + oid + "@" + ts;
    }
}

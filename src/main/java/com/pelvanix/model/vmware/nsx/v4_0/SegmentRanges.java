package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX segment ranges object as the collector sends it, read from JSON.
 */
public class SegmentRanges {
    private List<com.pelvanix.model.vmware.nsx.v4_0.SegmentRange> segmentRange = new ArrayList<>();

    public List<com.pelvanix.model.vmware.nsx.v4_0.SegmentRange> getSegmentRange() {
        return segmentRange;
    }

    public void setSegmentRange(List<com.pelvanix.model.vmware.nsx.v4_0.SegmentRange> segmentRange) {
        this.segmentRange = segmentRange;
    }
}

package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX event metadata object as the collector sends it, read from JSON.
 */
public class EventMetadata {
    private List<KeyValue> data = new ArrayList<>();

    public List<KeyValue> getData() {
        return data;
    }

    public void setData(List<KeyValue> data) {
        this.data = data;
    }
}

package com.pelvanix.model.dns;

import java.util.ArrayList;
import java.util.List;

/**
 * A DNS object as the collector sends it (read from JSON).
 */
public class DnsDomain {
    private String name;
    private List<ARecord> recordsList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ARecord> getRecordsList() {
        return recordsList;
    }

    public void setRecordsList(List<ARecord> recordsList) {
        this.recordsList = recordsList;
    }
}

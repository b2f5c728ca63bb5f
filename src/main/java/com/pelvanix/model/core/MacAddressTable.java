package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A mac address table, as part of the model.
 */
public class MacAddressTable {
    private List<MacAddressRow> rows = new ArrayList<>();

    public List<MacAddressRow> getRows() {
        return rows;
    }

    public void setRows(List<MacAddressRow> rows) {
        this.rows = rows;
    }

    public void addRow(MacAddressRow value) {
        getRows().add(value);
    }
}

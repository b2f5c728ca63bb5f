/*
 * Holds one item of an NSXRecordEntity's list: its id, address and raw data text, plus flags for
 * whether the data was fetched and whether it was empty, on top of the shared NSXEntity fields.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX record entity object as the collector sends it, read from JSON.
 */
public class RecordEntity extends NSXEntity<Object> {
    private String data;
    /**
     * Both flags are primitives, so an unset value reads false; they are not derived from data, so
     * empty can be false while data is null.
     */
    private boolean dataFetched;
    private boolean empty;
    private String id;
    private String ipAddress;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isDataFetched() {
        return dataFetched;
    }

    public void setDataFetched(boolean dataFetched) {
        this.dataFetched = dataFetched;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}

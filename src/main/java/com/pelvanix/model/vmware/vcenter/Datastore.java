package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class Datastore extends ManagedEntity {
    private List<String> host = new ArrayList<>();
    private VmfsDatastoreInfo info;
    private DatastoreSummary summary;
    private String vm;

    public List<String> getHost() {
        return host;
    }

    public void setHost(List<String> host) {
        this.host = host;
    }

    public VmfsDatastoreInfo getInfo() {
        return info;
    }

    public void setInfo(VmfsDatastoreInfo info) {
        this.info = info;
    }

    public DatastoreSummary getSummary() {
        return summary;
    }

    public void setSummary(DatastoreSummary summary) {
        this.summary = summary;
    }

    public String getVm() {
        return vm;
    }

    public void setVm(String vm) {
        this.vm = vm;
    }
}

package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import java.util.ArrayList;
import java.util.List;

public class Network extends BaseVcEntity<com.pelvanix.model.vmware.vcenter.Network, VmwareStandardNetwork> {
    private List<ManagedObjectReference> host = new ArrayList<>();
    private String managerId;
    private ManagedObjectReference mor;
    private List<ManagedObjectReference> vm = new ArrayList<>();

    public List<ManagedObjectReference> getHost() {
        return host;
    }

    public void setHost(List<ManagedObjectReference> host) {
        this.host = host;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public void setMor(ManagedObjectReference mor) {
        this.mor = mor;
    }

    public List<ManagedObjectReference> getVm() {
        return vm;
    }

    public void setVm(List<ManagedObjectReference> vm) {
        this.vm = vm;
    }
}

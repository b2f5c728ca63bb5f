package com.pelvanix.datacontracts;

/**
 * The overview of a path between two endpoints: the vnics and VMs at both ends, or the IP
 * address at the far end when it is no vnic.
 */
public class VMToVMPathOverviewUI extends PelvanixBaseUiObject {

    private ModelKeyUI vnic1Key;
    private ModelKeyUI vm1Key;
    private ModelKeyUI vnic2Key;
    private ModelKeyUI vm2Key;
    private ModelKeyUI ip2Key;

    public ModelKeyUI getVnic1Key() {
        return vnic1Key;
    }

    public void setVnic1Key(ModelKeyUI vnic1Key) {
        this.vnic1Key = vnic1Key;
    }

    public ModelKeyUI getVm1Key() {
        return vm1Key;
    }

    public void setVm1Key(ModelKeyUI vm1Key) {
        this.vm1Key = vm1Key;
    }

    public ModelKeyUI getVnic2Key() {
        return vnic2Key;
    }

    public void setVnic2Key(ModelKeyUI vnic2Key) {
        this.vnic2Key = vnic2Key;
    }

    public ModelKeyUI getVm2Key() {
        return vm2Key;
    }

    public void setVm2Key(ModelKeyUI vm2Key) {
        this.vm2Key = vm2Key;
    }

    public ModelKeyUI getIp2Key() {
        return ip2Key;
    }

    public void setIp2Key(ModelKeyUI ip2Key) {
        this.ip2Key = ip2Key;
    }

}

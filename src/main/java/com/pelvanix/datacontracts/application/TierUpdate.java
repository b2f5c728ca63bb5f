/*
 * Reports how one tier of an application changed: its own key, name and status, plus member
 * changes split by member kind into three MemberUpdate lists.
 */
package com.pelvanix.datacontracts.application;

import java.util.ArrayList;
import java.util.List;

/**
 * How a tier changed since the application was saved, with its members by kind.
 */
public class TierUpdate {

    private String modelKey;
    private String name;
    /**
     * Set independently of the member statuses; nothing here derives it from them.
     */
    private UpdateStatus status;
    /**
     * The three member lists start empty, so a tier with no members of a kind gives an empty list.
     * Each setter replaces a list by reference, and storing null makes the matching getter return
     * null.
     */
    private List<MemberUpdate> vms = new ArrayList<>();
    private List<MemberUpdate> physicalIps = new ArrayList<>();
    private List<MemberUpdate> k8sServices = new ArrayList<>();

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UpdateStatus getStatus() {
        return status;
    }

    public void setStatus(UpdateStatus status) {
        this.status = status;
    }

    public List<MemberUpdate> getVms() {
        return vms;
    }

    public void setVms(List<MemberUpdate> vms) {
        this.vms = vms;
    }

    public List<MemberUpdate> getPhysicalIps() {
        return physicalIps;
    }

    public void setPhysicalIps(List<MemberUpdate> physicalIps) {
        this.physicalIps = physicalIps;
    }

    public List<MemberUpdate> getK8sServices() {
        return k8sServices;
    }

    public void setK8sServices(List<MemberUpdate> k8sServices) {
        this.k8sServices = k8sServices;
    }

}

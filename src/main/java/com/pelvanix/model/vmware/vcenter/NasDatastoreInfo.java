package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter nas datastore info object as the collector sends it, read from JSON.
 */
public class NasDatastoreInfo extends DatastoreInfo {
    private Nas nas;

    public Nas getNas() {
        return nas;
    }

    public void setNas(Nas nas) {
        this.nas = nas;
    }

    /**
     * The vCenter nas object as the collector sends it, read from JSON.
     */
    public static class Nas {
        private String remoteHost;
        private List<String> remoteHostNames = new ArrayList<>();
        private String remotePath;

        public String getRemoteHost() {
            return remoteHost;
        }

        public void setRemoteHost(String remoteHost) {
            this.remoteHost = remoteHost;
        }

        public List<String> getRemoteHostNames() {
            return remoteHostNames;
        }

        public void setRemoteHostNames(List<String> remoteHostNames) {
            this.remoteHostNames = remoteHostNames;
        }

        public String getRemotePath() {
            return remotePath;
        }

        public void setRemotePath(String remotePath) {
            this.remotePath = remotePath;
        }
    }
}

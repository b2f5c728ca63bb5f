/*
 * Entity for a PKS cluster, holding its API server string, a manager id and a set of References in
 * k8sClusters.
 */
package com.pelvanix.model.core.pks;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: PKS cluster.
 */
public class PKSCluster extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.pks.PKSCluster.config";

    private String apiServer;
    /**
     * This is an insertion-ordered set that starts empty. Adding a Reference equal to one already
     * held leaves the set unchanged.
     */
    private Set<Reference> k8sClusters = new LinkedHashSet<>();
    private String managerId;

    public String getApiServer() {
        return apiServer;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public Set<Reference> getK8sClusters() {
        return k8sClusters;
    }

    public void setK8sClusters(Set<Reference> k8sClusters) {
        this.k8sClusters = k8sClusters;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }
}

/*
 * Stores a pool for the config store as a BaseDataEntity: the pool id, the algorithm name as plain
 * text, and the members that belong to it.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical nsxv pool as the programs store it in the config store.
 */
public class NSXVPool extends BaseDataEntity {
    private String algorithm;
    /**
     * Starts empty, so iteration needs no null check until a setter stores null; the getter
     * returns this list itself, so changes made through it stay in the pool.
     */
    private List<NSXVPoolMember> member = new ArrayList<>();
    private String poolId;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public List<NSXVPoolMember> getMember() {
        return member;
    }

    public void setMember(List<NSXVPoolMember> member) {
        this.member = member;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }
}

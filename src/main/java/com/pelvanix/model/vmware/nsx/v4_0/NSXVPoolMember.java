/*
 * Stores one pool member for the config store as a BaseDataEntity, with its member id, address,
 * grouping object id, port, connection cap and condition text.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical nsxv pool member as the programs store it in the config store.
 */
public class NSXVPoolMember extends BaseDataEntity {
    private String condition;
    private String groupingObjectId;
    private String ipAddress;
    /**
     * Boxed, so an unset value stays null and is told apart from zero; unboxing it into an int,
     * for example to compare it with a connection count, throws NullPointerException when it is
     * null.
     */
    private Integer maxConn;
    private String memberId;
    /**
     * Same null rule as maxConn; no range check is made, so any Integer, including values above
     * 65535, is stored as given.
     */
    private Integer port;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getGroupingObjectId() {
        return groupingObjectId;
    }

    public void setGroupingObjectId(String groupingObjectId) {
        this.groupingObjectId = groupingObjectId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getMaxConn() {
        return maxConn;
    }

    public void setMaxConn(Integer maxConn) {
        this.maxConn = maxConn;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}

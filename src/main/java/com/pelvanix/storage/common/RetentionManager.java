package com.pelvanix.storage.common;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Retention periods of customers' data, from the policy (namespace "niInfra"): per kind of data
 * "&lt;kind&gt;RetentionDays" (default 30), and "graceRetentionDays" (default 2), the days data is
 * kept past its period before it is removed.
 */
public class RetentionManager {

    public static final String GRACE_RETENTION_DAYS = "graceRetentionDays";
    private static final int DEFAULT_GRACE_DAYS = 2;

    private final IPolicyManager policyManager;

    public RetentionManager(IPolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    public static RetentionData getRetentionData(int customerId, RETENTION_DATA_TYPE type, IPolicyManager policyManager) {
        Object days = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.NI_INFRA.value, type.getPolicyKey());
        return new RetentionData(type, days == null ? type.getDefaultDays() : Integer.parseInt(String.valueOf(days)));
    }

    public int getGraceRetentionDays(int customerId) {
        Object days = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.NI_INFRA.value, GRACE_RETENTION_DAYS);
        return days == null ? DEFAULT_GRACE_DAYS : Integer.parseInt(String.valueOf(days));
    }

    /** @return the retention days of the type's data: flows' for flow types, else configuration's */
    public int getConfigRetentionDays(int customerId, ObjectType objectType, DataModel dataModel) {
        RETENTION_DATA_TYPE type = objectType == ObjectType.FLOW_INFO ? RETENTION_DATA_TYPE.FLOW
                : RETENTION_DATA_TYPE.CONFIGURATION;
        return getRetentionData(customerId, type, policyManager).retentionDays;
    }
}

package com.pelvanix.dp.velocloud;

/**
 * appId -1 with classId set matches an application category; both -1 match any application.
 *
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudAppFilter {

    private Integer appId;
    private Integer classId;
    private Integer dscp;

    public boolean hasAppId() {
        return appId != null;
    }

    public int getAppId() {
        return appId == null ? 0 : appId;
    }

    public boolean hasClassId() {
        return classId != null;
    }

    public int getClassId() {
        return classId == null ? 0 : classId;
    }

    public boolean hasDscp() {
        return dscp != null;
    }

    public int getDscp() {
        return dscp == null ? 0 : dscp;
    }
}

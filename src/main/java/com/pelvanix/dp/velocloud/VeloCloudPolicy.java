package com.pelvanix.dp.velocloud;

/**
 * A business policy rule of a profile (profileId set) or of an edge (edgeId set). Numbers of -1
 * mean "not set" or "any".
 *
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicy {

    private String ruleLogicalId;
    private String name;
    private String enterpriseId;
    private String segmentId;
    private String profileId;
    private String edgeId;
    private VeloCloudPolicyMatch match;
    private VeloCloudPolicyAction action;

    public boolean hasRuleLogicalId() {
        return ruleLogicalId != null;
    }

    public String getRuleLogicalId() {
        return ruleLogicalId == null ? "" : ruleLogicalId;
    }

    public boolean hasName() {
        return name != null;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public boolean hasEnterpriseId() {
        return enterpriseId != null;
    }

    public String getEnterpriseId() {
        return enterpriseId == null ? "" : enterpriseId;
    }

    public boolean hasSegmentId() {
        return segmentId != null;
    }

    public String getSegmentId() {
        return segmentId == null ? "" : segmentId;
    }

    public boolean hasProfileId() {
        return profileId != null;
    }

    public String getProfileId() {
        return profileId == null ? "" : profileId;
    }

    public boolean hasEdgeId() {
        return edgeId != null;
    }

    public String getEdgeId() {
        return edgeId == null ? "" : edgeId;
    }

    public boolean hasMatch() {
        return match != null;
    }

    public VeloCloudPolicyMatch getMatch() {
        return match == null ? new VeloCloudPolicyMatch() : match;
    }

    public boolean hasAction() {
        return action != null;
    }

    public VeloCloudPolicyAction getAction() {
        return action == null ? new VeloCloudPolicyAction() : action;
    }
}

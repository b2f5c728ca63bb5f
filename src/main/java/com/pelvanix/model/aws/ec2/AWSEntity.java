package com.pelvanix.model.aws.ec2;

/**
 * An AWS resource as the collector sends it: the account it belongs to, its kind and id, and the
 * resource itself as the JSON of the AWS SDK object (entityData).
 */
public class AWSEntity {

    /** Additional data of the resource as JSON, e.g. the instance attributes of a VM. */
    private String extra;

    private String accountId;
    /** The kind of resource, e.g. "TransitGatewayAttachment". */
    private String entityType;
    private String entityId;
    private String entityData;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}

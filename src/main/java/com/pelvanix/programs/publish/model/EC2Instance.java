package com.pelvanix.programs.publish.model;

public class EC2Instance extends BaseEntity {
    // Instance id given by AWS
    private String resourceId;
    // AWS account that holds the instance
    private long accountId;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }
}

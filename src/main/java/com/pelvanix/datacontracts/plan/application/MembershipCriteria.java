package com.pelvanix.datacontracts.plan.application;

import com.pelvanix.model.denormalized.MembershipDefType;

/**
 * One membership rule of a group: members of an object type (by number) whose property
 * matches, given as a value or a search expression.
 */
public class MembershipCriteria {

    private int objectType;
    private String property;
    private String value;
    private String expression;
    private MembershipDefType membershipType;

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public MembershipDefType getMembershipType() {
        return membershipType;
    }

    public void setMembershipType(MembershipDefType membershipType) {
        this.membershipType = membershipType;
    }
}

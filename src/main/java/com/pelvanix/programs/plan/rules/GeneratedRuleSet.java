/*
 * Holds the result of rule generation as two lists: the generated rules, and for each entity the
 * group members mapped to it. Both the outer class and its nested class are mutable beans with
 * no-arg constructors and setters. Lists are kept as the references passed in, so a caller that
 * later changes its list also changes what this object returns.
 */
package com.pelvanix.programs.plan.rules;

import java.util.List;

public class GeneratedRuleSet {
    private List<GeneratedRule> rules;
    private List<GeneratedGroupMembershipMap> groupMembershipMap;

    public GeneratedRuleSet() {
    }

    public GeneratedRuleSet(List<GeneratedRule> rules, List<GeneratedGroupMembershipMap> groupMembershipMap) {
        this.rules = rules;
        this.groupMembershipMap = groupMembershipMap;
    }

    public List<GeneratedRule> getRules() {
        return rules;
    }

    public void setRules(List<GeneratedRule> rules) {
        this.rules = rules;
    }

    public List<GeneratedGroupMembershipMap> getGroupMembershipMap() {
        return groupMembershipMap;
    }

    public void setGroupMembershipMap(List<GeneratedGroupMembershipMap> groupMembershipMap) {
        this.groupMembershipMap = groupMembershipMap;
    }

    /**
     * Pairs one GeneratedRule.Entity with its list of GroupMembers; the omitted flag starts false
     * and changes only through setOmitted.
     */
    public static class GeneratedGroupMembershipMap {
        private GeneratedRule.Entity entity;
        private List<GroupMembers> members;
        private boolean omitted = false;

        public GeneratedGroupMembershipMap() {
        }

        public GeneratedGroupMembershipMap(GeneratedRule.Entity entity, List<GroupMembers> members) {
            this.entity = entity;
            this.members = members;
        }

        public GeneratedRule.Entity getEntity() {
            return entity;
        }

        public void setEntity(GeneratedRule.Entity entity) {
            this.entity = entity;
        }

        public List<GroupMembers> getMembers() {
            return members;
        }

        public void setMembers(List<GroupMembers> members) {
            this.members = members;
        }

        public boolean isOmitted() {
            return omitted;
        }

        public void setOmitted(boolean omitted) {
            this.omitted = omitted;
        }
    }
}

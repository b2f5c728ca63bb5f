/*
 * Holds one AWS security group as a config-store entity: its name and description, references to a
 * firewall and a VPC, a set of member references and a count of translated VMs. All fields are
 * plain and mutable, and no setter checks its input.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSSecurityGroup extends BaseDataEntity {

    /**
     * The type string this class is stored under. It differs from the strings of the other AWS
     * entity classes.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSSecurityGroup.config";
    private String description;
    private Reference firewall;
    private String groupName;
    /**
     * Starts as an empty HashSet, so members iterate in no fixed order and a reference added twice
     * is kept once. getMembers returns this same set, so callers edit it in place, and
     * setMembers(null) makes later getMembers calls return null.
     */
    private Set<Reference> members = new HashSet<>();
    /**
     * Defaults to 0 until set, and the setter accepts any int, negatives included.
     */
    private int translatedVmCount;
    private Reference vpc;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Reference getFirewall() {
        return firewall;
    }

    public void setFirewall(Reference firewall) {
        this.firewall = firewall;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
    }

    public int getTranslatedVmCount() {
        return translatedVmCount;
    }

    public void setTranslatedVmCount(int translatedVmCount) {
        this.translatedVmCount = translatedVmCount;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }
}

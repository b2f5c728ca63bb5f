package com.pelvanix.model.juniper.junos;

import java.util.List;

/**
 * A Juniper (Junos) object as the collector sends it (read from JSON).
 */
public class PhysicalInterface {
    private String ifType;
    private String lacpMembers;
    private List logicalInterface;
    private String name;

    public String getIfType() {
        return ifType;
    }

    public void setIfType(String ifType) {
        this.ifType = ifType;
    }

    public String getLacpMembers() {
        return lacpMembers;
    }

    public void setLacpMembers(String lacpMembers) {
        this.lacpMembers = lacpMembers;
    }

    public List getLogicalInterface() {
        return logicalInterface;
    }

    public void setLogicalInterface(List logicalInterface) {
        this.logicalInterface = logicalInterface;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

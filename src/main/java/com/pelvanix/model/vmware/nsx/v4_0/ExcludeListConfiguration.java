package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX exclude list configuration object as the collector sends it, read from JSON.
 */
public class ExcludeListConfiguration {
    private List<ExcludeMember> excludeMember = new ArrayList<>();

    public List<ExcludeMember> getExcludeMember() {
        return excludeMember;
    }

    public void setExcludeMember(List<ExcludeMember> excludeMember) {
        this.excludeMember = excludeMember;
    }
}

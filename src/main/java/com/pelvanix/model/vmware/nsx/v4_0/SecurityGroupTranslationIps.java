package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX security group translation ips object as the collector sends it, read from JSON.
 */
public class SecurityGroupTranslationIps {
    private List<IpNode> ipNode = new ArrayList<>();

    public List<IpNode> getIpNode() {
        return ipNode;
    }

    public void setIpNode(List<IpNode> ipNode) {
        this.ipNode = ipNode;
    }
}

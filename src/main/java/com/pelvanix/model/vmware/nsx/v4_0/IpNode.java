package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX ip node object as the collector sends it, read from JSON.
 */
public class IpNode {
    private IpAddresses ipAddresses;

    public IpAddresses getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(IpAddresses ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    /** The node's address list, each entry an address, range or network as text. */
    public static class IpAddresses {
        private List<String> string = new ArrayList<>();

        public List<String> getString() {
            return string;
        }

        public void setString(List<String> string) {
            this.string = string;
        }
    }
}

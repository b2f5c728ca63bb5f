package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

public class Features {
    private String bridges;
    private String dhcp;
    private String dns;
    private String firewall;
    private String highAvailability;
    private String ipsec;
    private String l2Vpn;
    private List<NSXVVirtualServer> loadBalancer = new ArrayList<>();
    private Features.Nat nat;
    private Routing routing;
    private String sslvpnConfig;
    private String syslog;

    public String getBridges() {
        return bridges;
    }

    public void setBridges(String bridges) {
        this.bridges = bridges;
    }

    public String getDhcp() {
        return dhcp;
    }

    public void setDhcp(String dhcp) {
        this.dhcp = dhcp;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getFirewall() {
        return firewall;
    }

    public void setFirewall(String firewall) {
        this.firewall = firewall;
    }

    public String getHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(String highAvailability) {
        this.highAvailability = highAvailability;
    }

    public String getIpsec() {
        return ipsec;
    }

    public void setIpsec(String ipsec) {
        this.ipsec = ipsec;
    }

    public String getL2Vpn() {
        return l2Vpn;
    }

    public void setL2Vpn(String l2Vpn) {
        this.l2Vpn = l2Vpn;
    }

    public List<NSXVVirtualServer> getLoadBalancer() {
        return loadBalancer;
    }

    public void setLoadBalancer(List<NSXVVirtualServer> loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    public Features.Nat getNat() {
        return nat;
    }

    public void setNat(Features.Nat nat) {
        this.nat = nat;
    }

    public Routing getRouting() {
        return routing;
    }

    public void setRouting(Routing routing) {
        this.routing = routing;
    }

    public String getSslvpnConfig() {
        return sslvpnConfig;
    }

    public void setSslvpnConfig(String sslvpnConfig) {
        this.sslvpnConfig = sslvpnConfig;
    }

    public String getSyslog() {
        return syslog;
    }

    public void setSyslog(String syslog) {
        this.syslog = syslog;
    }

    public static class Ipsec {
        private boolean enabled;
        private List<Site> sites = new ArrayList<>();

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public List<Site> getSites() {
            return sites;
        }

        public void setSites(List<Site> sites) {
            this.sites = sites;
        }

        public static class Site {
        }

        public static class Sites {

            public static class Site extends BaseDataEntity {
                private String authenticationMode;
                private boolean enabled;
                private String localId;
                private String localIp;
                private List<String> localSubnets = new ArrayList<>();
                private String peerId;
                private String peerIp;
                private List<String> peerSubnets = new ArrayList<>();
                private String siteId;

                public String getAuthenticationMode() {
                    return authenticationMode;
                }

                public void setAuthenticationMode(String authenticationMode) {
                    this.authenticationMode = authenticationMode;
                }

                public boolean isEnabled() {
                    return enabled;
                }

                public void setEnabled(boolean enabled) {
                    this.enabled = enabled;
                }

                public String getLocalId() {
                    return localId;
                }

                public void setLocalId(String localId) {
                    this.localId = localId;
                }

                public String getLocalIp() {
                    return localIp;
                }

                public void setLocalIp(String localIp) {
                    this.localIp = localIp;
                }

                public List<String> getLocalSubnets() {
                    return localSubnets;
                }

                public void setLocalSubnets(List<String> localSubnets) {
                    this.localSubnets = localSubnets;
                }

                public String getPeerId() {
                    return peerId;
                }

                public void setPeerId(String peerId) {
                    this.peerId = peerId;
                }

                public String getPeerIp() {
                    return peerIp;
                }

                public void setPeerIp(String peerIp) {
                    this.peerIp = peerIp;
                }

                public List<String> getPeerSubnets() {
                    return peerSubnets;
                }

                public void setPeerSubnets(List<String> peerSubnets) {
                    this.peerSubnets = peerSubnets;
                }

                public String getSiteId() {
                    return siteId;
                }

                public void setSiteId(String siteId) {
                    this.siteId = siteId;
                }
            }
        }
    }

    public static class Nat {
        private NatRules natRules;

        public NatRules getNatRules() {
            return natRules;
        }

        public void setNatRules(NatRules natRules) {
            this.natRules = natRules;
        }
    }
}

/*
 * Records which services an edge runs. Most entries are a plain Feature that holds only an enabled
 * flag. The ipsec, loadBalancer, nat and routing entries use their own types because they carry
 * more than the flag. The nested types form a tree: Ipsec holds Sites, each Site holds local and
 * peer Subnets, and LoadBalancer holds lists of virtual servers and pools. A null entry means the
 * feature was absent from the reading, which differs from a Feature present with enabled false.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The NSX features object as the collector sends it, read from JSON.
 */
public class Features {
    private Feature bridges;
    private Feature dhcp;
    private Feature dns;
    private Feature firewall;
    private Feature highAvailability;
    /**
     * Ipsec is its own class, not a Feature subtype, so code written for Feature values cannot
     * take it. It has isEnabled but no getEnabled.
     */
    private Ipsec ipsec;
    private Feature l2Vpn;
    /**
     * LoadBalancer extends Feature, so it can stand wherever a Feature is expected. It inherits
     * the enabled flag and both of its getters.
     */
    private LoadBalancer loadBalancer;
    /**
     * Written as Features.Nat to name the nested class. It has no enabled flag, only the NAT
     * rules.
     */
    private Features.Nat nat;
    private Routing routing;
    private Feature sslvpnConfig;
    private Feature syslog;

    public Feature getBridges() {
        return bridges;
    }

    public void setBridges(Feature bridges) {
        this.bridges = bridges;
    }

    public Feature getDhcp() {
        return dhcp;
    }

    public void setDhcp(Feature dhcp) {
        this.dhcp = dhcp;
    }

    public Feature getDns() {
        return dns;
    }

    public void setDns(Feature dns) {
        this.dns = dns;
    }

    public Feature getFirewall() {
        return firewall;
    }

    public void setFirewall(Feature firewall) {
        this.firewall = firewall;
    }

    public Feature getHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(Feature highAvailability) {
        this.highAvailability = highAvailability;
    }

    public Ipsec getIpsec() {
        return ipsec;
    }

    public void setIpsec(Ipsec ipsec) {
        this.ipsec = ipsec;
    }

    public Feature getL2Vpn() {
        return l2Vpn;
    }

    public void setL2Vpn(Feature l2Vpn) {
        this.l2Vpn = l2Vpn;
    }

    public LoadBalancer getLoadBalancer() {
        return loadBalancer;
    }

    public void setLoadBalancer(LoadBalancer loadBalancer) {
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

    public Feature getSslvpnConfig() {
        return sslvpnConfig;
    }

    public void setSslvpnConfig(Feature sslvpnConfig) {
        this.sslvpnConfig = sslvpnConfig;
    }

    public Feature getSyslog() {
        return syslog;
    }

    public void setSyslog(Feature syslog) {
        this.syslog = syslog;
    }

    /**
     * A list of subnets, each in CIDR form.
     */
    public static class Subnets {
        /**
         * Starts as an empty list, so a fresh Subnets can be added to at once. The getter returns
         * the live list, so changes through it change this object. The setter stores whatever it
         * is given, null included.
         */
        private List<String> subnet = new ArrayList<>();

        public List<String> getSubnet() {
            return subnet;
        }

        public void setSubnet(List<String> subnet) {
            this.subnet = subnet;
        }
    }

    /**
     * The edge's load balancer feature: whether it is on, its virtual servers and its pools.
     */
    public static class LoadBalancer extends Feature {
        /**
         * Both lists start empty, and the getters hand back the live lists. Adding a virtual
         * server through getVirtualServer() therefore alters this LoadBalancer.
         */
        private List<NSXVVirtualServer> virtualServer = new ArrayList<>();
        private List<NSXVPool> pool = new ArrayList<>();

        public List<NSXVVirtualServer> getVirtualServer() {
            return virtualServer;
        }

        public void setVirtualServer(List<NSXVVirtualServer> virtualServer) {
            this.virtualServer = virtualServer;
        }

        public List<NSXVPool> getPool() {
            return pool;
        }

        public void setPool(List<NSXVPool> pool) {
            this.pool = pool;
        }
    }

    /**
     * The NSX feature object as the collector sends it, read from JSON.
     */
    public static class Feature {
        /**
         * Primitive boolean, so a feature whose enabled value was never set reads false, never
         * null.
         */
        private boolean enabled;

        /**
         * getEnabled and isEnabled both return this one field, so they always agree and either may
         * be used.
         */
        public boolean getEnabled() {
            return enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * The NSX ipsec object as the collector sends it, read from JSON.
     */
    public static class Ipsec {
        private boolean enabled;
        private Sites sites;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Sites getSites() {
            return sites;
        }

        public void setSites(Sites sites) {
            this.sites = sites;
        }

        /**
         * Wraps the site list one level below Ipsec. Reading the sites takes getSites() and then
         * getSite(), and getSites() returns null when no sites object was set.
         */
        public static class Sites {
            private List<Site> site = new ArrayList<>();

            public List<Site> getSite() {
                return site;
            }

            public void setSite(List<Site> site) {
                this.site = site;
            }

            /**
             * Each site pairs a local side (localId, localIp, localSubnets) with a peer side
             * (peerId, peerIp, peerSubnets). The two subnet lists are separate Subnets objects.
             */
            public static class Site extends BaseDataEntity {
                private String authenticationMode;
                /**
                 * A site has its own enabled flag, apart from Ipsec's. Nothing here makes one
                 * follow the other.
                 */
                private boolean enabled;
                private String localId;
                private String localIp;
                private Subnets localSubnets;
                private String peerId;
                private String peerIp;
                private Subnets peerSubnets;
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

                public Subnets getLocalSubnets() {
                    return localSubnets;
                }

                public void setLocalSubnets(Subnets localSubnets) {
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

                public Subnets getPeerSubnets() {
                    return peerSubnets;
                }

                public void setPeerSubnets(Subnets peerSubnets) {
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

    /**
     * The NSX nat object as the collector sends it, read from JSON.
     */
    public static class Nat {
        /**
         * Null when the reading has no rules object.
         */
        private NatRules natRules;

        public NatRules getNatRules() {
            return natRules;
        }

        public void setNatRules(NatRules natRules) {
            this.natRules = natRules;
        }
    }
}

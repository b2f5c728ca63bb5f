package com.pelvanix.model.dns;

import java.util.ArrayList;
import java.util.List;

/**
 * A DNS object as the collector sends it (read from JSON).
 */
public class DnsZone {
    private List<DnsDomain> dnsDomainList = new ArrayList<>();
    private String name;

    public List<DnsDomain> getDnsDomainList() {
        return dnsDomainList;
    }

    public void setDnsDomainList(List<DnsDomain> dnsDomainList) {
        this.dnsDomainList = dnsDomainList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

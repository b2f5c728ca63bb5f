package com.pelvanix.servicemgmt.dnsrequest;

public class DnsRequestStore {
}

package com.pelvanix.servicemgmt.servicehealth;

public class ServiceHealthRegistry {
}

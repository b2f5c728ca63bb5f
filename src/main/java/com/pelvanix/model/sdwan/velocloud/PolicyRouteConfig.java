package com.pelvanix.model.sdwan.velocloud;

public class PolicyRouteConfig {
}

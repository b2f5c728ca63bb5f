package com.pelvanix.datacontracts;

public class OspfInsecureAuthRouterEventUI extends EventBaseUI {
}

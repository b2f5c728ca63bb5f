package com.pelvanix.model.appdiscovery.flowbased;

public class FlowBasedAppManager {
}

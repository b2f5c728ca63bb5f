package com.pelvanix.model.vmware.nsxalb;

public enum NSXALBServiceEngineState {
    SE_STATE_ENABLED;
}

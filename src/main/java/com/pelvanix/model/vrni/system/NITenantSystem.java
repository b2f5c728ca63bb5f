package com.pelvanix.model.vrni.system;

public class NITenantSystem {
}

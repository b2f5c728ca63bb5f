package com.pelvanix.model.cisco.aci.core;

import com.pelvanix.model.cisco.aci.ACITenant;

public class ACITenantCoreEntity extends BaseACICoreEntity<ACITenant> {
}

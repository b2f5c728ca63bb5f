package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanFirewallEntity;

public class PANFirewallCoreEntity extends BasePANCoreEntity<PanFirewallEntity> {
}

package com.pelvanix.model.sdwan.velocloud;

public class PolicyAction {
}

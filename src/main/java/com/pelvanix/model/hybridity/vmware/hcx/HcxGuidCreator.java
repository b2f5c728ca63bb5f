package com.pelvanix.model.hybridity.vmware.hcx;

public class HcxGuidCreator {
}

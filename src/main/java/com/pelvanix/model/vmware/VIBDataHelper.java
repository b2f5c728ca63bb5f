package com.pelvanix.model.vmware;

public class VIBDataHelper {
}

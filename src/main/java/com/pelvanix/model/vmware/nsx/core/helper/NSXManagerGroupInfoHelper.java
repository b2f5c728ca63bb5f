package com.pelvanix.model.vmware.nsx.core.helper;

public class NSXManagerGroupInfoHelper {
}

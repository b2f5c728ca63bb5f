package com.pelvanix.model.vmware.vcenter;

public class DVPortSetting {
}

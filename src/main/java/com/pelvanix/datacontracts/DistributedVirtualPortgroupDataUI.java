package com.pelvanix.datacontracts;

public class DistributedVirtualPortgroupDataUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class DistributedRouterUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class BaseRouterUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class BaseManagerUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class GroupCountUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class IPSetUI extends PelvanixBaseUiObject {
}

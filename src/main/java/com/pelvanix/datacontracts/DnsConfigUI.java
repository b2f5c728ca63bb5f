package com.pelvanix.datacontracts;

public class DnsConfigUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class IPSetAssociationUI extends PelvanixBaseUiObject {
}

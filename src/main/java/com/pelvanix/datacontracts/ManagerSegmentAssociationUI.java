package com.pelvanix.datacontracts;

public class ManagerSegmentAssociationUI extends PelvanixBaseUiObject {
}

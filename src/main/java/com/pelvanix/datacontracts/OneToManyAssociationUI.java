package com.pelvanix.datacontracts;

public class OneToManyAssociationUI extends PelvanixBaseUiObject {
}

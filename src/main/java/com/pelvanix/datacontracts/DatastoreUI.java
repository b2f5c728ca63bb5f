package com.pelvanix.datacontracts;

public class DatastoreUI extends PelvanixBaseUiObject {
}

package com.pelvanix.datacontracts;

public class FolderUI extends PelvanixBaseUiObject {
}

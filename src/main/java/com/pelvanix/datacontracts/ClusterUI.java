package com.pelvanix.datacontracts;

public class ClusterUI extends PelvanixBaseUiObject {
}

package com.pelvanix.model.juniper.junos;

public class VlanInformation {
}

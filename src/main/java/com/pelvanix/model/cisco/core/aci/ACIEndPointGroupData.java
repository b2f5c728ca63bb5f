package com.pelvanix.model.cisco.core.aci;

public interface ACIEndPointGroupData {
}

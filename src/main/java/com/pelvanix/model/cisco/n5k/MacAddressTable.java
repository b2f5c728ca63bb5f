package com.pelvanix.model.cisco.n5k;

public class MacAddressTable {
}

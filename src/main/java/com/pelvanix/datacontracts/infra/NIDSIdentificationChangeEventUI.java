package com.pelvanix.datacontracts.infra;

import com.pelvanix.datacontracts.EventBaseUI;

public class NIDSIdentificationChangeEventUI extends EventBaseUI {
}

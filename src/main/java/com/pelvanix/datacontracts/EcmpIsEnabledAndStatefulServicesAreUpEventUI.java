package com.pelvanix.datacontracts;

public class EcmpIsEnabledAndStatefulServicesAreUpEventUI extends EventBaseUI {
}

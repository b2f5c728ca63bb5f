package com.pelvanix.datacontracts;

public class NSXIApplianceAvailabilityEventUI extends EventBaseUI {
}

package com.pelvanix.datacontracts;

public class AdvertisedSubnetsFailedEventUI extends EventBaseUI {
}

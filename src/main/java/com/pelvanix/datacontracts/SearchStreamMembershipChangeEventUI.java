package com.pelvanix.datacontracts;

public class SearchStreamMembershipChangeEventUI extends EventBaseUI {
}

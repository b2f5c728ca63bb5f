package com.pelvanix.datacontracts;

public class MembershipChangeEventUI extends EventBaseUI {
}

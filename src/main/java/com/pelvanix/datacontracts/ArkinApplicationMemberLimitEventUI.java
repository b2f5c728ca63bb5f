package com.pelvanix.datacontracts;

public class ArkinApplicationMemberLimitEventUI extends EventBaseUI {
}

package com.pelvanix.datacontracts;

public class AWSEntityLimitEventUI extends EventBaseUI {
}

package com.pelvanix.datacontracts;

public class VMotionEventUI extends EventBaseUI {
}

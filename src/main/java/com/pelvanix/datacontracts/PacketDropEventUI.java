package com.pelvanix.datacontracts;

public class PacketDropEventUI extends EventBaseUI {
}

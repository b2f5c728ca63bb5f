package com.pelvanix.datacontracts;

public class HostNotHealthyStatusEventUI extends EventBaseUI {
}

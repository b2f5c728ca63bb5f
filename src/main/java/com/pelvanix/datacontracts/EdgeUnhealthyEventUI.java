package com.pelvanix.datacontracts;

public class EdgeUnhealthyEventUI extends EventBaseUI {
}

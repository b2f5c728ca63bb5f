package com.pelvanix.datacontracts.troubleshoot;

public class ListApplet {
}

package com.pelvanix.datacontracts;

public class DeleteChangeEventUI extends EventBaseUI {
}

package com.pelvanix.datacontracts;

public class EntityPropertiesChangeEventUI extends EventBaseUI {
}

package com.pelvanix.model;

public class EntitiesCommandRecord {
}

package com.pelvanix.model;

public class EntityCommandRecord {
}

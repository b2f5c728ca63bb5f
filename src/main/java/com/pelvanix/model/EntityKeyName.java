package com.pelvanix.model;

public class EntityKeyName {
}

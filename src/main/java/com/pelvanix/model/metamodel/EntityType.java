package com.pelvanix.model.metamodel;

public class EntityType {
}

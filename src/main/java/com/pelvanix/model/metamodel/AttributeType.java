package com.pelvanix.model.metamodel;

public class AttributeType {
}

package com.pelvanix.model.view;

public class PropertyDefinition {
}

package com.pelvanix.model.view;

public class ViewDefinition {
}

package com.pelvanix.model;

public class ObjectTypeUtils {
}

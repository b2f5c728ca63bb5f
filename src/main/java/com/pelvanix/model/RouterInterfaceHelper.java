package com.pelvanix.model;

public class RouterInterfaceHelper {
}

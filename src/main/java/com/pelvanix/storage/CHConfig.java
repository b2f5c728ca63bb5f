package com.pelvanix.storage;

public class CHConfig {
}

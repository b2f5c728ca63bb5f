package com.pelvanix.storage.common;

public class ConfigurationLoader {
}

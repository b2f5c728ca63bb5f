package com.pelvanix.storage.config;

public class EventStateManagerFactory {
}

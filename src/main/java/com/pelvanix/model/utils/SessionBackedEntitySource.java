package com.pelvanix.model.utils;

public class SessionBackedEntitySource {
}

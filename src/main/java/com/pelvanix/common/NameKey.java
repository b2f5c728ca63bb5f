package com.pelvanix.common;

public class NameKey {
}

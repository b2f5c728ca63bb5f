package com.pelvanix.model;

public class KeyValue {
}

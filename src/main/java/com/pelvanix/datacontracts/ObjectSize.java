package com.pelvanix.datacontracts;

public class ObjectSize {
}

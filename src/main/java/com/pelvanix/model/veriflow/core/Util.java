package com.pelvanix.model.veriflow.core;

public class Util {
}

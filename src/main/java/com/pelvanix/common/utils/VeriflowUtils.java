package com.pelvanix.common.utils;

public class VeriflowUtils {
}

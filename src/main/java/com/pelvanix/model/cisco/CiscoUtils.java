package com.pelvanix.model.cisco;

public class CiscoUtils {
}

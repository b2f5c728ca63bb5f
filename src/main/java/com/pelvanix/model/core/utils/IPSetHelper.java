package com.pelvanix.model.core.utils;

/**
 * What a ipset helper offers.
 */
public interface IPSetHelper {
}

package com.pelvanix.model.core.utils;

/**
 * What a IP set helper offers.
 */
public interface IPSetHelper {
}

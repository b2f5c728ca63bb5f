package com.pelvanix.model.mapper.converter;

public class PortConverterUtils {
}

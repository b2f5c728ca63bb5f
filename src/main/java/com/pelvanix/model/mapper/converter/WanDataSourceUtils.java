package com.pelvanix.model.mapper.converter;

public class WanDataSourceUtils {
}

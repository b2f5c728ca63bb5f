package com.pelvanix.model.mapper.converter;

public interface PropertyConverter<S, T> {
}

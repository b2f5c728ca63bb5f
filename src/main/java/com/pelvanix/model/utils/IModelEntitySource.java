package com.pelvanix.model.utils;

public interface IModelEntitySource {
}

package com.pelvanix.model.vrni.datasource.core;

public class BaseDataSource {
}

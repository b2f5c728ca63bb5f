package com.pelvanix.model.vrni.datasource;

public class NSXVManagerDataSource {
}

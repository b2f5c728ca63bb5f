package com.pelvanix.storage.flowstore.model;

public class MinEndpointIPEntity {
}

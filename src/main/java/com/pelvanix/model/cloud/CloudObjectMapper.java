package com.pelvanix.model.cloud;

public class CloudObjectMapper {
}

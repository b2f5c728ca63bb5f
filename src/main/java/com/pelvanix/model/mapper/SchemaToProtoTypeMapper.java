package com.pelvanix.model.mapper;

public class SchemaToProtoTypeMapper {
}

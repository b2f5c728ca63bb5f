package com.pelvanix.model.mapper;

/**
 * Maps the entity types of a schema onto the message types of their denormalized form; a
 * conversion runs under one, handed to each
 * {@link com.pelvanix.model.mapper.converter.PropertyConverter}.
 */
public class SchemaToProtoTypeMapper {
}

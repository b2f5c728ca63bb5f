package com.pelvanix.model.schema;

public class CoreDomainClass {
}

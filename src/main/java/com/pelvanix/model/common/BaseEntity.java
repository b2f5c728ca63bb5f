package com.pelvanix.model.common;

public class BaseEntity {
}

package com.pelvanix.common;

public class ArkinEntityException extends RuntimeException {
}

/*
 * Unchecked storage failure type with no message or cause of its own.
 */
package com.pelvanix.storage.exceptions;

public class StorageException extends RuntimeException {
}

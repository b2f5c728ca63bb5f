/*
 * An unchecked exception type whose only constructor is the implicit no-argument one, so its
 * instances carry no message.
 */
package com.pelvanix.storage.session.exception;

public class SessionException extends RuntimeException {
}

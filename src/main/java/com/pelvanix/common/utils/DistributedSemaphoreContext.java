package com.pelvanix.common.utils;

/**
 * What a task run under a distributed semaphore is about: the kind of object locked, the
 * operation and the service that runs it.
 */
public class DistributedSemaphoreContext {

    public enum Name {
        APPLICATION
    }

    public enum Operation {
        EDIT,
        DELETE,
        UPDATE,
        UPDATE_CI,
        TRANSLATE
    }

    public enum Service {
        /** The API service: a user waits for the result. */
        REST,
        /** A stream processing job. */
        SAMZA
    }

    private final Name name;
    private final Operation operation;
    private final Service service;

    public DistributedSemaphoreContext(Name name, Operation operation, Service service) {
        this.name = name;
        this.operation = operation;
        this.service = service;
    }

    public Name getName() {
        return name;
    }

    public Operation getOperation() {
        return operation;
    }

    public Service getService() {
        return service;
    }

    @Override
    public String toString() {
        return service + ":" + operation + ":" + name;
    }
}

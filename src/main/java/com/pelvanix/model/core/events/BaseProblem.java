package com.pelvanix.model.core.events;

/**
 * Event: base problem.
 */
public class BaseProblem extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.BaseProblem";
}

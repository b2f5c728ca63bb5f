package com.pelvanix.model.core;

/**
 * A agent config status, as part of the model.
 */
public class AgentConfigStatus {
}

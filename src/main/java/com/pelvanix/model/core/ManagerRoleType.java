package com.pelvanix.model.core;

/**
 * The role a manager plays for another manager.
 */
public enum ManagerRoleType {
}

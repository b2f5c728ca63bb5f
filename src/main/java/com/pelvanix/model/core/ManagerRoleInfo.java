package com.pelvanix.model.core;

/**
 * The role a manager plays in a group of managers.
 */
public class ManagerRoleInfo {
}

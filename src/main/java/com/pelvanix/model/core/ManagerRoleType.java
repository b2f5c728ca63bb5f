package com.pelvanix.model.core;

/**
 * A manager role type, as part of the model.
 */
public class ManagerRoleType {
}

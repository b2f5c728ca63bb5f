package com.pelvanix.model.core;

/**
 * Entity: universal security group runtime.
 */
public class UniversalSecurityGroupRuntime extends SecurityGroupRuntime {
}

/*
 * Holds one generated artifact: its object type, name and untyped content.
 */
package com.pelvanix.programs.plan.rules;

import com.pelvanix.model.protobufs.ObjectType;

public class Artifact {
    public ObjectType objectType;
    public String name;
    public Object content;
}

/*
 * Three mutable string sets, for group source, group destination and relation properties, each
 * starting empty.
 */
package com.pelvanix.plan2;

import java.util.HashSet;
import java.util.Set;

public class PropertyDef {
    public final Set<String> groupSrcProps = new HashSet<>();
    public final Set<String> groupDstProps = new HashSet<>();
    public final Set<String> relProps = new HashSet<>();
}

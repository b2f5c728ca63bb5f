/*
 * Names the two sides of a firewall rule, source and destination, which the containers' SrcDst
 * accessors switch on.
 */
package com.pelvanix.programs.security.container;

public enum  SrcDst {
    src,
    dst;
}

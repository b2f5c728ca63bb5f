package com.pelvanix.model.hybridity.vmware.hcx;

/**
 * The node type values the programs name.
 */
public enum NodeType {
    ;
}

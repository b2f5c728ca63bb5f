package com.pelvanix.grid.sdmgraph;

/**
 * Context of one process call, passed by the host along with the input SDM. The programs only
 * hand it through; it carries nothing they read.
 */
public class SDMProcessorContext {
}

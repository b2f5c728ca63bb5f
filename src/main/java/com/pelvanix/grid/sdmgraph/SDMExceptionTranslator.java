package com.pelvanix.grid.sdmgraph;

public class SDMExceptionTranslator {
}

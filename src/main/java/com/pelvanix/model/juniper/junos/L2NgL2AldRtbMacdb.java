package com.pelvanix.model.juniper.junos;

public class L2NgL2AldRtbMacdb {
}

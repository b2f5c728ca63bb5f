package com.pelvanix.day2ops.tshootctx;

public class EdgeMapLoader {
}

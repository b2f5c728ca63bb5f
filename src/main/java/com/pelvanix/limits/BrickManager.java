package com.pelvanix.limits;

public class BrickManager {
}

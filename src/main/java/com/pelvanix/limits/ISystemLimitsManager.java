package com.pelvanix.limits;

public interface ISystemLimitsManager {
}

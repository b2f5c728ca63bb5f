package com.pelvanix.datacontracts.subscription;

public class Datasets {
}

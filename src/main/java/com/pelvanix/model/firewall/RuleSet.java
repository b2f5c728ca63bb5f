package com.pelvanix.model.firewall;

public class RuleSet {
}

package com.pelvanix.datacontracts.appsuggestion;

public class RegexMatch {
}

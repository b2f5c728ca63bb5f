package com.pelvanix.query.parser;

public class BooleanExpressionConverter {
}

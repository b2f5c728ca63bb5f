package com.pelvanix.query.parser;

public class Expression {

    public static class AndExpression {
    }

    public static class BaseBinaryExpression {
    }

    public static enum BinaryOp {
        EQ,
        GE,
        IN,
        LE,
        NEQ
    }

    public static class BooleanExpression {
    }

    public static class ConstBooleanExpression {
    }

    public static class ConstantExpression {
    }

    public static class ContainerIdClause {
    }

    public static class ExistsExpression {
    }

    public static class HasAssociatedEventExpression {
    }

    public static class HasAssociatedObjectExpression {
    }

    public static class KeywordsExpression {
    }

    public static class ListConstantExpression {
    }

    public static class NestedQueryBinaryExpression {
    }

    public static class NestedQueryUnaryExpression {
    }

    public static class NotExpression {
    }

    public static class OnObjectTypeExpression {
    }

    public static class OrExpression {
    }

    public static class StringConstantExpression {
    }

    public static class SubQueryExpression {
    }

    public static class TimeRangeExpression {
    }

    public static class VariableExpression {
    }
}

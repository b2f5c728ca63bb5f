package com.pelvanix.query.parser;

import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.common.QueryException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds variable expressions (property paths) of an object type for filters made in code.
 */
public final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * @param validate when true, a path whose first property the type's class does not have is an error
     * @return the path as a variable of the type
     * @throws QueryException (SYNTAX_ERROR) for an invalid path when validating
     */
    public static Expression.VariableExpression parseVariable(DataModel dataModel, ObjectType objectType, String path,
                                                              boolean validate) {
        if (validate && !hasProperty(objectType, firstProperty(path))) {
            throw new QueryException(QueryException.Status.SYNTAX_ERROR,
                    objectType + " has no property " + firstProperty(path), path);
        }
        return new Expression.VariableExpression(path);
    }

    /**
     * @return the variables a path stands for on the type: the path itself when the type has its
     * first property, else the path on each of the type's source and destination properties of that
     * name (for a flow, "vm.modelKey" stands for "srcVm.modelKey" and "dstVm.modelKey")
     */
    public static List<Expression.VariableExpression> parseVariables(DataModel dataModel, ObjectType objectType,
                                                                     String path, boolean validate) {
        List<Expression.VariableExpression> variables = new ArrayList<>();
        String first = firstProperty(path);
        String rest = path.substring(first.length());
        if (hasProperty(objectType, first)) {
            variables.add(new Expression.VariableExpression(path));
            return variables;
        }
        String cap = first.isEmpty() ? first : Character.toUpperCase(first.charAt(0)) + first.substring(1);
        for (String prefix : new String[] {"src", "dst", "source", "destination"}) {
            if (hasProperty(objectType, prefix + cap)) {
                variables.add(new Expression.VariableExpression(prefix + cap + rest));
            }
        }
        if (variables.isEmpty()) {
            variables.add(parseVariable(dataModel, objectType, path, validate));
        }
        return variables;
    }

    /** @return the values of a constant (every item's of a list) */
    public static List<Object> extractValues(Expression.ConstantExpression constant) {
        return constant.getValues();
    }

    /** @return the path of the model key of an object of the type */
    public static String getModelKeyPath(DataModel dataModel, ObjectType objectType) {
        return "modelKey";
    }

    private static String firstProperty(String path) {
        int dot = path.indexOf('.');
        return (dot < 0 ? path : path.substring(0, dot)).trim();
    }

    private static boolean hasProperty(ObjectType objectType, String property) {
        if (property.equalsIgnoreCase("modelKey")) {
            return true;
        }
        Class<?> clazz;
        try {
            clazz = ModelObjectMapper.getClassForId(objectType.getNumber());
        } catch (RuntimeException e) {
            return false;
        }
        if (clazz == null) {
            return false;
        }
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
                if (pd.getName().toLowerCase(Locale.ROOT).equals(property.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        } catch (IntrospectionException e) {
            return false;
        }
        return false;
    }

    /** @return the aggregation that rolls a metric's values up the way its rollup type says */
    public static Expression.UnaryEvalOp getUnaryEvalOp(com.pelvanix.model.protobufs.MetricDetails.RollupType rollupType) {
        switch (rollupType) {
            case summation:
                return Expression.UnaryEvalOp.SUM;
            case maximum:
                return Expression.UnaryEvalOp.MAX;
            case minimum:
                return Expression.UnaryEvalOp.MIN;
            case latest:
                return Expression.UnaryEvalOp.LATEST;
            case percentile_90:
                return Expression.UnaryEvalOp.PERCENTILE_90;
            case percentile_95:
                return Expression.UnaryEvalOp.PERCENTILE_95;
            default:
                return Expression.UnaryEvalOp.AVG;
        }
    }
}

/*
 * Checks what QueryParser.interpret builds from query text: the object type, the filter tree and
 * its text form, ordering, limit, count, grouping and projection. Two further tests check that
 * quoted values containing quotes, backslashes or decimals survive a second parse of the filter
 * text, and that type names and time ranges resolve under a Turkish default locale.
 */
package com.pelvanix.query.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.protobufs.ObjectType;

import org.junit.Test;

public class QueryParserTest {

    @Test
    public void parsesTypeFilterOrderAndLimit() {
        // Parentheses in the input set the grouping, and toQueryStr wraps every operand of and/or
        // in parentheses, as the expected string shows.
        QuerySemantics s = new QueryParser("switch ports where device.modelKey = '1:2:3' and (usageType in ('UPLINK', 'LAG')"
                + " or name is not set) order by name desc limit 5", null, null, new QueryContext()).interpret();
        assertEquals(ObjectType.SWITCH_PORT, s.objectType.objectType);
        assertEquals("(device.modelKey = '1:2:3') and ((usageType in ('UPLINK', 'LAG')) or (name is not set))",
                s.filter.toQueryStr());
        assertEquals("name", s.orderBy);
        assertTrue(s.orderDescending);
        assertEquals(5, s.limit);
    }

    @Test
    public void countOfAndNamesWithSpaces() {
        // A variable name may contain spaces, as 'IP Address' does here; the parser gets a null
        // context.
        QuerySemantics s = new QueryParser("count of SWITCH_PORT where IP Address != '10.0.0.1'", null, null, null)
                .interpret();
        assertTrue(s.countOnly);
        Expression.BaseBinaryExpression e = (Expression.BaseBinaryExpression) s.filter;
        assertEquals("IP Address", e.variable.getFullPath());
        assertEquals(Expression.BinaryOp.NEQ, e.op);
    }

    @Test
    public void groupsByProperties() {
        QuerySemantics s = new QueryParser("switch ports where name = 'a' group by device, usageType limit 3", null, null,
                null).interpret();
        assertEquals(java.util.Arrays.asList("device", "usageType"), s.groupBy);
        // list(device.modelKey) projects as the bare path, so the projection is device.modelKey
        // and then name.
        assertEquals(java.util.Arrays.asList("device.modelKey", "name"),
                new QueryParser("list(device.modelKey), name of switch ports", null, null, null).interpret().projection);
        assertEquals("name = 'a'", s.filter.toQueryStr());
        assertEquals(3, s.limit);
    }

    @Test
    public void quotedValuesAndDecimalsParseBack() {
        // The values hold a single quote and a trailing backslash, and the parse must give both
        // back unchanged.
        String names = com.pelvanix.query.runner.ArkinGroupUtils.getCommaSeparatedQuotedValues(
                java.util.Arrays.asList("O'Brien", "dir\\"));
        QuerySemantics s = new QueryParser("switch ports where name in (" + names + ") and speed > 1.5 limit 5", null,
                null, null).interpret();
        Expression.AndExpression and = (Expression.AndExpression) s.filter;
        assertEquals(java.util.Arrays.asList("O'Brien", "dir\\"),
                ((Expression.BaseBinaryExpression) and.left).value.getValues());
        // The unquoted decimal comes back as the string 1.5.
        assertEquals(java.util.Arrays.asList("1.5"), ((Expression.BaseBinaryExpression) and.right).value.getValues());
        assertEquals(5, s.limit);
        // Parsing the printed filter text again gives the same text, so filterString is stable
        // through a round trip.
        assertEquals(s.filterString,
                new QueryParser("switch ports where " + s.filterString, null, null, null).interpret().filterString);
    }

    @Test
    public void typeNamesAndPeriodsUnderTurkishLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Turkish case rules map 'i' and 'I' to dotted and dotless letters, which breaks
        // locale-sensitive case changes of names. The test runs under that locale and restores the
        // old default in finally.
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            QuerySemantics s = new QueryParser("switch ports where name = 'a' in last 5 minutes", null, null,
                    new QueryContext()).interpret();
            assertEquals(ObjectType.SWITCH_PORT, s.objectType.objectType);
            assertEquals(ObjectType.SWITCH_PORT, ObjectTypeNames.resolve("SWITCH_PORT"));
            // 'last 5 minutes' gives a range 5 × 60000 = 300000 ms wide.
            assertEquals(5 * 60000L, s.timeRange.getUpperBound() - s.timeRange.getLowerBound());
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}

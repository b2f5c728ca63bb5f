package com.pelvanix.programs.plan.table;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRow extends TProperty {
    private static final Logger logger = LoggerFactory.getLogger(TableRow.class);
    public final TableField source;
    public final TableField destination;
    public final TableField related_flows;
    public final TableField sum_of_bytes;
    public final TableField max_of_traffic_rate;
    public final TableField count_of_sessions;

    public TableRow(TableField source,
                    TableField destination,
                    TableField related_flows,
                    TableField sum_of_bytes,
                    TableField max_of_traffic_rate,
                    TableField count_of_sessions) {
        this.source = source;
        this.destination = destination;
        this.related_flows = related_flows;
        this.sum_of_bytes = sum_of_bytes;
        this.max_of_traffic_rate = max_of_traffic_rate;
        this.count_of_sessions = count_of_sessions;

    }

    public List<TableField> getFieldList() {
        List<TableField> fieldList = new ArrayList<>();
        fieldList.add(source);
        fieldList.add(destination);
        fieldList.add(related_flows);
        fieldList.add(sum_of_bytes);
        fieldList.add(max_of_traffic_rate);
        fieldList.add(count_of_sessions);
        return fieldList;
    }

    /**
     * tableHeader must hold exactly six keys, in getFieldList order. Values come out in table
     * order, not csvHeader order: csvHeader {"b","a"} against table keys a, b yields a's value,
     * then b's. A missing field gives a null cell, so the row keeps its columns. On an exception,
     * the row built so far is returned.
     */
    public String[] chooseFields(String[] csvHeader, String[] tableHeader) {
        Preconditions.checkArgument(tableHeader.length == 6, "Header mismatch");
        List<String> row = new ArrayList<>();
        try {
            /* Pick the fields whose header key in tableHeader appears in csvHeader, in table order. */

            List<TableField> fieldList = getFieldList();
            List<String> displayHeader = Arrays.asList(csvHeader);

            for (int i = 0; i < tableHeader.length; i++) {
                if (displayHeader.contains(tableHeader[i])) {
                    row.add(fieldList.get(i) == null ? null : fieldList.get(i).value);
                }
            }
        } catch (Exception e) {
            logger.error("Error converting row to string", e);
        }
        return row.toArray(new String[0]);
    }

    /**
     * These getters parse back the text written by TableProcessorHelper. Sessions above
     * Integer.MAX_VALUE, or bytes above Long.MAX_VALUE, throw NumberFormatException.
     */
    public static int getRelatedFlows(TableRow t) {
        return Integer.parseInt(t.related_flows.value);
    }

    public static  long getSumOfBytes(TableRow t) {
        return Long.parseLong(t.sum_of_bytes.value);
    }

    public static double getMaxOfTrafficRate(TableRow t) {
        return Double.parseDouble(t.max_of_traffic_rate.value);
    }

    public static int getCountOfSessions(TableRow t) {
        return Integer.parseInt(t.count_of_sessions.value);
    }

    /**
     * Lowercased, so names that differ only in case give equal keys.
     */
    public static String getSource(TableRow t) {
        return t.source.value.toLowerCase();
    }

    public static String getDestination(TableRow t) {
        return t.destination.value.toLowerCase();
    }

}

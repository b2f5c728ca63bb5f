/*
 * Holds one page of table rows together with their column definitions and the timing tracker from
 * the request that produced them.
 */
package com.pelvanix.programs.plan.table;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.graph.PropertyBag;

import java.util.List;

public class TableView extends TProperty {
    public final List<Column> header;
    public final List<TableRow> payload;
    public final TimeTracker timeTracker;

    public enum DataType {
        STRING, LONG, INT, DOUBLE;
    }

    public TableView(List<Column> header, List<TableRow> payload, TimeTracker track, PropertyBag propertyBag) {
        this.header = header;
        this.payload = payload;
        this.timeTracker = track;
        this.propertyBag = propertyBag;
    }

    /**
     * Returns each column's propertyKey, not its name, in a fixed six-slot array, which matches
     * the six-key header that TableRow.chooseFields requires. Fewer than six columns leave null
     * slots, and more than six throw ArrayIndexOutOfBoundsException.
     */
    public String[] getHeaderDisplayNames(){
        String[] tableHeader = new String[6];
        int i=0;
        for(Column c: header){
            tableHeader[i++]=c.propertyKey;
        }

        return tableHeader;
    }

    public static class Column {
        public final String name;
        public final String propertyKey;
        public final DataType value;

        public Column(String name, String propertyKey, DataType dataType) {
            this.name = name;
            this.propertyKey = propertyKey;
            this.value = dataType;
        }
    }
}

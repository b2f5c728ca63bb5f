package com.pelvanix.datacontracts.troubleshoot;

import java.util.ArrayList;
import java.util.List;

/**
 * A troubleshooting applet shown as a list: rows of named fields.
 */
public class ListApplet {

    /** One row. */
    public static class Record {
        public List<Field> fields = new ArrayList<>();
    }

    /** One cell: what it is, its value, and the query that lists what it counts ("" for none). */
    public static class Field {
        public String name;
        public String value;
        public String backingQuery;
    }
}

package com.pelvanix.storage.flowstore.dpi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.yandex.clickhouse.settings.ClickHouseProperties;
import ru.yandex.clickhouse.util.ClickHouseLZ4OutputStream;
import ru.yandex.clickhouse.util.ClickHouseRowBinaryInputStream;

/**
 * Stand-in for the ClickHouse column store server that the DPI store program's rows go to
 * (CHBatchInserter, over the ClickHouse JDBC driver's HTTP interface), kept in this JVM's memory.
 * It answers what the project and the driver send: "CREATE TABLE" (the columns of a table; the
 * tables of the given DDL resources are made at start), "INSERT INTO table FORMAT RowBinary" with
 * the rows in the request body, the driver's "select timezone()", and, to read rows back,
 * "SELECT columns|* FROM table [WHERE column = value]" (TabSeparated, with names and types when
 * asked). Column types: Int8/16/32/64, UInt8/16/32, String and arrays of Int32 and String.
 *
 * <pre>java ... InMemoryColumnStoreServer [port (8123)] [DDL resources (the DPI HTTP table's)]</pre>
 */
public final class InMemoryColumnStoreServer {

    public static final String DPI_HTTP_DDL = "com/pelvanix/storage/flowstore/dpi/distHttp.sql";

    private static final Pattern CREATE = Pattern.compile(
            "(?is)\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(?:\\w+\\.)?(\\w+)\\s*\\((.*)\\)\\s*ENGINE.*");
    /**
     * A column line with anything after the type, such as DEFAULT, CODEC or COMMENT, or with a
     * nested type such as Array(Nullable(String)), does not match and the column is silently
     * dropped. So is a line holding several columns. ClickHouse keeps every declared column.
     */
    private static final Pattern COLUMN = Pattern.compile("^\\s*(\\w+)\\s+(\\w+(?:\\(\\w+\\))?)\\s*,?\\s*$");
    /**
     * The optional column list is matched but ignored. Rows are read for all the table's columns
     * in declared order, whereas ClickHouse reads only the listed columns, in the listed order.
     */
    private static final Pattern INSERT = Pattern.compile(
            "(?is)\\s*INSERT\\s+INTO\\s+(?:\\w+\\.)?(\\w+)(?:\\s*\\([^)]*\\))?\\s+FORMAT\\s+RowBinary\\s*;?\\s*");
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(?:\\w+\\.)?(\\w+)"
            + "(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*('(?:[^'\\\\]|\\\\.)*'|-?\\d+))?(?:\\s+FORMAT\\s+(\\w+))?\\s*;?\\s*");
    private static final Pattern TIMEZONE = Pattern.compile("(?is)\\s*SELECT\\s+timezone\\(\\)(?:\\s+FORMAT\\s+(\\w+))?\\s*;?\\s*");

    /** A table: its column names and types in order, and its rows (one value per column). */
    private static final class Table {
        final Map<String, String> columns = new LinkedHashMap<>();
        final List<Object[]> rows = new ArrayList<>();
    }

    private final Map<String, Table> tables = new ConcurrentHashMap<>();
    private final HttpServer server;

    private InMemoryColumnStoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the loopback address with the tables of the DDL resources.
     *
     * @param port the HTTP port, 0 for any free one
     */
    public static InMemoryColumnStoreServer start(int port, String... ddlResources) throws IOException {
        InMemoryColumnStoreServer store = new InMemoryColumnStoreServer(port);
        for (String resource : ddlResources) {
            try (InputStream in = InMemoryColumnStoreServer.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IOException("No DDL resource " + resource);
                }
                store.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("(?m)--.*$", ""), new byte[0]);
            }
        }
        store.server.start();
        return store;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        String[] ddl = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {DPI_HTTP_DDL};
        InMemoryColumnStoreServer store = start(port, ddl);
        System.out.println("Column store stand-in on port " + store.getPort() + " with tables " + store.tables.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // the statement is the query parameter, followed by the body; with a query parameter the
        // body is the data of an INSERT
        String sql = params.containsKey("query") ? params.get("query")
                : new String(body, StandardCharsets.UTF_8);
        byte[] data = params.containsKey("query") ? body : new byte[0];
        byte[] result;
        try {
            result = execute(sql, data).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | IOException e) {
            // Every failure gets code 62 and status 500, while ClickHouse gives each kind of error
            // its own code.
            byte[] error = ("Code: 62, e.displayText() = DB::Exception: " + e.getMessage())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, error.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(error);
            }
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "text/tab-separated-values; charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            if ("1".equals(params.get("compress"))) {
                // the driver asked for its blocks compressed
                ClickHouseLZ4OutputStream lz4 = new ClickHouseLZ4OutputStream(out, 1024 * 1024);
                lz4.write(result, 0, result.length);
                lz4.flush();
            } else {
                out.write(result);
            }
        }
    }

    /** @return the statement's result as TabSeparated text, empty when it returns none */
    private String execute(String sql, byte[] data) throws IOException {
        Matcher m;
        if ((m = CREATE.matcher(sql)).matches()) {
            // A table that already exists keeps its old columns and raises no error, even without
            // IF NOT EXISTS, where ClickHouse fails because the table exists.
            if (!tables.containsKey(m.group(1))) {
                Table table = new Table();
                for (String line : m.group(2).split("\n")) {
                    Matcher column = COLUMN.matcher(line);
                    if (column.matches()) {
                        table.columns.put(column.group(1), column.group(2));
                    }
                }
                tables.put(m.group(1), table);
            }
            return "";
        }
        if ((m = INSERT.matcher(sql)).matches()) {
            Table table = table(m.group(1));
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            ClickHouseRowBinaryInputStream in = new ClickHouseRowBinaryInputStream(bytes,
                    TimeZone.getTimeZone("UTC"), new ClickHouseProperties());
            List<Object[]> rows = new ArrayList<>();
            while (bytes.available() > 0) {
                Object[] row = new Object[table.columns.size()];
                int i = 0;
                for (String type : table.columns.values()) {
                    row[i++] = read(in, type);
                }
                rows.add(row);
            }
            synchronized (table) {
                table.rows.addAll(rows);
            }
            return "";
        }
        // Always answers UTC, whereas ClickHouse answers with the server's configured time zone.
        if ((m = TIMEZONE.matcher(sql)).matches()) {
            return result(m.group(1), List.of("timezone()"), List.of("String"),
                    List.<Object[]>of(new Object[] {"UTC"}));
        }
        if ((m = SELECT.matcher(sql)).matches()) {
            Table table = table(m.group(2));
            List<String> names = m.group(1).trim().equals("*") ? new ArrayList<>(table.columns.keySet())
                    : Arrays.stream(m.group(1).split(",")).map(String::trim).collect(Collectors.toList());
            List<String> columnNames = new ArrayList<>(table.columns.keySet());
            List<Integer> indexes = new ArrayList<>();
            for (String name : names) {
                if (!table.columns.containsKey(name)) {
                    throw new IllegalArgumentException("Missing column " + name + " in table " + m.group(2));
                }
                indexes.add(columnNames.indexOf(name));
            }
            int where = m.group(3) == null ? -1 : columnNames.indexOf(m.group(3));
            if (m.group(3) != null && where < 0) {
                throw new IllegalArgumentException("Missing column " + m.group(3) + " in table " + m.group(2));
            }
            String value = m.group(4) == null ? null : m.group(4).startsWith("'")
                    ? m.group(4).substring(1, m.group(4).length() - 1).replaceAll("\\\\(.)", "$1") : m.group(4);
            List<Object[]> rows = new ArrayList<>();
            synchronized (table) {
                for (Object[] row : table.rows) {
                    if (where < 0 || String.valueOf(row[where]).equals(value)) {
                        rows.add(indexes.stream().map(i -> row[i]).toArray());
                    }
                }
            }
            return result(m.group(5), names, names.stream().map(table.columns::get).collect(Collectors.toList()), rows);
        }
        // Only the statement shapes above are understood, so a SELECT with ORDER BY, LIMIT or more
        // than one condition fails here, though ClickHouse runs it.
        throw new IllegalArgumentException("Statement not supported by the stand-in: " + sql);
    }

    private Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            throw new IllegalArgumentException("Table default." + name + " doesn't exist");
        }
        return table;
    }

    private static Object read(ClickHouseRowBinaryInputStream in, String type) throws IOException {
        switch (type) {
            case "Int8": return in.readInt8();
            case "Int16": return in.readInt16();
            case "Int32": return in.readInt32();
            case "Int64": return in.readInt64();
            case "UInt8": return in.readUInt8();
            case "UInt16": return in.readUInt16();
            case "UInt32": return in.readUInt32();
            case "String": return in.readString();
            case "Array(Int32)": return in.readInt32Array();
            case "Array(String)": return in.readStringArray();
            // Types that COLUMN accepts but this switch lacks, such as UInt64, Float64,
            // Nullable(String) or Date, pass CREATE TABLE and fail only at the first INSERT.
            default: throw new IllegalArgumentException("Column type not supported by the stand-in: " + type);
        }
    }

    /** @return the rows in the format (TabSeparated, or with the names and types lines first) */
    private static String result(String format, List<String> names, List<String> types, List<Object[]> rows) {
        StringBuilder out = new StringBuilder();
        if ("TabSeparatedWithNamesAndTypes".equalsIgnoreCase(format) || "TabSeparatedWithNames".equalsIgnoreCase(format)) {
            out.append(names.stream().map(InMemoryColumnStoreServer::escape).collect(Collectors.joining("\t"))).append('\n');
            if ("TabSeparatedWithNamesAndTypes".equalsIgnoreCase(format)) {
                out.append(String.join("\t", types)).append('\n');
            }
        } else if (format != null && !"TabSeparated".equalsIgnoreCase(format)) {
            // Only the three TabSeparated variants are rendered. Any other format ClickHouse
            // offers, such as JSON or RowBinary, fails here.
            throw new IllegalArgumentException("Format not supported by the stand-in: " + format);
        }
        for (Object[] row : rows) {
            out.append(Arrays.stream(row).map(InMemoryColumnStoreServer::text).collect(Collectors.joining("\t"))).append('\n');
        }
        return out.toString();
    }

    /** @return the value as TabSeparated shows it: arrays as [1,2] and ['a','b'] */
    private static String text(Object value) {
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value).replace(" ", "");
        }
        if (value instanceof String[]) {
            return Arrays.stream((String[]) value)
                    .map(s -> "'" + escape(s).replace("'", "\\'") + "'")
                    .collect(Collectors.joining(",", "[", "]"));
        }
        return value instanceof String ? escape((String) value) : String.valueOf(value);
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }
}

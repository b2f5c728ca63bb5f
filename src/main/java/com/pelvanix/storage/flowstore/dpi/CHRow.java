package com.pelvanix.storage.flowstore.dpi;

import java.io.IOException;

import ru.yandex.clickhouse.util.ClickHouseRowBinaryStream;

/**
 * A row of a column-store (ClickHouse) table that the DPI programs insert in batches.
 */
public interface CHRow {

    /** @return the row's values as one CSV line, for logs */
    String toCSV();

    /** Writes the row's values, in the table's column order, in the row-binary format. */
    void writeTo(ClickHouseRowBinaryStream stream) throws IOException;
}

/*
 * Singleton buffer that collects CHRow lists per ApplicationType and writes them to ClickHouse in
 * RowBinary format over one connection. addBatch appends rows to the list for their type and
 * flushes that type once its size reaches the configured limit. A single-thread scheduled executor
 * flushes every type at a fixed interval in milliseconds, and a shutdown hook flushes once more at
 * exit. Cache reads and writes go through methods synchronized on the instance, so additions and
 * flushes run one at a time.
 */
package com.pelvanix.programs.dpi;

import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.ipfix.ApplicationType;
import com.pelvanix.storage.CHConfig;
import com.pelvanix.storage.common.ConfigurationLoader;
import com.pelvanix.storage.flowstore.dpi.CHRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.clickhouse.ClickHouseConnection;
import ru.yandex.clickhouse.ClickHouseDataSource;
import ru.yandex.clickhouse.ClickHouseStatement;
import ru.yandex.clickhouse.domain.ClickHouseFormat;
import ru.yandex.clickhouse.settings.ClickHouseProperties;
import ru.yandex.clickhouse.util.ClickHouseStreamCallback;

public class CHBatchInserter {
    private static final Logger logger = LoggerFactory.getLogger(CHBatchInserter.class);
    private final int sizeLimit;
    /**
     * The first list passed in for a type is stored as the cache entry itself. Later batches for
     * that type are appended to it, and it is cleared after a successful flush.
     */
    Map<ApplicationType, List<CHRow>> chCache = new HashMap<>();

    /** Thread safe singleton implementation (double-checked locking).
    */

    public static CHBatchInserter getInstance() throws Exception {
        // The second check inside the lock stops two threads that both saw null from each opening
        // a connection and starting a flush scheduler.
        if (instance == null) {
            synchronized (CHBatchInserter.class) {
                if (instance == null) {
                    instance = new CHBatchInserter();
                }
            }
        }

        return instance;
    }

    /** Key components of this class:
     * 1. Thread-safety: This class must be thread safe since it may be accessed by different threads
     * 2. Cache and batch: Inserts are batched per application type. Insertion size is controlled by a config
     * 3. Flush with time: Don't let inserts linger too long in memory, flush at specified timeout
     */

    ClickHouseConnection connection;
    /**
     * Reads ClickHouse settings from the Postgres configuration's CH section and opens the
     * connection once. Any failure is thrown to getInstance, leaving instance null.
     */
    private CHBatchInserter() throws Exception {
        ConfigurationLoader loader = new ConfigurationLoader();

        CHConfig chCfg = loader.getPostgresConfig().getChCfg();

        String host = chCfg.getChHost(), db = chCfg.getDbName(), user = chCfg.getUsername(), password = chCfg.getPassword();
        int port = chCfg.getPort();

        String chConnUrl =  String.format("jdbc:clickhouse://%s:%d/%s", host, port, db);
        logger.info("CHBatchInserter connecting to {}, with user {}", chConnUrl, user);
        ClickHouseProperties properties = new ClickHouseProperties();

        properties.setKeepAliveTimeout(chCfg.getKeepAliveTimeout());
        properties.setConnectionTimeout(chCfg.getConnectionTimeout());
        properties.setSocketTimeout(chCfg.getSocketTimeout());
        properties.setDataTransferTimeout(chCfg.getDataTransferTimeout());

        properties.setUser(user);
        properties.setPassword(password);

        sizeLimit = chCfg.getBatchInsertSizeLimit();
        int timeLimit = chCfg.getBatchInsertTimeLimitMsecs();

        this.connection = new ClickHouseDataSource(chConnUrl, properties).getConnection();

        ScheduledExecutorService scheduledExecutor =
                PelvanixExecutors.instance().newSingleScheduledExecutor("ch_flush");

        // The initial delay is 0, so the first timed flush runs at once. Exceptions are caught
        // because an escaping exception would stop all later runs of a fixed-rate task.
        scheduledExecutor.scheduleAtFixedRate(()-> {
            try {
                this.flushRows();
            } catch (Exception e) {
                logger.error("Exception while flushing CH records", e);
            }
        }, 0, timeLimit, TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(this::flushRows));
    }

    public synchronized void addBatch(ApplicationType type, List<CHRow> batch) {
        if (NullOrEmpty.isTrue(batch)) {
            return;
        }

        logger.info("Adding batch of {} records for type {}", batch.size(), type);

        List<CHRow> cachedBatch = chCache.get(type);

        int size = 0;
        if (cachedBatch == null) {
            chCache.put(type, batch);
            size = batch.size();
        } else {
            cachedBatch.addAll(batch);
            size = cachedBatch.size();
        }

        logger.info("Total row size after insertion for type {} is {}", type, size);

        // For example, with a limit of 1000, 800 cached rows plus a batch of 300 gives 1100, so
        // all 1100 are written at once. A single flush can exceed the limit.
        if (size >= sizeLimit) {
            this.flushRows(type);
        }
    }

    /**
     * Synchronized methods are reentrant, so addBatch and flushRows() can call this while already
     * holding the lock.
     */
    private synchronized void flushRows(ApplicationType type) {
        List<CHRow> chRows = chCache.get(type);
        logger.info("Flushing {} records of type {} to CH", chRows != null ? chRows.size(): 0, type);

        if (NullOrEmpty.isTrue(chRows)) {
            logger.info("No rows to flush to CH for type {}, returning", type);
            return;
        }

        long sTime = System.currentTimeMillis();

        // Only HTTP maps to a table. Any other type throws IllegalStateException here, before the
        // try, so the exception reaches the caller.
        String name = getCHTableName(type);

        String insertStmt = String.format("INSERT INTO %s", name);
        logger.info("Executing insert statement {}", insertStmt);
        try (ClickHouseStatement statement = this.connection.createStatement()) {
            // The rows are cleared only after send returns. On an exception they stay cached and
            // go out with later rows at the next flush.
            statement.write().send(insertStmt, this.getWriteCallBack(type), ClickHouseFormat.RowBinary);
            logger.info("Time taken to insert batch of {} rows of type {} to CH = {} ms", chRows.size(), type, System.currentTimeMillis() - sTime);
            chRows.clear();
        } catch (Exception e) {
            logger.error("Error in inserting records to CH", e);
        }
    }

    private String getCHTableName(ApplicationType type) {
        switch (type) {
            case HTTP:
                return  "distHttp";
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }


    /**
     * The callback reads chCache when the stream is written, not when the callback is created. It
     * runs inside send, while flushRows(type) still holds the lock.
     */
    private ClickHouseStreamCallback getWriteCallBack(ApplicationType type) {
        return stream -> {
            List<CHRow> rows = chCache.get(type);
            for (CHRow row : rows) {
                logger.debug("Inserting csv row: {}", row.toCSV());
                row.writeTo(stream);
            }
        };
    }

    private synchronized void flushRows()  {
        logger.info("Flushing chCache to CH");
        // Keys are never removed, so each type seen so far is visited, and emptied lists return
        // early at the empty check.
        chCache.keySet().forEach(this::flushRows);
    }

    /**
     * Volatile is what lets the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    private static volatile CHBatchInserter instance = null;

}

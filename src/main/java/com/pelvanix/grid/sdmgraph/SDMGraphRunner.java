package com.pelvanix.grid.sdmgraph;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.infra.KeySprayerUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs programs of the SDM graph in one process, on SDMs read from files.
 * <pre>
 * SDMGraphRunner &lt;properties-file&gt; &lt;ProgramClass[=Type|Type...][,ProgramClass...]&gt; &lt;input.sdm.txt&gt; [more input files]
 * </pre>
 * The properties file holds the class properties every program is started with (e.g.
 * CONFIG_STORE_TYPE=MEMORY); CONFIG_STORE_FILE names a store file the run starts from when it
 * exists and writes its store back to at the end. Program classes are full class names, in graph
 * order; a class may be followed by the SDM types it takes ("=ACINode", several joined by '|'),
 * and then gets only SDMs of those types, as the graph routes them. An input file
 * holds SelfDescribingMessageDOs in protobuf text format, separated by lines that are exactly
 * {@code ---}; '#' starts a comment. A payload may be written in single quotes so that JSON needs
 * no escaping: {@code payloads: '{"accountId": "123"}'}.
 * <p>
 * Each input SDM goes to every program in order that takes its type. The SDMs a program returns
 * are printed and go on to every program after it, and so on down the graph. When all inputs are
 * through, each program in order runs its checkpoint and then its scheduled phase, whose SDMs go on
 * the same way; with SCHEDULED_RUN_SECS among the class properties, these rounds go on once a second
 * for that long, as the grid calls them again and again. Key SDMs of the inputs (of the key
 * producer's types {@code <consumer>.K.<topic>}) come as the producer hands keys on: in the first
 * round, before the checkpoint of the first program that takes them. A program that fails on an SDM
 * is logged with the SDM's type and hash key, and the run goes on; the run then exits with 1.
 * <p>
 * Results go to stdout: every SDM that comes out, in the input format, under a '#' header line
 * naming the program and the phase (so the output can be fed to another run), and at the end,
 * once the work the programs handed to their executors has run, what the run stored: the config
 * store, which all programs share (objects, key-value rows, audit events, DNS records), and the
 * metric store. Logging goes to stderr.
 */
public class SDMGraphRunner {

    private static final Logger logger = LoggerFactory.getLogger(SDMGraphRunner.class);

    private static final String SDM_SEPARATOR = "---";
    /** How long the run waits for the work the programs handed to their executors. */
    private static final long WORK_WAIT_MILLIS = 60_000;
    /** Class property: for how many seconds the rounds of checkpoints and scheduled phases go on (0: one round). */
    static final String SCHEDULED_RUN_SECS = "SCHEDULED_RUN_SECS";
    /** The time from one round of checkpoints and scheduled phases to the next. */
    private static final long ROUND_MILLIS = 1000;

    private final List<SDMProcessor> programs = new ArrayList<>();
    private final List<String> programNames = new ArrayList<>();
    /** The SDM types each program takes; null: every type. */
    private final List<Set<String>> programTypes = new ArrayList<>();
    private int failures;
    private long scheduledRunMillis;
    private final SDMProcessorContext context = new SDMProcessorContext();
    private final PrintStream out;

    public SDMGraphRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: SDMGraphRunner <properties-file> <ProgramClass[=Type|Type...][,ProgramClass...]> "
                    + "<input.sdm.txt> [more input files]");
            System.exit(2);
        }
        System.exit(run(args, System.out));
    }

    /**
     * Runs the command: starts the programs, passes the inputs through them, prints the SDMs and
     * the stores to out.
     *
     * @return the exit code: 0, or 1 when an SDM or phase failed
     */
    static int run(String[] args, PrintStream out) throws Exception {
        Configuration classProperties = readProperties(new File(args[0]));
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            inputs.addAll(readSDMs(new File(args[i])));
        }
        ConfigStoreFactory.StoreType storeType =
                ConfigStoreFactory.StoreType.valueOf(classProperties.getString("CONFIG_STORE_TYPE"));
        ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(storeType);
        File storeFile = storeFile(classProperties);
        if (storeFile != null && storeFile.exists()) {
            store.readFrom(storeFile);
            logger.info("Store read from {}", storeFile);
        }

        SDMGraphRunner runner = new SDMGraphRunner(out);
        for (String program : args[1].split(",")) {
            runner.start(program.trim(), classProperties);
        }
        runner.run(inputs);
        runner.awaitWork();

        out.println("# ==== config store " + storeType);
        store.printContents(out);
        String metricStoreType = classProperties.getString("METRIC_STORE_TYPE", null);
        if (metricStoreType != null && !metricStoreType.isEmpty()) {
            out.println("# ==== metric store " + metricStoreType);
            MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.valueOf(metricStoreType), null)
                    .printContents(out);
        }
        if (storeFile != null) {
            store.writeTo(storeFile);
            logger.info("Store written to {}", storeFile);
        }
        runner.shutdown();
        if (runner.failures > 0) {
            logger.error("{} SDM(s) or phases failed", runner.failures);
            return 1;
        }
        return 0;
    }

    /** @return the store file that CONFIG_STORE_FILE names, or null */
    static File storeFile(Configuration classProperties) {
        String name = classProperties.getString("CONFIG_STORE_FILE", null);
        return name == null || name.isEmpty() ? null : new File(name);
    }

    /** Reads the class properties from a properties file. */
    public static Configuration readProperties(File file) throws IOException, ConfigurationException {
        PropertiesConfiguration properties = new PropertiesConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.read(reader);
        }
        return properties;
    }

    /**
     * Reads the SDMs of one input file: text-format messages separated by lines "---".
     */
    public static List<SelfDescribingMessageDO> readSDMs(File file) throws IOException {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        StringBuilder block = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().equals(SDM_SEPARATOR)) {
                addSDM(block.toString(), file, sdms);
                block.setLength(0);
            } else {
                block.append(line).append('\n');
            }
        }
        addSDM(block.toString(), file, sdms);
        logger.info("Read {} SDMs from {}", sdms.size(), file);
        return sdms;
    }

    private static void addSDM(String text, File file, List<SelfDescribingMessageDO> sdms) throws IOException {
        if (isBlankOrComment(text)) {
            return;
        }
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        try {
            TextFormat.merge(text, builder);
        } catch (TextFormat.ParseException e) {
            throw new IOException("SDM " + (sdms.size() + 1) + " of " + file + ": " + e.getMessage(), e);
        }
        sdms.add(builder.build());
    }

    private static boolean isBlankOrComment(String text) {
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a program by class name and starts it as partition 0 with its own change event
     * queue. The class name may be followed by "=" and the SDM types the program takes, joined by
     * '|'.
     */
    public void start(String program, Configuration classProperties) throws ReflectiveOperationException {
        String[] nameAndTypes = program.split("=", 2);
        String className = nameAndTypes[0].trim();
        Set<String> types = null;
        if (nameAndTypes.length > 1) {
            types = new LinkedHashSet<>();
            for (String type : nameAndTypes[1].split("\\|")) {
                types.add(type.trim());
            }
        }
        SDMProcessor processor = (SDMProcessor) Class.forName(className).getDeclaredConstructor().newInstance();
        String name = processor.getClass().getSimpleName();
        String instanceId = name + "_0";
        SDMProcessorInitConfig initConfig = new SDMProcessorInitConfig(0, instanceId,
                new SDMProcessorConfig(instanceId), new SDMProcessorClassConfig(className, classProperties),
                new ChangeEventQueue(), 1, 0, 1);
        if (!processor.start(initConfig)) {
            throw new IllegalStateException("Program " + className + " did not start");
        }
        programs.add(processor);
        programNames.add(name);
        programTypes.add(types);
        scheduledRunMillis = classProperties.getLong(SCHEDULED_RUN_SECS, 0) * 1000;
    }

    /**
     * Passes the inputs through the programs, then runs each program's checkpoint and scheduled
     * phase, in rounds for SCHEDULED_RUN_SECS; the inputs' key SDMs go on in the first round.
     */
    public void run(List<SelfDescribingMessageDO> inputs) {
        List<SelfDescribingMessageDO> keys = new ArrayList<>();
        for (SelfDescribingMessageDO input : inputs) {
            if (input.getType().contains(KeySprayerUtils.KEY_MESSAGE_ID)) {
                keys.add(input);
            } else {
                deliver(input, 0);
            }
        }
        long end = System.currentTimeMillis() + scheduledRunMillis;
        while (true) {
            for (int i = 0; i < programs.size(); i++) {
                for (Iterator<SelfDescribingMessageDO> it = keys.iterator(); it.hasNext(); ) {
                    SelfDescribingMessageDO key = it.next();
                    if (takes(i, key)) {
                        it.remove();
                        deliver(key, i);
                    }
                }
                SDMProcessor program = programs.get(i);
                call(i, "checkpoint", null, program::checkpointCollect);
                call(i, "scheduled", null, program::scheduledExecuteCollect);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                Thread.sleep(Math.min(ROUND_MILLIS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** @return whether program i takes the SDM's type */
    private boolean takes(int i, SelfDescribingMessageDO sdm) {
        return programTypes.get(i) == null || programTypes.get(i).contains(sdm.getType());
    }

    /** Gives an SDM to every program from index first on that takes its type. */
    private void deliver(SelfDescribingMessageDO sdm, int first) {
        for (int i = first; i < programs.size(); i++) {
            if (takes(i, sdm)) {
                SDMProcessor program = programs.get(i);
                call(i, "process", sdm, () -> program.process(sdm, context));
            }
        }
    }

    /**
     * Runs one phase of program i (on the SDM in the process phase) and emits what it gives; a
     * failure is logged and counted, and gives no SDMs.
     */
    private void call(int i, String phase, SelfDescribingMessageDO sdm,
            java.util.function.Supplier<Optional<ImmutableList<SelfDescribingMessageDO>>> call) {
        Optional<ImmutableList<SelfDescribingMessageDO>> sdms;
        try {
            sdms = call.get();
        } catch (RuntimeException | LinkageError e) {
            failures++;
            if (sdm == null) {
                logger.error("Program {} failed in its {} phase", programNames.get(i), phase, e);
            } else {
                logger.error("Program {} failed on SDM type {} hash key {}", programNames.get(i), sdm.getType(),
                        sdm.getHashKey(), e);
            }
            return;
        }
        emit(i, phase, sdms);
    }

    /** @return how many SDMs or phases failed so far */
    public int failures() {
        return failures;
    }

    /** Waits for the work the programs handed to their executors. */
    void awaitWork() throws InterruptedException {
        if (!PelvanixExecutors.instance().awaitWork(WORK_WAIT_MILLIS)) {
            logger.warn("Work handed to the executors has not run within {} ms", WORK_WAIT_MILLIS);
        }
    }

    /** Prints what program i produced in a phase and passes it on to the programs after it. */
    private void emit(int i, String phase, Optional<ImmutableList<SelfDescribingMessageDO>> sdms) {
        if (!sdms.isPresent() || sdms.get().isEmpty()) {
            return;
        }
        out.println("# ==== " + programNames.get(i) + " " + phase + ": " + sdms.get().size() + " SDM(s)");
        for (SelfDescribingMessageDO sdm : sdms.get()) {
            out.print(TextFormat.printer().escapingNonAscii(false).printToString(sdm));
            out.println(SDM_SEPARATOR);
        }
        for (SelfDescribingMessageDO sdm : sdms.get()) {
            deliver(sdm, i + 1);
        }
    }

    void shutdown() {
        for (SDMProcessor program : programs) {
            program.shutdown();
        }
    }
}

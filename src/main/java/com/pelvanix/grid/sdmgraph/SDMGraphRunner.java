package com.pelvanix.grid.sdmgraph;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs programs of the SDM graph in one process, on SDMs read from files.
 * <pre>
 * SDMGraphRunner &lt;properties-file&gt; &lt;ProgramClass[,ProgramClass...]&gt; &lt;input.sdm.txt&gt; [more input files]
 * </pre>
 * The properties file holds the class properties every program is started with (e.g.
 * CONFIG_STORE_TYPE=MEMORY). Program classes are full class names, in graph order. An input file
 * holds SelfDescribingMessageDOs in protobuf text format, separated by lines that are exactly
 * {@code ---}; '#' starts a comment. A payload may be written in single quotes so that JSON needs
 * no escaping: {@code payloads: '{"accountId": "123"}'}.
 * <p>
 * Each input SDM goes to every program in order. The SDMs a program returns are printed and go on
 * to every program after it, and so on down the graph. When all inputs are through, each program
 * in order runs its checkpoint and then its scheduled phase, whose SDMs go on the same way.
 * <p>
 * Results go to stdout: every SDM that comes out, in the input format, under a '#' header line
 * naming the program and the phase (so the output can be fed to another run), and at the end
 * what the run stored in the config store, which all programs share. Logging goes to stderr.
 */
public class SDMGraphRunner {

    private static final Logger logger = LoggerFactory.getLogger(SDMGraphRunner.class);

    private static final String SDM_SEPARATOR = "---";

    private final List<SDMProcessor> programs = new ArrayList<>();
    private final List<String> programNames = new ArrayList<>();
    private final SDMProcessorContext context = new SDMProcessorContext();
    private final PrintStream out;

    SDMGraphRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: SDMGraphRunner <properties-file> <ProgramClass[,ProgramClass...]> "
                    + "<input.sdm.txt> [more input files]");
            System.exit(2);
        }
        Configuration classProperties = readProperties(new File(args[0]));
        List<SelfDescribingMessageDO> inputs = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            inputs.addAll(readSDMs(new File(args[i])));
        }

        SDMGraphRunner runner = new SDMGraphRunner(System.out);
        for (String className : args[1].split(",")) {
            runner.start(className.trim(), classProperties);
        }
        runner.run(inputs);

        ConfigStoreFactory.StoreType storeType =
                ConfigStoreFactory.StoreType.valueOf(classProperties.getString("CONFIG_STORE_TYPE"));
        System.out.println("# ==== config store " + storeType);
        ConfigStoreFactory.getInstance().getOrCreateStore(storeType).printContents(System.out);
        runner.shutdown();
    }

    /** Reads the class properties from a properties file. */
    static Configuration readProperties(File file) throws IOException, ConfigurationException {
        PropertiesConfiguration properties = new PropertiesConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.read(reader);
        }
        return properties;
    }

    /**
     * Reads the SDMs of one input file: text-format messages separated by lines "---".
     */
    static List<SelfDescribingMessageDO> readSDMs(File file) throws IOException {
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
     * queue.
     */
    void start(String className, Configuration classProperties) throws ReflectiveOperationException {
        SDMProcessor program = (SDMProcessor) Class.forName(className).getDeclaredConstructor().newInstance();
        String name = program.getClass().getSimpleName();
        String instanceId = name + "_0";
        SDMProcessorInitConfig initConfig = new SDMProcessorInitConfig(0, instanceId,
                new SDMProcessorConfig(instanceId), new SDMProcessorClassConfig(className, classProperties),
                new ChangeEventQueue(), 1, 0, 1);
        if (!program.start(initConfig)) {
            throw new IllegalStateException("Program " + className + " did not start");
        }
        programs.add(program);
        programNames.add(name);
    }

    /**
     * Passes the inputs through the programs, then runs each program's checkpoint and scheduled
     * phase.
     */
    void run(List<SelfDescribingMessageDO> inputs) {
        for (SelfDescribingMessageDO input : inputs) {
            deliver(input, 0);
        }
        for (int i = 0; i < programs.size(); i++) {
            emit(i, "checkpoint", programs.get(i).checkpointCollect());
            emit(i, "scheduled", programs.get(i).scheduledExecuteCollect());
        }
    }

    /** Gives an SDM to every program from index first on. */
    private void deliver(SelfDescribingMessageDO sdm, int first) {
        for (int i = first; i < programs.size(); i++) {
            emit(i, "process", programs.get(i).process(sdm, context));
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

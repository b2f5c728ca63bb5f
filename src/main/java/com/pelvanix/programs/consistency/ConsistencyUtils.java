package com.pelvanix.programs.consistency;

import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.consistency.generic.GenericConsistencyHandler;
import com.pelvanix.programs.consistency.parentchild.ParentChildConsistencyHandler;
import com.pelvanix.storage.config.ConfigStore;
import org.apache.commons.configuration2.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Keys and specification shared by the consistency programs.
 */
public final class ConsistencyUtils {

    /** Class-path resource with the generic checks, a text-format ConsistencyChecks. */
    public static final String GENERIC_CONSISTENCY_SPEC = "/generic-consistency-spec.txt";

    private ConsistencyUtils() {
    }

    /**
     * The program-state key under which a check of one type for one customer keeps its last run
     * time, for example "consistency_7_GENERIC_VIRTUAL_MACHINE". Program states are stored for all
     * customers together, so the customer is part of the key.
     */
    public static String getKey(int customerId, ObjectType objectType, ConsistencyType consistencyType) {
        return String.format("consistency_%d_%s_%s", customerId, consistencyType.name(), objectType.name());
    }

    /**
     * The key-value key of the last report of a check of one type for one customer.
     */
    public static String getReportKey(int customerId, ObjectType objectType, ConsistencyType consistencyType) {
        return getKey(customerId, objectType, consistencyType) + "_report";
    }

    /**
     * @return the handler of the consistency type, set up with the program's store, data model,
     * class properties and change event queue
     */
    @SuppressWarnings("unchecked")
    public static <T extends ConsistencyReport> ConsistencyHandler<T> getHandler(ConsistencyType consistencyType,
            ConfigStore configStore, DataModel dataModel, Configuration configuration,
            ChangeEventQueue changeEventQueue) {
        switch (consistencyType) {
            case GENERIC:
                return (ConsistencyHandler<T>) new GenericConsistencyHandler(consistencyType, configStore, dataModel,
                        configuration, changeEventQueue);
            case PARENT_CHILD:
                return (ConsistencyHandler<T>) new ParentChildConsistencyHandler(consistencyType, configStore,
                        dataModel, configuration, changeEventQueue);
            default:
                throw new IllegalArgumentException("No consistency handler of type " + consistencyType);
        }
    }

    /**
     * Reads the generic checks: which object types are checked, along which reference paths.
     */
    public static ConsistencyChecks getConsistencyChecks() throws IOException {
        InputStream in = ConsistencyUtils.class.getResourceAsStream(GENERIC_CONSISTENCY_SPEC);
        if (in == null) {
            throw new IOException("Resource " + GENERIC_CONSISTENCY_SPEC + " not found");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            ConsistencyChecks.Builder builder = ConsistencyChecks.newBuilder();
            TextFormat.merge(reader, builder);
            return builder.build();
        }
    }
}

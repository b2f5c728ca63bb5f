package com.pelvanix.programs.consistency;

import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.ObjectType;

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

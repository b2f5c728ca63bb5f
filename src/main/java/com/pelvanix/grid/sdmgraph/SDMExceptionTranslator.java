package com.pelvanix.grid.sdmgraph;

import com.google.common.base.Throwables;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a failure of a program into an error SDM (type {@value #ERROR_SDM_TYPE}) that goes on
 * through the graph like any output, so that the failure is recorded downstream. Its payload is a
 * JSON object with the message, the exception class and its stack trace.
 */
public final class SDMExceptionTranslator {

    public static final String ERROR_SDM_TYPE = "com.pelvanix.sdm.error";

    private SDMExceptionTranslator() {
    }

    public static SelfDescribingMessageDO translate(String processorInstanceId, Throwable cause, String message,
                                                    int customerId) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("exception", cause == null ? null : cause.getClass().getName());
        error.put("stackTrace", cause == null ? null : Throwables.getStackTraceAsString(cause));
        return SelfDescribingMessageDO.newBuilder()
                .setSourceId(processorInstanceId)
                .setCustomerId(customerId)
                .setHashKey(processorInstanceId)
                .setTimestamp(Clock.instance().getCurrentTimeMillis())
                .setType(ERROR_SDM_TYPE)
                .addPayloads(ByteString.copyFromUtf8(CommonUtils.serializeToJson(error)))
                .build();
    }
}

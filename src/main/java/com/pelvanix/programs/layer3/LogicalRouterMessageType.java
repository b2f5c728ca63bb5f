/*
 * Maps the message type strings used for logical router computation to enum constants and back. A
 * static reverse map is filled once when the enum class loads. Each string joins the prefix
 * LogicalRouterComputation, an Add or Delete verb and an object type name with dots.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.HashMap;
import java.util.Map;

public enum LogicalRouterMessageType {
    ADD_ROUTER_INTERFACE("LogicalRouterComputation.Add.ROUTER_INTERFACE"), DELETE_ROUTER_INTERFACE(
            "LogicalRouterComputation.Delete.ROUTER_INTERFACE");

    /**
     * Filled in the static block once every constant exists; nothing writes to it afterward.
     */
    private static final Map<String, LogicalRouterMessageType> stringValueEnumMap = new HashMap<>();
    static {
        for (LogicalRouterMessageType msgType : values()) {
            stringValueEnumMap.put(msgType.getMsgType(), msgType);
        }
    }

    private final String msgType;

    LogicalRouterMessageType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgType() {
        return msgType;
    }

    public static boolean isLogicalRouterMessageType(String msgType) {
        return stringValueEnumMap.containsKey(msgType);
    }

    public static String getAddMsgType(int objectType) {
        // Example: ROUTER_INTERFACE gives LogicalRouterComputation.Add.ROUTER_INTERFACE, which is
        // a known key; any other object type name builds a string with no constant and raises
        // IllegalArgumentException.
        String msgType = "LogicalRouterComputation.Add" + "." + ObjectType.valueOf(objectType).name();
        if (isLogicalRouterMessageType(msgType)) {
            return stringValueEnumMap.get(msgType).getMsgType();
        } else {
            throw new IllegalArgumentException("Unexpected objectType " + objectType);
        }
    }

    public static String getDeleteMsgType(int objectType) {
        String msgType = "LogicalRouterComputation.Delete" + "." + ObjectType.valueOf(objectType).name();
        if (isLogicalRouterMessageType(msgType)) {
            return stringValueEnumMap.get(msgType).getMsgType();
        } else {
            throw new IllegalArgumentException("Unexpected objectType " + objectType);
        }
    }

    public static LogicalRouterMessageType toLogicalRouterMessageType(String msgType) {
        // Returns null for a string that matches no constant.
        return stringValueEnumMap.get(msgType);
    }
}

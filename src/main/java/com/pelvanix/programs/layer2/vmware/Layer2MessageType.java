/*
 * Maps layer-2 computation message type strings to enum constants and back, and builds update and
 * deletion type strings from an object type number. The lookup map is filled once in the static
 * block, after all constants exist.
 */
package com.pelvanix.programs.layer2.vmware;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.HashMap;
import java.util.Map;

public enum Layer2MessageType {
    SPRAY_VXLAN_L2_NETWORK("Layer2Computation.K.VXLAN_L2_NETWORK"),
    SPRAY_VLAN_L2_NETWORK("Layer2Computation.K.VLAN_L2_NETWORK"),
    SPRAY_NATIVE_L2_NETWORK("Layer2Computation.K.NATIVE_L2_NETWORK"),
    SPRAY_NSXT_L2_NETWORK("Layer2Computation.K.NSXT_L2_NETWORK"),

    DELETE_AWS_INTERFACE("Layer2Computation.Deletion.AWS_INTERFACE"),
    DELETE_ROUTER_INTERFACE("Layer2Computation.Deletion.ROUTER_INTERFACE"),
    DELETE_VMKNIC("Layer2Computation.Deletion.VMKNIC"),
    DELETE_VNIC("Layer2Computation.Deletion.VNIC"),
    UPDATE_ROUTER_INTERFACE("Layer2Computation.Update.ROUTER_INTERFACE"),
    DELETE_AZURE_NETWORK_INTERFACE("Layer2Computation.Deletion.AZURE_NETWORK_INTERFACE");


    private final String msgType;
    /**
     * Keyed by message string; the constants' strings are distinct, so each key maps to exactly
     * one constant.
     */
    private static final Map<String, Layer2MessageType> stringValueEnumMap = new HashMap<>();

    static{
        //Initialize map from string value to enum values
        for(Layer2MessageType msgType : Layer2MessageType.values()){
            stringValueEnumMap.put(msgType.getMsgType(), msgType);
        }
    }

    Layer2MessageType(String msgType){
        this.msgType = msgType;
    }
    public String getMsgType() {
        return msgType;
    }

    public static boolean isLayer2MessageType(String msgType){
        return stringValueEnumMap.containsKey(msgType);
    }

    /**
     * Builds "Layer2Computation.Update." plus the ObjectType name; for example ROUTER_INTERFACE
     * gives "Layer2Computation.Update.ROUTER_INTERFACE", the only update constant, and any other
     * type throws IllegalArgumentException.
     */
    public static String getUpdateMsgType(int objectType){
        String msgType = "Layer2Computation.Update."+ObjectType.valueOf(objectType).name();
        if(Layer2MessageType.isLayer2MessageType(msgType)){
            return Layer2MessageType.stringValueEnumMap.get(msgType).msgType;
        }
        else{
            throw new IllegalArgumentException("Unexpected objectType "+objectType);
        }
    }

    /**
     * Same as the update lookup with the Deletion prefix; only the five object types that have a
     * DELETE constant are accepted, and the rest throw.
     */
    public static String getDeletetionMsgType(int objectType){
        String msgType = "Layer2Computation.Deletion."+ObjectType.valueOf(objectType).name();
        if(Layer2MessageType.isLayer2MessageType(msgType)){
            return Layer2MessageType.stringValueEnumMap.get(msgType).msgType;
        }
        else{
            throw new IllegalArgumentException("Unexpected objectType "+objectType);
        }
    }
    /**
     * Returns null for an unknown string, whereas the two builders above throw.
     */
    public static Layer2MessageType toLayer2MessageType(String msgType){
        return stringValueEnumMap.get(msgType);
    }
}

package com.pelvanix.programs.infra;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Read view shared by KeyConsumerSpec and its builder. Optional getters return the declared
 * default when a field is unset, so only has* can tell unset from set to the default. The defaults
 * are keyHashType ModelKey, firstTimeDelayInMillis 0, sprayType OBJECTS, attemptRunOnStart false
 * and propertyGroup CANONICAL. consumerId, triggerDef and triggerType are required, so building a
 * spec without them fails. In this package, ChangedObjectsKeySprayer accepts only keyHashType
 * ModelKey, and shouldSpray adds firstTimeDelayInMillis to the sprayer's start time. A set hashKey
 * replaces each object's model key as the hash key. propertyGroup is mapped to a property name
 * through getPropertyGroupName. ConsumerSpecConfigMerge may replace triggerDef with the value
 * under "<consumerId>.triggerDef".
 */
public interface KeyConsumerSpecOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.pelvanix.programs.infra.KeyConsumerSpec)
        com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * e.g., "com.pelvanix.programs.samza.test.XXProgram" || "users.123456"
     * </pre>
     *
     * <code>required string consumerId = 1;</code>
     */
    boolean hasConsumerId();

    /**
     * <pre>
     * e.g., "com.pelvanix.programs.samza.test.XXProgram" || "users.123456"
     * </pre>
     *
     * <code>required string consumerId = 1;</code>
     */
    String getConsumerId();

    /**
     * <pre>
     * e.g., "com.pelvanix.programs.samza.test.XXProgram" || "users.123456"
     * </pre>
     *
     * <code>required string consumerId = 1;</code>
     */
    com.google.protobuf.ByteString getConsumerIdBytes();

    /**
     * <code>repeated .com.pelvanix.model.ObjectType type = 2;</code>
     */
    java.util.List<ObjectType> getTypeList();

    /**
     * <code>repeated .com.pelvanix.model.ObjectType type = 2;</code>
     */
    int getTypeCount();

    /**
     * <code>repeated .com.pelvanix.model.ObjectType type = 2;</code>
     */
    ObjectType getType(int index);

    /**
     * <pre>
     * if (triggerType == CRON) then cron.expression
     * </pre>
     *
     * <code>required string triggerDef = 3;</code>
     */
    boolean hasTriggerDef();

    /**
     * <pre>
     * if (triggerType == CRON) then cron.expression
     * </pre>
     *
     * <code>required string triggerDef = 3;</code>
     */
    String getTriggerDef();

    /**
     * <pre>
     * if (triggerType == CRON) then cron.expression
     * </pre>
     *
     * <code>required string triggerDef = 3;</code>
     */
    com.google.protobuf.ByteString getTriggerDefBytes();

    /**
     * <code>required .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
     */
    boolean hasTriggerType();

    /**
     * <code>required .com.pelvanix.programs.infra.TriggerType triggerType = 4;</code>
     */
    TriggerType getTriggerType();

    /**
     * <pre>
     * (keyHashType == Property) is applicable only when topicType == OBJECTS
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5 [default = ModelKey];</code>
     */
    boolean hasKeyHashType();

    /**
     * <pre>
     * (keyHashType == Property) is applicable only when topicType == OBJECTS
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeyHashType keyHashType = 5 [default = ModelKey];</code>
     */
    KeyHashType getKeyHashType();

    /**
     * <pre>
     * Applicable only if (keyHashType == Property)
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     */
    boolean hasKeyHashProperty();

    /**
     * <pre>
     * Applicable only if (keyHashType == Property)
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     */
    String getKeyHashProperty();

    /**
     * <pre>
     * Applicable only if (keyHashType == Property)
     * </pre>
     *
     * <code>optional string keyHashProperty = 6;</code>
     */
    com.google.protobuf.ByteString getKeyHashPropertyBytes();

    /**
     * <pre>
     * how long to wait after start before the first spray (ms)
     * </pre>
     *
     * <code>optional int64 firstTimeDelayInMillis = 7 [default = 0];</code>
     */
    boolean hasFirstTimeDelayInMillis();

    /**
     * <pre>
     * how long to wait after start before the first spray (ms)
     * </pre>
     *
     * <code>optional int64 firstTimeDelayInMillis = 7 [default = 0];</code>
     */
    long getFirstTimeDelayInMillis();

    /**
     * <pre>
     * Kind of key spray to run
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
     */
    boolean hasSprayType();

    /**
     * <pre>
     * Kind of key spray to run
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.KeySprayType sprayType = 8 [default = OBJECTS];</code>
     */
    KeySprayType getSprayType();

    /**
     * <pre>
     * Attempt to run the key producer on startup.
     * </pre>
     *
     * <code>optional bool attemptRunOnStart = 9 [default = false];</code>
     */
    boolean hasAttemptRunOnStart();

    /**
     * <pre>
     * Attempt to run the key producer on startup.
     * </pre>
     *
     * <code>optional bool attemptRunOnStart = 9 [default = false];</code>
     */
    boolean getAttemptRunOnStart();

    /**
     * <pre>
     * This key is used as the hash key when spraying key messages.
     * If this value is not supplied, the model key of the object in the message is used as hash key.
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     */
    boolean hasHashKey();

    /**
     * <pre>
     * This key is used as the hash key when spraying key messages.
     * If this value is not supplied, the model key of the object in the message is used as hash key.
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     */
    String getHashKey();

    /**
     * <pre>
     * This key is used as the hash key when spraying key messages.
     * If this value is not supplied, the model key of the object in the message is used as hash key.
     * </pre>
     *
     * <code>optional string hashKey = 10;</code>
     */
    com.google.protobuf.ByteString getHashKeyBytes();

    /**
     * <pre>
     * Property group from which the property on model is found.
     * Defaults to CANONICAL property group.
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
     */
    boolean hasPropertyGroup();

    /**
     * <pre>
     * Property group from which the property on model is found.
     * Defaults to CANONICAL property group.
     * </pre>
     *
     * <code>optional .com.pelvanix.programs.infra.PropertyGroup propertyGroup = 11 [default = CANONICAL];</code>
     */
    PropertyGroup getPropertyGroup();
}

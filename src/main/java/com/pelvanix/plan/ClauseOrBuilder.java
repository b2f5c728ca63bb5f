package com.pelvanix.plan;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.QueryFragment;
import com.pelvanix.model.protobufs.QueryFragmentOrBuilder;

/**
 * Read-only view shared by Clause and Clause.Builder, so callers can read the id and expression
 * from either without building a message first.
 */
public interface ClauseOrBuilder extends
    MessageOrBuilder {

    /**
     * <pre>
     * The id of the clause
     * </pre>
     *
     * <code>optional string id = 1;</code>
     */
    
    boolean hasId();
    /**
     * <pre>
     * The id of the clause
     * </pre>
     *
     * <code>optional string id = 1;</code>
     */
    
    String getId();
    /**
     * <pre>
     * The id of the clause
     * </pre>
     *
     * <code>optional string id = 1;</code>
     */
    
    ByteString
        getIdBytes();

    /**
     * <pre>
     * The expression for the clause
     * </pre>
     */
    
    boolean hasExpression();
    /**
     * <pre>
     * The expression for the clause
     * </pre>
     */
    
    QueryFragment getExpression();
    /**
     * <pre>
     * The expression for the clause
     * </pre>
     */
    
    QueryFragmentOrBuilder getExpressionOrBuilder();
}

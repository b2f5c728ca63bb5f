package com.pelvanix.snapshot;

/**
 * Read-only view of ObjectPipelineError and its builder. objectMK has a presence check; errors has
 * none, and an empty list means no entries. getErrors(index) fails outside 0 to getErrorsCount() -
 * 1.
 */
public interface ObjectPipelineErrorOrBuilder extends
    // @@protoc_insertion_point(interface_extends:com.pelvanix.snapshot.ObjectPipelineError)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>ModelKeyProto objectMK</code>
   * @return Whether the objectMK field is set.
   */
  boolean hasObjectMK();
  /**
   * <code>ModelKeyProto objectMK</code>
   * @return The objectMK.
   */
  com.pelvanix.model.protobufs.ModelKeyProto getObjectMK();
  /**
   * <code>ModelKeyProto objectMK</code>
   */
  com.pelvanix.model.protobufs.ModelKeyProtoOrBuilder getObjectMKOrBuilder();

  /**
   * <code>repeated PipelineError errors</code>
   */
  java.util.List<PipelineError> 
      getErrorsList();
  /**
   * <code>repeated PipelineError errors</code>
   */
  PipelineError getErrors(int index);
  /**
   * <code>repeated PipelineError errors</code>
   */
  int getErrorsCount();
  /**
   * <code>repeated PipelineError errors</code>
   */
  java.util.List<? extends PipelineErrorOrBuilder> 
      getErrorsOrBuilderList();
  /**
   * <code>repeated PipelineError errors</code>
   */
  PipelineErrorOrBuilder getErrorsOrBuilder(
      int index);
}

/*
 * Read-only access to an int timeout whose presence hasTimeout reports.
 */
package com.pelvanix.programs.vf;

public interface TopologyLayoutProgramOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  
  boolean hasTimeout();
  
  int getTimeout();
}

package com.pelvanix.programs.cmdb;

/**
 * Class to hold various constants for the program
 */
public class DiscoveredAppProgramConstants {

  public static final int SERVICE_NOW_MAX_STACK_SIZE = 10000;

  public static short CACHE_TIMEOUT = 30;

  public static short CACHE_SIZE = 1000;

  public static short GRAPH_CONFIG_CACHE_SIZE = 100;

  /**
   * Must stay within short range (max 32767); 15 * 60 = 900 seconds.
   */
  public static short WAIT_TIME_IN_SEC_AFTER_DS_UPDATE = 15 * 60; // 15 mins

  /**
   * 12 * 60 = 720 minutes, also within short range.
   */
  public static short GRAPH_CONFIG_CACHE_TIMEOUT_IN_MINUTES = 12 * 60; // 12 hrs

}

package me.getscreen.agent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pro32connect.agent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ruNonMarketNonAddon";
  public static final int VERSION_CODE = 305;
  public static final String VERSION_NAME = "1.7.305";
  public static final String FLAVOR_server = "ru";
  public static final String FLAVOR_market = "nonMarket";
  public static final String FLAVOR_addon = "nonAddon";
  public static final String PROGRAM_NAME = "PRO32 Connect";
  public static final String PROGRAM_SERVER = "agent-server.example";
  public static final boolean PROGRAM_RU = true;
  public static final boolean GOOGLE_PLAY = false;
  public static final boolean USE_ADDON = false;
}

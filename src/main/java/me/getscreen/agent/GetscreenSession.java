package me.getscreen.agent;

/**
 * One viewer's session, as the native library builds it. Times are in milliseconds since the
 * epoch; end stays 0 while the session runs.
 */
public class GetscreenSession {
    public String ip;
    public String browser;
    public String city;
    public long start;
    public long end;
}

package com.privalix.msap.iap.v1.android.common;

/**
 * Estimate of the server's time in milliseconds: the local clock plus the offset last reported.
 */
public class ServerClock {

  /**
   * Zero until the first report, so the local clock is used unchanged.
   */
  private long offset = 0;

  public ServerClock() {
  }

  public long getServerTime() {
    return System.currentTimeMillis() + offset;
  }

  public void reportServerTime(long time) {
    // Example: server time 10000 reported at local time 9400 gives an offset of 600 for later
    // reads.
    offset = time - System.currentTimeMillis();
  }
}

package com.privalix.msap.iap.v1.android.common;

/**
 * A known server failure, identified by its error number (e.g. 111 I/O, 138 refused signature).
 */
public class StandardServerException extends Exception {

  private int error;

  public StandardServerException(int error) {
    super("Server error " + error);
    // Callers branch on this number rather than the message; retrieve on a 404 gives 132.
    this.error = error;
  }

  public StandardServerException(int error, Throwable cause) {
    super("Server error " + error, cause);
    this.error = error;
  }

  public int getError() {
    return error;
  }
}

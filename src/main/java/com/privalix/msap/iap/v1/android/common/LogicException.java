package com.privalix.msap.iap.v1.android.common;

/**
 * A call made in the wrong state or a local setup failure (not a server error).
 */
public class LogicException extends RuntimeException {

  public LogicException() {
    super();
  }

  /**
   * Unchecked, so callers need not declare it; the cause keeps the local failure.
   */
  public LogicException(Throwable cause) {
    super(cause);
  }
}

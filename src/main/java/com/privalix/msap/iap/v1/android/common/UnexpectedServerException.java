package com.privalix.msap.iap.v1.android.common;

/**
 * A server answer the channel does not know how to handle.
 */
public class UnexpectedServerException extends RuntimeException {

  /**
   * Unchecked, unlike StandardServerException, so callers need not declare it.
   */
  public UnexpectedServerException() {
    super();
  }
}

package com.syratec.dataservices.publisher;

import org.slf4j.Logger;

/**
 * Logs exceptions through the wrapped logger.
 */
public class Flogger {

  private final Logger logger;

  public Flogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Logs {@code message} and {@code e}, with its stack trace, at error level.
   *
   * @param message the message
   * @param e       the exception
   */
  public void exception(String message, Throwable e) {
    logger.error(message, e);
  }
}

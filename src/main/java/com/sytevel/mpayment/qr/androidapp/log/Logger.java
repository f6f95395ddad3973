/*
 * Wraps an SLF4J logger behind one process-wide on/off switch. getLogger builds a tag from a fixed
 * prefix plus the class's simple name, shortened to fit the length limit. Each level method
 * forwards to the matching SLF4J call only while the shared static flag is set; fatal has no SLF4J
 * level of its own and goes to error.
 */
package com.sytevel.mpayment.qr.androidapp.log;

import org.slf4j.LoggerFactory;

public class Logger {

  /**
   * Log tag prefix.
   */
  private static final String LOG_PREFIX = "sml.";

  /**
   * Maximum log tag length; longer tags are cut and marked with '*'.
   */
  private static final int MAX_ID_LENGTH = 23;

  /**
   * Active maintenance logable flag.
   */
  private static boolean isLogable = true;

  /**
   * {@link org.slf4j.Logger} object
   */
  private final org.slf4j.Logger logger;

  private Logger(Class<?> clazz) {
    String id = LOG_PREFIX + clazz.getSimpleName();
    // Example: "sml." plus "AccountChoiceManager" is 24 characters, so the first 22 are kept and
    // "*" is added, giving "sml.AccountChoiceManag*" at exactly 23.
    if (id.length() > MAX_ID_LENGTH) {
      id = id.substring(0, MAX_ID_LENGTH - 1) + "*";
    }
    this.logger = LoggerFactory.getLogger(id);
  }

  public static Logger getLogger(Class<?> clazz) {
    // Nothing is cached, so each call builds a new wrapper.
    return new Logger(clazz);
  }

  public void fatal(String text) {
    if (isLogable)
      logger.error(text);
  }

  public void error(String text) {
    if (isLogable)
      logger.error(text);
  }

  public void warn(String text) {
    if (isLogable)
      logger.warn(text);
  }

  public void info(String text) {
    if (isLogable)
      logger.info(text);
  }

  public void debug(String text) {
    if (isLogable)
      logger.debug(text);
  }

  public void trace(String text) {
    if (isLogable)
      logger.trace(text);
  }

  /**
   * Writes the text at error level twice, first alone and then together with the throwable.
   */
  public void fatal(String text, Throwable e) {
    if (isLogable) {
      logger.error(text);
      logger.error(text, e);
    }
  }

  public void error(String text, Throwable e) {
    if (isLogable)
      logger.error(text, e);
  }

  public void warn(String text, Throwable e) {
    if (isLogable)
      logger.warn(text, e);
  }

  public void info(String text, Throwable e) {
    if (isLogable)
      logger.info(text, e);
  }

  public void debug(String text, Throwable e) {
    if (isLogable)
      logger.debug(text, e);
  }

  public void trace(String text, Throwable e) {
    if (isLogable)
      logger.trace(text, e);
  }

  /**
   * @return Active maintenance logable flag.
   */
  public static boolean isLogable() {
    return isLogable;
  }

  /**
   * @param isLogable Active maintenance logable flag.
   */
  public static void setLogable(boolean isLogable) {
    // Static, so it switches output on or off at once for every instance, including those already
    // created.
    Logger.isLogable = isLogable;
  }

}

package com.inet.cowork.calls.server.sfu;

import com.inet.logging.LogLevel;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * A logging handler that will buffer all ice4j logging when needed.
 */
class LogBufferFilter implements BiPredicate<LogLevel, Object> {

  private final Logger logger;
  private List<Object> buffer;

  LogBufferFilter(@Nonnull Logger logger) {
    this.logger = logger;
  }

  /**
   * Handle log records. If buffering is started the message is added to the buffer, else it is dropped.
   * 
   * @param level of the message
   * @param message to log
   * @return always false, the message is never logged directly
   */
  @Override
  public boolean test(LogLevel level, Object message) {
    // The field is read once, so a concurrent stopBuffering cannot null it between the check and
    // the add.
    List<Object> b = buffer;
    if (b != null) {
      // buffer log messages
      b.add(message);
    }
    return false; // do not log by the handler
  }

  /**
   * Tell the logger to buffer all messages.
   */
  void startBuffering() {
    // A synchronized list, because ice4j threads may log at the same time.
    this.buffer = Collections.synchronizedList(new ArrayList<>());
  }

  /**
   * Tell the logger to not buffer all messages.
   */
  void stopBuffering() {
    buffer = null;
  }

  /**
   * Start log all buffered messages.
   */
  void flushBuffer() {
    // The buffer is cleared before logging, so later messages are dropped rather than appended
    // while the loop runs.
    List<Object> b = buffer;
    if (b != null) {
      buffer = null;
      for (Object message : b) {
        // Everything buffered is written at error level, whatever its original level.
        logger.error(message);

      }
    }
  }
}

package com.inet.cowork.calls.server.sfu.sdp;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Sdp object with support for saving the unprocessed lines.
 * The original lines can be requested for debugging with {@link #toString()}.
 */
abstract class SdpSection {

  /**
   * Lines are stored as objects and written through toString(), which is why StringBuilders can be
   * stored too.
   */
  @Nonnull
  private final ArrayList<@Nonnull Object> lines = new ArrayList<>();

  /**
   * Add a line to reproduce the received message
   *
   * @param line the line
   */
  void addLine(@Nonnull Object line) {
    this.lines.add(line);
  }

  /**
   * Parses an attribute (line of format {@code a=name:value}).
   * The base class only records the line.
   * @param line the complete unparsed line
   * @param name the name of the attribute
   * @param value the value of the attribute
   * @return this section
   */
  @Nonnull
  SdpSection parseAttribute(@Nonnull String line, @Nonnull String name, @Nonnull String value) {
    // The base class only records the line; MediaSection overrides this to parse it.
    addLine(line);
    return this;
  }

  /**
   * Handles a line of this section; the base class only records it.
   * @param line the line
   */
  void parseLine(@Nonnull String line) {
    addLine(line);
  }

  /**
   * @return the original lines which determine this section
   */
  @Nonnull
  List<@Nonnull Object> getLines() {
    return this.lines;
  }

  /**
   * Reproduces the message as received.
   * @return the original sdp of this section
   */
  @Override
  public @Nonnull String toString() {
    StringBuilder b = new StringBuilder();
    for (Object line : this.lines) {
      appendLine(b, line);
    }

    return b.toString();
  }

  /**
   * Each line is trimmed and ends with CRLF, so an empty line adds only CRLF.
   */
  static void appendLine(@Nonnull StringBuilder builder, @Nonnull Object line) {
    builder.append(line.toString().trim()).append("\r\n");
  }
}

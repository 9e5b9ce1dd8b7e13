package com.inet.cowork.calls.server.sfu.transcript;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * @param text the transcribed text
 * @param words the words with their log probabilities
 * @param timed whether word information is available or only a text
 */
record TranscriptionResult(@Nullable String text, @Nonnull List<TranscriptWord> words, boolean timed) {
  /**
   * The list is copied into an immutable list; a null list or null element throws a
   * NullPointerException.
   */
  TranscriptionResult {
    words = List.copyOf(words);
  }

  /**
   * A text-only result without word timing, so the filter keeps all annotations.
   */
  static @Nonnull TranscriptionResult of(@Nullable String text) {
    return new TranscriptionResult(text, Collections.emptyList(), false);
  }

  static @Nonnull TranscriptionResult empty() {
    return of(null);
  }
}

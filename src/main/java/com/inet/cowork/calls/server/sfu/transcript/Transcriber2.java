package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nullable;

/**
 * Interface for speech recognition backends.
 * Receives audio, returns transcribed text.
 * Interface for speech-to-text transcription engines.
 */
public interface Transcriber2 extends AutoCloseable {

  /**
   * Transcribes an audio segment.
   *
   * @param wavData the audio bytes
   * @param language optional language code, or null to let the implementation detect it
   * @return transcribed text, or null
   * Implementations may ignore the language; a null return means no usable text rather than
   * an error.
   */
  @Nullable String transcribe(byte[] wavData, @Nullable String language);

  /**
   * Releases any resources held by this transcriber.
   */
  void close();
}

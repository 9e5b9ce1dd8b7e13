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
   * @param previousText optional text that is passed as context
   * @return transcribed text, or null
   * Implementations may ignore the channel name; a null return means no usable text rather than
   * an error.
   */
  @Nullable String transcribe(byte[] wavData, @Nullable String previousText);

  /**
   * Releases any resources held by this transcriber.
   */
  void close();
}

package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nullable;

/**
 * Interface for speech recognition backends.
 * Receives audio, returns transcribed text.
 */
public interface Transcriber2 {

  /**
   * Transcribes an audio segment.
   *
   * @param wavData the audio bytes
   * @param previousText optional text that is passed as context
   * @return transcribed text, or null
   */
  @Nullable String transcribe(byte[] wavData, @Nullable String previousText);

  /**
   * Releases any resources held by this transcriber.
   */
  void close();
}

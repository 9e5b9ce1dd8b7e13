package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nullable;

/**
 * Abstraction for speech-to-text engines. Implementations convert audio
 * into text transcriptions, each using a specific STT backend.
 */
public interface SpeechRecognizer
{
  /**
   * Transcribe audio data into text. The implementation is responsible for converting
   * the audio to the format required by the underlying engine.
   *
   * @param audioData the audio data in WAV format.
   * @param language  the desired language code, may be null.
   * @return the recognized text, or null if recognition failed.
   */
  @Nullable
  String recognize( byte[] audioData, @Nullable String language );

  /**
   * Close the recognizer and release all resources held by the underlying engine.
   */
  void close();
}

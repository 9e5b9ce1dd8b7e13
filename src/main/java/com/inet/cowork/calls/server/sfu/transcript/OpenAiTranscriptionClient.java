package com.inet.cowork.calls.server.sfu.transcript;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * HTTP client for OpenAI transcription endpoints.
 */
public class OpenAiTranscriptionClient extends TranscriptionApiClient {

  /**
   * Creates a new OpenAI transcription client.
   *
   * @param apiKey OpenAI API key
   * @param model transcription model, for example whisper-1
   * @param temperature optional transcription temperature
   * @param prompt optional transcription prompt
   */
  public OpenAiTranscriptionClient( final String apiKey,
                                    final @Nullable String model,
                                    final @Nullable String temperature,
                                    final @Nullable String prompt ) {
    // The API key is required, and a null or blank model falls back to whisper-1. Logprobs are
    // turned on, but they are used only for models that supportsLogprobs accepts.
    super( URI.create( TranscriptionService.VALUE_OPENAI_URL.get() ),
           apiKey,
           true,
           model != null && !model.isBlank() ? model : "whisper-1",
           temperature,
           prompt,
           true);
  }
}

package com.inet.cowork.calls.server.sfu.transcript;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * HTTP client for OpenAI-compatible transcription endpoints.
 */
public class OvhTranscriptionClient extends TranscriptionApiClient {

  /**
   * @param apiKey API key for the external transcription service
   * @param model Model name (e.g. "whisper-large-v3")
   * @param temperature Temperature setting (e.g. "0.0")
   * @param prompt Prompt for the transcription model
   */
  public OvhTranscriptionClient( final String apiKey, final @Nullable String model, final @Nullable String temperature,
                                 final @Nullable String prompt ) {
    // The API key is required, and a null or blank model falls back to whisper-large-v3. This uses
    // the constructor without logprobs, so they are never requested.
    super( URI.create( TranscriptionService.VALUE_OVH_URL.get() ), apiKey, true, model != null && !model.isBlank() ? model : "whisper-large-v3", temperature,
           prompt );
  }
}

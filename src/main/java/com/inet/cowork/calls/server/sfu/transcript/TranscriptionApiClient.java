/*
 * Posts WAV audio to an OpenAI-style multipart transcription endpoint and turns the JSON reply
 * into a TranscriptionResult. The form body is built once and posted up to maxAttempts times. HTTP
 * 429, 5xx and IOExceptions are retried with exponential backoff that honours a numeric
 * Retry-After. Other statuses, interruption or a missing required key give an empty result. Token
 * log probabilities are requested and parsed only when enabled and the model belongs to a matching
 * family. The default constructors use a 30 s connect timeout, no redirects, 3 attempts and a 2000
 * ms base delay.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The text-only transcribe uses the configured prompt; the four-argument form takes the prompt per
 * request.
 */
class TranscriptionApiClient implements Transcriber, Transcriber2 {

  private static final Logger LOGGER = LogManager.getLogger("CoWork Transcript");

  private final HttpClient httpClient;
  private final URI endpoint;
  private final @Nullable String apiKey;
  private final boolean requiresApiKey;
  private final String model;
  private final @Nullable String temperature;
  private final @Nullable String prompt;
  /**
   * Counts every attempt, including the first; 0 or less sends nothing and yields an empty result.
   */
  private final int maxAttempts;
  private final long retryDelayMillis;
  private final boolean logprobsEnabled;

  TranscriptionApiClient( final URI endpoint,
                          final @Nullable String apiKey,
                          final boolean requiresApiKey,
                          final String model,
                          final @Nullable String temperature,
                          final @Nullable String prompt ) {
    // This form turns logprobs off.
    this(endpoint, apiKey, requiresApiKey, model, temperature, prompt, false);
  }

  TranscriptionApiClient( final URI endpoint,
                          final @Nullable String apiKey,
                          final boolean requiresApiKey,
                          final String model,
                          final @Nullable String temperature,
                          final @Nullable String prompt,
                          final boolean enableLogprobs ) {
    this( HttpClient.newBuilder()
                    .connectTimeout( Duration.ofSeconds( 30 ) )
                    .followRedirects( HttpClient.Redirect.NEVER )
                    .build(),
          endpoint,
          apiKey,
          requiresApiKey,
          model,
          temperature,
          prompt,
          3,
          2000L,
          enableLogprobs);
  }

  /**
   * Lets callers inject the HttpClient, attempt count and base delay.
   */
  TranscriptionApiClient( final HttpClient httpClient,
                          final URI endpoint,
                          final @Nullable String apiKey,
                          final boolean requiresApiKey,
                          final String model,
                          final @Nullable String temperature,
                          final @Nullable String prompt,
                          final int maxAttempts,
                          final long retryDelayMillis,
                          final boolean enableLogprobs ) {
    this.httpClient = httpClient;
    this.endpoint = endpoint;
    this.apiKey = apiKey;
    this.requiresApiKey = requiresApiKey;
    this.model = model;
    this.temperature = temperature;
    this.prompt = prompt;
    this.maxAttempts = maxAttempts;
    this.retryDelayMillis = retryDelayMillis;
    this.logprobsEnabled = enableLogprobs;
  }

  @Override
  public @Nullable String transcribe( final byte[] wavBytes, final @Nullable String language ) {
    // Returns only the text, which may be null when the reply has no text field.
    return transcribeWithRetries( wavBytes, language, prompt, SegmentSummary.empty() ).text();
  }

  @Nonnull
  @Override
  public TranscriptionResult transcribe( final byte[] wavBytes,
                                         final @Nullable String language,
                                         final @Nullable String contextPrompt,
                                         final SegmentSummary segmentSummary ) {
    return transcribeWithRetries( wavBytes, language, contextPrompt, segmentSummary );
  }

  private TranscriptionResult transcribeWithRetries( final byte[] wavBytes,
                                                     final @Nullable String language,
                                                     final @Nullable String requestPrompt,
                                                     @Nonnull final SegmentSummary segmentSummary ) {
    // Returns early without any network call.
    if (requiresApiKey && (apiKey == null || apiKey.isBlank() )) {
      return TranscriptionResult.empty();
    }

    // Logprobs require both the constructor flag and a matching model name.
    boolean includeLogprobs = logprobsEnabled && supportsLogprobs(model);
    MultipartFormBuilder form = new MultipartFormBuilder();
    form.addField("model", model);
    form.addField("response_format", "json");
    if (language != null && !language.isBlank() ) {
      form.addField("language", language);
    }
    if (temperature != null && !temperature.isBlank() ) {
      form.addField("temperature", temperature);
    }
    if (requestPrompt != null && !requestPrompt.isBlank() ) {
      form.addField("prompt", requestPrompt);
    }
    if (includeLogprobs) {
      form.addField("include[]", "logprobs");
    }
    form.addFile("file", "audio.wav", "audio/wav", wavBytes);
    // The body bytes are reused unchanged on every attempt.
    byte[] body = form.toBytes();

    for (int attempt = 0; attempt < maxAttempts; attempt++) {
      try {
        HttpRequest.Builder request = HttpRequest.newBuilder()
                                                 .uri(endpoint)
                                                 .header("Content-Type", form.contentType())
                                                 .timeout( Duration.ofSeconds( 60 ))
                                                 .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // The bearer header is added whenever a key is present, even when requiresApiKey is false.
        if (apiKey != null && !apiKey.isBlank() ) {
          request.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; any other status, including other 2xx, goes to the retry or
        // error path.
        if (response.statusCode() == 200) {
          return parseResponse(response.body(), includeLogprobs);
        }
        // A retryable status on the last attempt falls through to the error log. With 3 attempts,
        // retries happen only after attempts 0 and 1.
        if (isRetryableStatus( response.statusCode() ) && attempt + 1 < maxAttempts) {
          if (!waitBeforeRetry( attempt, response )) {
            return TranscriptionResult.empty();
          }
          continue;
        }
        LOGGER.error("Transcription API returned HTTP " + response.statusCode());
        return TranscriptionResult.empty();
      } catch (IOException ex) {
        LOGGER.warn("Transcription request failed on attempt " + (attempt + 1) + ": " + ex.getMessage());
        // I/O failures back off without a Retry-After value.
        if (attempt + 1 >= maxAttempts || !waitBeforeRetry( attempt, null )) {
          return TranscriptionResult.empty();
        }
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so the caller can still see it.
        Thread.currentThread().interrupt();
        return TranscriptionResult.empty();
      }
    }
    // Reached only when maxAttempts is 0 or less, because the last iteration always returns.
    return TranscriptionResult.empty();
  }

  @Override
  public void close() {
    // Nothing to release.
  }

  private static boolean supportsLogprobs( @Nonnull String model ) {
    // Matching ignores case and surrounding spaces: "GPT-4o-mini-transcribe-x" is accepted, while
    // any name containing "diarize" is rejected.
    String normalized = model.trim().toLowerCase( Locale.ROOT);
    if (normalized.contains( "diarize" )) {
      return false;
    }
    return normalized.equals( "gpt-4o-transcribe" ) ||
        normalized.startsWith( "gpt-4o-transcribe-" ) ||
        normalized.equals( "gpt-4o-mini-transcribe" ) ||
        normalized.startsWith( "gpt-4o-mini-transcribe-" );
  }

  /**
   * Returns true for HTTP status codes that suggest a temporary issue (rate-limited or
   * server-side error) and therefore warrant a retry with exponential backoff.
   *
   * @param statusCode the HTTP response status code
   * @return true if the request should be retried
   */
  private static boolean isRetryableStatus( int statusCode ) {
    // Any status of 500 or above counts, not just specific gateway errors.
    return statusCode == 429 || statusCode >= 500;
  }

  private boolean waitBeforeRetry( final int attempt, final @Nullable HttpResponse<?> response ) {
    // The delay doubles with each attempt: at 2000 ms it is 2000 for attempt 0 and 4000 for
    // attempt 1.
    long delay = retryDelayMillis * (1L << attempt);
    if (response != null) {
      // A missing header becomes "", which fails to parse, so the backoff value is kept; the
      // HTTP-date form is not parsed either.
      String retryAfter = response.headers().firstValue("Retry-After").orElse("");
      try {
        // The larger value wins: Retry-After "10" on attempt 1 gives max(4000, 10000) = 10000 ms.
        delay = Math.max(delay, Long.parseLong(retryAfter) * 1000L);
      } catch (NumberFormatException ignored) {
        // Use exponential backoff when the header is missing or not numeric.
      }
    }
    try {
      Thread.sleep(delay);
      return true;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      // A false return makes the caller give up with an empty result.
      return false;
    }
  }

  /**
   * Any parse error returns an empty result.
   */
  private static @Nonnull TranscriptionResult parseResponse( @Nonnull String responseBody, boolean includeLogprobs ) {
    try {
      @SuppressWarnings("unchecked")
      Map<String, Object> parsed = new Json().fromJson(responseBody, HashMap.class);
      if (parsed == null) {
        return TranscriptionResult.empty();
      }
      Object textValue = parsed.get("text");
      String text = textValue == null ? null : textValue.toString();

      Object logprobsValue = parsed.get("logprobs");
      // Words are collected only when logprobs were requested and the reply holds a list. Entries
      // without a token or a numeric logprob are skipped. The result keeps the includeLogprobs
      // flag even when no words were found.
      boolean hasLogprobs = includeLogprobs && logprobsValue instanceof List<?>;
      List<TranscriptWord> words = new ArrayList<>();
      if (hasLogprobs) {
        for (Object entry : (List<?>)logprobsValue) {
          if (!(entry instanceof Map<?,?> map)) {
            continue;
          }
          Object tokenValue = map.get("token");
          Object logprobValue = map.get("logprob");
          if (tokenValue != null && logprobValue instanceof Number) {
            String token = tokenValue.toString();
            double logprob = ((Number) logprobValue).doubleValue();
            words.add(new TranscriptWord( token, logprob ));
          }
        }
      }
      return new TranscriptionResult(text, words, includeLogprobs);
    } catch (Exception ex) {
      LOGGER.warn( "Failed to parse transcription response: " + ex.getMessage() );
      return TranscriptionResult.empty();
    }
  }
}

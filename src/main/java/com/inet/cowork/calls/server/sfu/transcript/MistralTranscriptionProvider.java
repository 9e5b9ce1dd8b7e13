/*
 * Sends one WAV clip, with the model and optional language and temperature, as a multipart form to
 * Mistral's transcription endpoint and returns the text field of the JSON reply. The form is built
 * once and the same bytes are posted on each attempt. HTTP 429, 5xx responses and I/O errors are
 * retried with doubling back-off until maxAttempts is used up; any other non-200 status, an
 * interrupt or a missing key gives null.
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
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Transcription provider that calls Mistral AI's Voxtral audio transcription API.
 */
public class MistralTranscriptionProvider implements Transcriber2
{
  private static final Logger logger          = LogManager.getLogger( "CoWork Transcript" );

  /**
   * Redirects are not followed, so a redirect reply is handled like any other non-200 status and
   * is not retried.
   */
  private final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout( Duration.ofSeconds( 30 ) )
      .followRedirects( HttpClient.Redirect.NEVER )
      .build();

  private final URI           endpoint;
  private final String        apiKey;
  private final String        model;
  /**
   * Kept as text and sent as given; it is not parsed or range-checked here.
   */
  private final @Nullable String temperature;
  private final int           maxAttempts;
  /**
   * Base delay before the first retry; each later retry doubles it.
   */
  private final long          retryBackoffMillis;

  /**
   * Create a provider for the Mistral transcription endpoint.
   *
   * @param apiKey      the Mistral API key
   * @param model       the Voxtral model (defaults to voxtral-mini-latest when blank)
   * @param temperature the optional sampling temperature (may be null or blank)
   */
  public MistralTranscriptionProvider( String apiKey, @Nullable String model, @Nullable String temperature )
  {
    // Defaults are 3 attempts and a 2 s base back-off; the endpoint comes from the service
    // setting.
    this( URI.create( TranscriptionService.VALUE_MISTRAL_URL.get() ), apiKey, model, temperature, 3, 2_000L );
  }

  MistralTranscriptionProvider( URI endpoint, String apiKey, @Nullable String model, @Nullable String temperature,
                                int maxAttempts, long retryBackoffMillis )
  {
    this.endpoint = endpoint;
    this.apiKey = apiKey;
    // A null or blank model falls back to voxtral-mini-latest.
    this.model = model == null || model.isBlank() ? "voxtral-mini-latest" : model;
    this.temperature = temperature;
    this.maxAttempts = maxAttempts;
    this.retryBackoffMillis = retryBackoffMillis;
  }

  @Override
  public @Nullable String transcribe( byte[] wavBytes, @Nullable String language )
  {
    // Without a key nothing is sent.
    if( apiKey == null || apiKey.isBlank() )
    {
      return null;
    }
    MultipartFormBuilder multipart = new MultipartFormBuilder();
    multipart.addField( "model", model );
    if( language != null && !language.isBlank() )
    {
      multipart.addField( "language", language );
    }
    if( temperature != null && !temperature.isBlank() )
    {
      multipart.addField( "temperature", temperature );
    }
    multipart.addFile( "file", "audio.wav", "audio/wav", wavBytes );
    // toBytes appends the closing boundary, so it is called once here and the same bytes are
    // reused on every attempt.
    byte[] multipartBytes = multipart.toBytes();

    for( int attempt = 0; attempt < maxAttempts; attempt++ )
    {
      try
      {
        HttpRequest request = HttpRequest.newBuilder()
            .uri( endpoint )
            .header( "Authorization", "Bearer " + apiKey )
            .header( "Content-Type", multipart.contentType() )
            .timeout( Duration.ofSeconds( 60 ) )
            .POST( HttpRequest.BodyPublishers.ofByteArray( multipartBytes ) )
            .build();

        HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
        // 200 OK: parse the "text" field from the JSON response.
        if( response.statusCode() == 200 )
        {
          // Only exactly 200 counts as success; other 2xx codes reach the error branch below.
          return extractText( response.body() );
        }
        // Rate-limited or server error: retry with backoff.
        if( ( response.statusCode() == 429 || response.statusCode() >= 500 ) && attempt + 1 < maxAttempts )
        {
          // A false return means the sleep was interrupted, so the loop ends with null.
          if( !sleepBeforeRetry( attempt ) )
          {
            return null;
          }
          continue;
        }
        // Reached for redirects, 4xx codes other than 429, and a 429 or 5xx on the last attempt.
        logger.error( "Mistral transcription API returned HTTP " + response.statusCode() );
        return null;
      }
      catch( IOException e )
      {
        logger.warn( "Mistral transcription request failed on attempt " + ( attempt + 1 ) + ": " + e.getMessage() );
        // I/O errors get the same back-off as 429 and 5xx; after the last attempt or an
        // interrupted sleep the result is null.
        if( attempt + 1 < maxAttempts && sleepBeforeRetry( attempt ) )
        {
          continue;
        }
        return null;
      }
      catch( InterruptedException e )
      {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    // Only reached when maxAttempts is zero or less, since every attempt either returns or
    // continues to a further one.
    return null;
  }

  @Override
  public void close()
  {
    // No resources to release.
  }

  /** Sleep for the exponential backoff delay. Returns {@code true} on success, {@code false} if interrupted. */
  private boolean sleepBeforeRetry( int attempt )
  {
    try
    {
      // The delay is retryBackoffMillis shifted left by the attempt index: with 2000 ms that is
      // 2000 ms after the first failure and 4000 ms after the second.
      Thread.sleep( retryBackoffMillis * (1L << attempt) );
      return true;
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** Extracts the {@code "text"} field from the Voxtral JSON response. */
  private static @Nullable String extractText( String responseBody )
  {
    try
    {
      Map<String,Object> root = new Json().fromJson( responseBody, HashMap.class );
      // A null parse result or a missing text field gives null; a non-string value is returned in
      // its toString form.
      Object text = root == null ? null : root.get( "text" );
      return text == null ? null : text.toString();
    }
    catch( Exception e )
    {
      logger.warn( "Failed to parse Mistral transcription response: " + e.getMessage() );
      return null;
    }
  }
}

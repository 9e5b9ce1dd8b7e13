/*
 * Turns one WAV clip into text through Gladia's pre-recorded API in three HTTP steps: upload the
 * audio to get an audio URL, create a job for that URL, then poll the job until its status is
 * done. Every request carries the key in the x-gladia-key header and resolves its path against one
 * base URI. Any failure, non-2xx status, unexpected status or timeout yields null instead of an
 * exception. Once a job id exists, the job is deleted afterwards whatever the outcome, with a few
 * retries.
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
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Transcription provider that uploads WAV audio and polls Gladia's asynchronous speech-to-text API.
 */
public class GladiaTranscriptionProvider implements Transcriber2
{
  private static final Logger logger   = LogManager.getLogger( "CoWork Transcript" );
  /**
   * Redirects are not followed, so a 3xx reply falls outside the 2xx checks below and counts as a
   * failure.
   */
  private final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout( Duration.ofSeconds( 30 ) )
      .followRedirects( HttpClient.Redirect.NEVER )
      .build();

  /**
   * Relative paths are resolved against this URI by the usual URI rules: a base path ending in /x/
   * gives /x/upload, while a base path /x gives /upload because the last segment is replaced.
   */
  private final URI           baseUri;
  private final String        apiKey;
  /**
   * Upper bound for the whole polling phase, checked before each poll; a sleep that has already
   * started can run past it.
   */
  private final long          pollTimeoutMillis;
  /**
   * First wait between polls; it doubles after each pending status and is also the pause between
   * deletion attempts.
   */
  private final long          pollIntervalMillis;
  /**
   * Number of deletion attempts; zero or less means deletion sends no request.
   */
  private final int           maxAttempts;

  /**
   * Create a provider with Gladia defaults.
   *
   * @param apiKey the API key
   */
  public GladiaTranscriptionProvider( String apiKey )
  {
    // Defaults are a 180 s polling limit, a 500 ms first poll interval and 3 deletion attempts;
    // the base URL is read from the service setting when the provider is built.
    this( URI.create( TranscriptionService.VALUE_GLADIA_URL.get() ), apiKey, TimeUnit.SECONDS.toMillis( 180 ), 500L, 3 );
  }

  /**
   * Package-private so the endpoint and timings can be supplied directly, with no defaults
   * applied.
   */
  GladiaTranscriptionProvider( URI baseUri, String apiKey, long pollTimeoutMillis, long pollIntervalMillis, int maxAttempts )
  {
    this.baseUri = baseUri;
    this.apiKey = apiKey;
    this.pollTimeoutMillis = pollTimeoutMillis;
    this.pollIntervalMillis = pollIntervalMillis;
    this.maxAttempts = maxAttempts;
  }

  @Override
  public @Nullable String transcribe( byte[] wavBytes, @Nullable String language )
  {
    // Without a key no request is made at all.
    if( apiKey == null || apiKey.isBlank() )
    {
      return null;
    }
    // Declared outside the try so the finally block knows whether a job was created and must be
    // removed.
    String transcriptionId = null;
    try
    {
      String audioUrl = uploadAudio( wavBytes );
      if( audioUrl == null )
      {
        return null;
      }
      transcriptionId = createJob( audioUrl, language );
      if( transcriptionId == null )
      {
        return null;
      }
      return pollJobResult( transcriptionId );
    }
    catch( InterruptedException e )
    {
      // Restores the interrupt flag that the blocking send or sleep cleared, so callers still see
      // the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
    catch( IOException e )
    {
      logger.warn( "Gladia transcription request failed: " + e.getMessage() );
      return null;
    }
    finally
    {
      if( transcriptionId != null )
      {
        // Clears a pending interrupt before cleanup, because deleteJob gives up as soon as it
        // catches an InterruptedException; the flag is set again once deletion is done.
        boolean interruptedDuringCleanup = Thread.interrupted();
        deleteJob( transcriptionId );
        if( interruptedDuringCleanup )
        {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public void close()
  {
  }

  /**
   * Upload WAV bytes and return the returned {@code audio_url}.
   */
  private @Nullable String uploadAudio( byte[] wavBytes ) throws IOException, InterruptedException
  {
    MultipartFormBuilder multipart = new MultipartFormBuilder();
    multipart.addFile( "audio", "audio.wav", "audio/wav", wavBytes );

    HttpRequest request = newRequest( baseUri.resolve( "upload" ) )
        .header( "Content-Type", multipart.contentType() )
        .timeout( Duration.ofSeconds( 60 ) )
        .POST( HttpRequest.BodyPublishers.ofByteArray( multipart.toBytes() ) )
        .build();

    HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
    // Any status outside 200 to 299 ends the whole flow with null.
    if( response.statusCode() < 200 || response.statusCode() >= 300 )
    {
      logger.error( "Gladia upload returned HTTP " + response.statusCode() );
      return null;
    }
    // A body that is not a JSON object, or lacks audio_url, also gives null because
    // parseJsonObject then returns an empty map.
    return getString( parseJsonObject( response.body() ), "audio_url" );
  }

  /**
   * Create a pre-recorded transcription job and return its id.
   */
  private @Nullable String createJob( String audioUrl, @Nullable String language ) throws IOException, InterruptedException
  {
    Map<String, Object> body = new HashMap<>();
    body.put( "audio_url", audioUrl );
    // A blank language leaves the field out entirely rather than sending an empty value.
    if( language != null && !language.isBlank() )
    {
      body.put( "language", language );
    }
    String json = new Json().toJson( body );

    HttpRequest request = newRequest( baseUri.resolve( "pre-recorded" ) )
        .header( "Content-Type", "application/json" )
        .timeout( Duration.ofSeconds( 30 ) )
        .POST( HttpRequest.BodyPublishers.ofString( json ) )
        .build();

    HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
    if( response.statusCode() < 200 || response.statusCode() >= 300 )
    {
      logger.error( "Gladia job creation returned HTTP " + response.statusCode() );
      return null;
    }
    return getString( parseJsonObject( response.body() ), "id" );
  }

  /**
   * Poll until the job is done, failed, or the timeout is reached.
   */
  private @Nullable String pollJobResult( String transcriptionId ) throws IOException, InterruptedException
  {
    // The deadline uses System.nanoTime so wall-clock changes cannot shorten or stretch the
    // polling phase.
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos( pollTimeoutMillis );
    long delayMillis = pollIntervalMillis;
    URI resultUri = baseUri.resolve( "pre-recorded/" + transcriptionId );

    while( System.nanoTime() < deadline )
    {
      HttpRequest request = newRequest( resultUri )
          .timeout( Duration.ofSeconds( 30 ) )
          .GET()
          .build();

      HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
      if( response.statusCode() < 200 || response.statusCode() >= 300 )
      {
        logger.error( "Gladia polling returned HTTP " + response.statusCode() );
        return null;
      }
      Map<String, Object> root = parseJsonObject( response.body() );
      String status = getString( root, "status" );
      // Only done returns text; queued and processing keep polling; any other status, including a
      // missing one, stops with null.
      if( "done".equals( status ) )
      {
        return extractTranscript( root );
      }
      if( "queued".equals( status ) || "processing".equals( status ) )
      {
        Thread.sleep( delayMillis );
        // Doubles the wait within 1 ms to 5 s: starting at 500 ms the waits run 500, 1000, 2000,
        // 4000, 5000, 5000 ms; the lower bound lets an interval of 0 grow instead of staying 0.
        delayMillis = Math.min( Math.max( delayMillis * 2, 1 ), 5_000 );
        continue;
      }
      logger.error( "Gladia transcription ended with status " + ( status == null ? "unknown" : status ) );
      return null;
    }
    logger.error( "Gladia transcription timed out" );
    return null;
  }

  /**
   * Delete a Gladia pre-recorded transcription job (best-effort, up to {@code maxAttempts} attempts).
   */
  private void deleteJob( String transcriptionId )
  {
    URI jobUri = baseUri.resolve( "pre-recorded/" + transcriptionId );
    // Tries up to maxAttempts times and stops on the first 2xx; other statuses and IOExceptions
    // are logged and retried.
    for( int attempt = 0; attempt < maxAttempts; attempt++ )
    {
      try
      {
        HttpRequest request = newRequest( jobUri )
            .timeout( Duration.ofSeconds( 30 ) )
            .DELETE()
            .build();
        HttpResponse<Void> response = httpClient.send( request, HttpResponse.BodyHandlers.discarding() );
        if( response.statusCode() >= 200 && response.statusCode() < 300 )
        {
          return;
        }
        logger.warn( "Gladia job deletion returned HTTP " + response.statusCode() + " on attempt " + ( attempt + 1 ) );
      }
      catch( IOException e )
      {
        logger.warn( "Gladia job deletion failed on attempt " + ( attempt + 1 ) + ": " + e.getMessage() );
      }
      catch( InterruptedException e )
      {
        // An interrupt ends cleanup at once and keeps the flag set for the caller.
        Thread.currentThread().interrupt();
        return;
      }
      // No pause follows the final attempt; between attempts the wait is pollIntervalMillis, at
      // least 1 ms.
      if( attempt + 1 < maxAttempts )
      {
        try
        {
          Thread.sleep( Math.max( pollIntervalMillis, 1 ) );
        }
        catch( InterruptedException e )
        {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  private HttpRequest.Builder newRequest( URI uri )
  {
    // All requests are built here, so each one carries the API key header.
    return HttpRequest.newBuilder()
        .uri( uri )
        .header( "x-gladia-key", apiKey );
  }

  /**
   * Returns an empty map for a null result or a parse error, so callers read missing fields as
   * null rather than failing.
   */
  private static Map<String, Object> parseJsonObject( String json )
  {
    try
    {
      Map<String,Object> parsed = new Json().fromJson( json, HashMap.class );
      return parsed == null ? Map.of() : parsed;
    }
    catch( Exception e )
    {
      logger.warn( "Failed to parse Gladia response: " + e.getMessage() );
      return Map.of();
    }
  }

  private static @Nullable String getString( Map<String, Object> root, String field )
  {
    Object value = root.get( field );
    // Non-string values are returned in their toString form.
    return value == null ? null : value.toString();
  }

  private static @Nullable String extractTranscript( Map<String, Object> root )
  {
    // Reads result, then transcription, then full_transcript; a missing or non-object level at any
    // step gives null.
    Object result = root.get( "result" );
    if( !( result instanceof Map ) )
    {
      return null;
    }
    Object transcription = ((Map<?, ?>)result).get( "transcription" );
    if( !( transcription instanceof Map ) )
    {
      return null;
    }
    Object fullTranscript = ((Map<?, ?>)transcription).get( "full_transcript" );
    return fullTranscript == null ? null : fullTranscript.toString();
  }
}

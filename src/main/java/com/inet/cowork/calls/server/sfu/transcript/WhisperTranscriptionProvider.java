package com.inet.cowork.calls.server.sfu.transcript;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transcription provider for an OpenAI-compatible transcription HTTP API.
 */
public class WhisperTranscriptionProvider extends TranscriptionApiClient
{
  /**
   * Create a provider for the given endpoint and API key.
   *
   * @param url          the OpenAI-compatible endpoint
   * @param key          the API key (optional)
   * @param model        the model to use (defaults to whisper-1)
   * @param temperature  the sampling temperature passed to the API (optional, may be null or blank)
   * @param prompt          optional Whisper vocabulary prompt (may be null or blank)
   */
  public WhisperTranscriptionProvider( String url, @Nullable String key, @Nullable String model,
                                       @Nullable String temperature, @Nullable String prompt )
  {
    // A blank or null model becomes whisper-1; the URL is checked before the superclass gets it.
    super( toUri( url ), key, false, model == null || model.isBlank() ? "whisper-1" : model, temperature, prompt );
  }

  // Static helper so we can validate before calling super(...)
  /**
   * Create a URI from the specified HTTP(S) URL.
   *
   * @param url the URL to parse
   * @return the parsed URI (never null)
   * @throws IllegalArgumentException if the URL is missing or invalid
   */
  public static @Nonnull URI toUri( @Nullable String url )
  {
    if( url == null || url.isBlank() )
    {
      throw new IllegalArgumentException( "The transcription URL is required." );
    }
    try
    {
      URI uri = new URI( url.trim() );
      String scheme = uri.getScheme();
      // && binds tighter than ||: the scheme check fails only when the scheme is neither http nor
      // https, compared without regard to case.
      if( !uri.isAbsolute() || scheme == null
          || !"http".equals( scheme.toLowerCase( Locale.ROOT ) ) && !"https".equals( scheme.toLowerCase( Locale.ROOT ) )
          || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null )
      {
        throw new IllegalArgumentException(
                                            "The transcription URL must be an absolute HTTP(S) URL without user information or fragment." );
      }
      return uri;
    }
    catch( URISyntaxException e )
    {
      throw new IllegalArgumentException( "The transcription URL is invalid.", e );
    }
  }

}

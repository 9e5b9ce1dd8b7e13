package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton service that manages speech-to-text transcription.
 * <p>
 * Provides async transcription via a pluggable {@link SpeechRecognizer}
 * and optional LLM summary generation.
 * </p>
 */
public class TranscriptionService {

  private static final Logger log = LogManager.getLogger("CoWork Transcript");

  /** Transcription mode: {@code "off"}, {@code "manual"}, or {@code "always_on"}. */
  @Nonnull
  public static final ConfigKey modeKey = new ConfigKey( "cowork.calls.transcription.mode", "off", String.class );

  /** Provider: {@code "openai"} or {@code "vosk"}. */
  @Nonnull
  public static final ConfigKey providerKey = new ConfigKey( "cowork.calls.transcription.provider", "openai", String.class );

  /** OpenAI API key (for transcription and summary). */
  @Nonnull
  public static final ConfigKey apiKeyKey = new ConfigKey( "cowork.calls.transcription.apikey", "", String.class );

  /** OpenAI model. */
  @Nonnull
  public static final ConfigKey modelKey = new ConfigKey( "cowork.calls.transcription.model", "whisper-1", String.class );

  /** Transcription language, empty = JVM default language. */
  @Nonnull
  public static final ConfigKey languageKey = new ConfigKey( "cowork.calls.transcription.language", "", String.class );

  /** Max chunk duration in seconds. */
  @Nonnull
  public static final ConfigKey chunkDurationKey = new ConfigKey( "cowork.calls.transcription.chunk.maxduration", "30", Integer.class );

  /** Whether summaries are enabled. */
  @Nonnull
  public static final ConfigKey summaryEnabledKey = new ConfigKey( "cowork.calls.transcription.summary.enabled", "true", Boolean.class );

  /** Vosk model used by the Vosk provider. */
  @Nonnull
  public static final ConfigKey voskModelKey = new ConfigKey( "cowork.calls.transcription.vosk.model", "", String.class );

  /** Model temperature value. */
  @Nonnull
  public static final ConfigKey temperatureKey = new ConfigKey( "cowork.calls.transcription.temperature", "0", String.class );

  /** Model prompt template. */
  @Nonnull
  public static final ConfigKey promptKey = new ConfigKey( "cowork.calls.transcription.prompt",
                                                          "Transcribe the entire conversation in full. " +
                                                              "If you are absolutely sure about recognizing sounds like laughing, music, telephone rings and others, descripe them in square brackets (e.g., [laughs], [phone rings]). " +
                                                              "Ignore background noise such as soft music, keyboard clicking and so on. " +
                                                              "If you are not sure about sounds, ignore them.", String.class );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> modeValue = new ConfigValue<>( modeKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> providerValue = new ConfigValue<>( providerKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> apiKeyValue = new ConfigValue<>( apiKeyKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> modelValue = new ConfigValue<>( modelKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> languageValue = new ConfigValue<>( languageKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<Integer> chunkDurationValue = new ConfigValue<>( chunkDurationKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<Boolean> summaryEnabledValue = new ConfigValue<>( summaryEnabledKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> voskModelValue = new ConfigValue<>( voskModelKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> temperatureValue = new ConfigValue<>( temperatureKey );

  @SuppressWarnings( "null" )
  @Nonnull
  public static final ConfigValue<String> promptValue = new ConfigValue<>( promptKey );

  /** Callback for transcription results. */
  @FunctionalInterface
  public interface TranscriptionListener {
    /**
     * Called when a transcript chunk is ready.
     *
     * @param text the transcribed text
     */
    void onTranscription( @Nonnull String text );
  }

  /**
   * Each transcription job runs on its own virtual thread, so a slow HTTP call never blocks other
   * jobs.
   */
  private final ExecutorService executor   = Executors.newVirtualThreadPerTaskExecutor();

  private final HttpClient      httpClient = HttpClient.newBuilder()
                                                      .connectTimeout( Duration.ofSeconds( 30 ) )
                                                      .build();

  /** All config keys that require a provider reconfiguration when changed. */
  private static final Set<@Nonnull String> reloadKeys = Set.of( //
                                                                modeKey.getKey(), providerKey.getKey(),
                                                                apiKeyKey.getKey(), modelKey.getKey(),
                                                                voskModelKey.getKey(), temperatureKey.getKey(),
                                                                promptKey.getKey() );

  @Nullable
  private volatile SpeechRecognizer   provider;

  /** Recognition holds the read lock; closing the provider holds the write lock. */
  private final ReentrantReadWriteLock providerLock = new ReentrantReadWriteLock();

  /**
   * Identity of the currently active provider, derived from provider type + relevant config values.
   * {@code null} when no provider is active.
   */
  @Nullable
  private volatile String             activeProviderId;

  /** Pending async initialization future, non-null while a provider is being loaded. */
  @Nullable
  private volatile CompletableFuture<SpeechRecognizer> pendingProvider;

  /**
   * This field is not volatile. Reads outside the lock can see a stale null and then go through
   * the locked path.
   */
  private static TranscriptionService instance;

  /**
   * @return the singleton instance
   */
  @Nonnull
  public static TranscriptionService getInstance() {
    TranscriptionService s = instance;
    if (s == null) {
      synchronized (TranscriptionService.class) {
        s = instance;
        if (s == null) {
          instance = s = new TranscriptionService();
          // The provider starts loading in the background here, so the first transcribe call does
          // not usually pay the full setup cost.
          if (s.isConfigured()) {
            s.startProviderInit();
          }
        }
      }
    }
    return s;
  }

  private TranscriptionService() {
    ConfigurationManager.getInstance().addConfigurationChangeListener( new ConfigurationChangeListener() {
      @Override
      public void configurationChanged( ConfigurationChangeEvent event ) {
        // Events for configurations other than the current one are ignored.
        if (!event.isCurrentConfiguration()) {
          return;
        }
        switch (event.getType()) {
          // Type 0 always reconfigures. Types 2 and 7 are modification events and reconfigure only
          // when one of reloadKeys changed, at most once per event.
          case 0:
            reconfigure();
            break;
          case 2:
          case 7:
            ConfigurationModificationEvent evt = (ConfigurationModificationEvent)event;
            for( String changedKey : evt.getChangedKeys() ) {
              if (reloadKeys.contains( changedKey )) {
                reconfigure();
                break;
              }
            }
            break;
          default:
            break;
        }
      }
    } );
  }

  /**
   * @return true if transcription is configured (provider + required credentials present)
   */
  public boolean isConfigured() {
    // Any provider value other than "vosk", including null or empty, is treated as OpenAI and
    // needs an API key.
    String prov = (String)providerValue.get();
    if ( "vosk".equals( prov ) ) {
      String voskModel = (String)voskModelValue.get();
      return voskModel != null && !voskModel.isEmpty();
    }
    String apiKey = (String)apiKeyValue.get();
    return apiKey != null && !apiKey.isEmpty();
  }

  /**
   * @return the current transcription mode: {@code "off"}, {@code "manual"}, or {@code "always_on"}
   */
  @Nonnull
  public String getTranscriptionMode() {
    String mode = (String)modeValue.get();
    if ( mode == null ) {
      return "off";
    }
    // Unknown, mixed-case or padded values are normalized here. Anything that is not "manual" or
    // "always_on" counts as "off".
    switch( mode.trim().toLowerCase( Locale.ROOT ) ) {
      case "manual":
        return "manual";
      case "always_on":
        return "always_on";
      default:
        return "off";
    }
  }

  /**
   * @return true if transcription is in manual or always-on mode and the service is configured
   */
  public boolean isTranscriptionEnabled() {
    return !"off".equals( getTranscriptionMode() ) && isConfigured();
  }

  /**
   * @return true if transcription is in always-on mode
   */
  public boolean isAlwaysOn() {
    return "always_on".equals( getTranscriptionMode() ) && isConfigured();
  }

  /**
   * @return true if transcription is in manual mode
   */
  public boolean isManual() {
    return "manual".equals( getTranscriptionMode() ) && isConfigured();
  }

  /**
   * @return max chunk duration in milliseconds
   */
  public long getChunkDurationMillis() {
    Integer val = (Integer)chunkDurationValue.get();
    // The value is in seconds, e.g. the default 30 gives 30000 ms. A missing value also falls back
    // to 30 s.
    return (val != null ? val.intValue() : 30) * 1000L;
  }

  /**
   * Transcribe audio data asynchronously.
   *
   * @param wavData  WAV file data to transcribe
   * @param listener callback for the transcription result
   */
  public void transcribeAsync( byte[] wavData, @Nonnull TranscriptionListener listener ) {
    // Errors are only logged. Null or blank results are dropped, so the listener is called only
    // for non-empty text.
    executor.submit( () -> {
      try {
        String text = transcribe( wavData );
        if (text != null && !text.isBlank()) {
          listener.onTranscription( text );
        }
      } catch (Exception e) {
        log.error( "Transcription failed: " + e.getMessage(), e );
      }
    } );
  }

  /**
   * Transcribe audio data synchronously.
   *
   * @param wavData WAV file data
   * @return transcribed text, or null on failure
   */
  @Nullable
  public String transcribe( byte[] wavData ) {
    // This may block while the provider is initialized synchronously.
    SpeechRecognizer provider = getProvider();
    if (provider == null) {
      return null;
    }
    String lang = (String)languageValue.get();
    if ( lang == null || lang.isEmpty() ) {
      // Only the language part of the default locale is passed, e.g. "de" for a German JVM locale.
      lang = Locale.getDefault().getLanguage();
    }
    providerLock.readLock().lock();
    try {
      if (this.provider != provider) {
        // The provider was closed or replaced in the meantime.
        return null;
      }
      return provider.recognize( wavData, lang );
    } finally {
      providerLock.readLock().unlock();
    }
  }

  /**
   * Generate a summary of the full transcript.
   *
   * @param fullTranscript the complete transcript text
   * @return summary text, or null on failure
   */
  @Nullable
  public String generateSummary( @Nonnull String fullTranscript ) {
    String apiKey = (String)apiKeyValue.get();
    // Summaries always use the OpenAI key, even when Vosk does the transcription. Without a key,
    // no summary is made.
    if ( apiKey == null || apiKey.isEmpty() || fullTranscript.isBlank() ) {
      return null;
    }

    // The language name is given in English, e.g. "German", because it is placed in the English
    // system prompt.
    String languageName = getTranscriptionLocale().getDisplayLanguage( Locale.ENGLISH );

    String requestBody = new Json().toJson( new ChatRequest( fullTranscript, languageName ) );

    try {
      HttpRequest request = HttpRequest.newBuilder()
                                       .uri( URI.create( "https://api.openai.com/v1/chat/completions" ) )
                                       .header( "Authorization", "Bearer " + apiKey )
                                       .header( "Content-Type", "application/json" )
                                       .timeout( Duration.ofSeconds( 120 ) )
                                       .POST( HttpRequest.BodyPublishers.ofString( requestBody ) )
                                       .build();

      HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );

      if ( response.statusCode() == 200 ) {
        return extractSummaryText( response.body() );
      } else {
        log.error( "Summary API error " + response.statusCode() + ": " + response.body() );
      }
    } catch (Exception e) {
      log.error( "Summary generation failed: " + e.getMessage(), e );
    }
    return null;
  }

  /**
   * Returns the locale used for transcription/summary language resolution.
   * Falls back to the JVM default locale when no language is configured.
   *
   * @return transcription locale, never {@code null}
   */
  @Nonnull
  public Locale getTranscriptionLocale() {
    String lang = (String)languageValue.get();
    if ( lang != null && !lang.isBlank() ) {
      Locale locale = Locale.forLanguageTag( lang );
      // Locale.forLanguageTag returns a locale with an empty language for a malformed tag. That
      // case falls back to the JVM default.
      if ( locale.getLanguage() != null && !locale.getLanguage().isBlank() ) {
        return locale;
      }
    }
    return Locale.getDefault();
  }

  /**
   * Builds a string that uniquely identifies the currently configured provider and its relevant
   * settings. Used to detect when a configuration change actually changed provider or credentials.
   *
   * @return provider identity string, or null if incomplete (e.g. missing required credentials)
   */
  @Nullable
  private static String buildProviderKey() {
    String prov = (String)providerValue.get();
    if ( prov == null || prov.isEmpty() ) {
      // Null or empty is treated as "openai", the same as in isConfigured.
      prov = "openai";
    }
    if ( "vosk".equals( prov ) ) {
      String voskModel = (String)voskModelValue.get();
      if ( voskModel == null || voskModel.isEmpty() ) {
        return null;
      }
      // The key is "vosk|<model>". Changing the model path gives a different key, which forces a
      // new recognizer.
      return prov + "|" + voskModel;
    }
    String apiKey = (String)apiKeyValue.get();
    String model = (String)modelValue.get();
    // The key holds the API key, so a changed key forces a new provider. Do not log it;
    // describeProvider prints only the part before the first '|'.
    return prov + "|" + (apiKey != null ? apiKey : "") + "|" + (model != null ? model : "");
  }

  /**
   * Extracts the provider type from a provider key string.
   *
   * @param providerKey the key as produced by {@link #buildProviderKey()}, may be null
   * @return the provider type (e.g. "openai", "vosk") or "none" if the key is null
   */
  @Nonnull
  private static String describeProvider( @Nullable String providerKey ) {
    if (providerKey == null) {
      return "none";
    }
    int sep = providerKey.indexOf( '|' );
    return sep >= 0 ? providerKey.substring( 0, sep ) : providerKey;
  }

  /**
   * Reacts to configuration changes. Shuts down the active provider and starts a new async
   * initialization if the relevant provider or credentials changed. Also updates the
   * {@link TranscriptRecorder} and notifies all call participants.
   */
  private synchronized void reconfigure() {
    boolean enabled = isTranscriptionEnabled();
    boolean alwaysOn = isAlwaysOn();

    // When disabled, the recorder and clients are still updated, so running calls stop recording
    // and the UI follows.
    if (!enabled) {
      log.status( "Transcription has been disabled" );
      shutdownProvider();
      TranscriptRecorder.getInstance().updateRecording( false, false );
      broadcastTranscriptionState();
      return;
    }

    String newKey = buildProviderKey();
    if ( newKey == null ) {
      log.status( "Transcription disabled due to incomplete provider configuration" );
      shutdownProvider();
      TranscriptRecorder.getInstance().updateRecording( false, false );
      broadcastTranscriptionState();
      return;
    }

    // The temperature and prompt are not part of the key, so changing only them keeps the current
    // provider.
    if (newKey.equals( activeProviderId )) {
      // Provider and credentials unchanged — keep the current provider
      TranscriptRecorder.getInstance().updateRecording( true, alwaysOn );
      broadcastTranscriptionState();
      return;
    }

    log.status( "Transcription provider configuration changed: " + describeProvider( activeProviderId ) + " -> " + describeProvider( newKey ) );
    // The old provider is closed before a new one starts, so only one provider is alive or loading
    // at a time.
    shutdownProvider();
    startProviderInit();
    TranscriptRecorder.getInstance().updateRecording( true, alwaysOn );
    broadcastTranscriptionState();
  }

  /**
   * Broadcasts the current transcription enabled state and mode to all connected clients.
   */
  private void broadcastTranscriptionState() {
    boolean enabled = isTranscriptionEnabled();
    String mode = getTranscriptionMode();
    WebSocketEventHandler webSocket = WebSocketEventHandler.getInstance();
    for( com.inet.cowork.calls.server.sfu.ParticipantRegistry registry : CoWorkCallsManager.getInstance().getCalls() ) {
      for( com.inet.cowork.calls.server.sfu.Participant2 p : registry.getParticipants() ) {
        webSocket.sendEvent( p.getClientId(), () -> new WebSocketEventData( "cowork.call.transcription.enabled", enabled ) );
        webSocket.sendEvent( p.getClientId(), () -> new WebSocketEventData( "cowork.call.transcription.mode", mode ) );
      }
    }
  }

  /**
   * Starts asynchronous initialization of the provider based on current configuration.
   * The provider becomes available once the future completes.
   */
  private synchronized void startProviderInit() {
    String newKey = buildProviderKey();
    if ( newKey == null ) {
      return;
    }
    log.status( "Starting async initialization for transcription provider: " + describeProvider( newKey ) );
    activeProviderId = newKey;
    // Runs on the common pool. Config values are read again here, so they may differ slightly from
    // the key recorded above.
    pendingProvider = CompletableFuture.supplyAsync( () -> {
      try {
        String prov = (String)providerValue.get();
        if ( "vosk".equals( prov ) ) {
          String voskModel = (String)voskModelValue.get();
          return new VoskRecognizer( voskModel );
        }
        String apiKey = (String)apiKeyValue.get();
        String model = (String)modelValue.get();
        String temperature = (String)temperatureValue.get();
        String prompt = (String)promptValue.get();
        return new OpenAiTranscriber( apiKey, model, temperature, prompt );
      } catch( Exception e ) {
        log.error( "Async provider initialization failed: " + e.getMessage(), e );
        // A failed setup completes the future with null, not an exception, so getProvider returns
        // null and keeps the id set.
        return null;
      }
    } );
  }

  /**
   * Returns the active provider, waiting for async initialization if necessary.
   * If there is no active provider or the provider key has changed, triggers a new
   * async initialization and blocks until it completes.
   *
   * @return the provider, or null if no provider could be created
   */
  @Nullable
  private synchronized SpeechRecognizer getProvider() {
    String key = buildProviderKey();
    if ( key == null ) {
      shutdownProvider();
      return null;
    }

    // A provider is reused only while the key still matches the current config.
    if ( provider != null && key.equals( activeProviderId ) ) {
      return provider;
    }

    // If a pending init matches current config, wait for it
    if ( pendingProvider != null && key.equals( activeProviderId ) ) {
      try {
        // This blocks while holding the service lock, so a reconfigure waits until setup finishes.
        provider = pendingProvider.get();
        pendingProvider = null;
        return provider;
      } catch( Exception e ) {
        log.error( "Failed waiting for provider initialization: " + e.getMessage(), e );
        pendingProvider = null;
        activeProviderId = null;
        return null;
      }
    }

    // Config changed since last init — restart
    shutdownProvider();
    startProviderInit();
    try {
      provider = pendingProvider.get();
      pendingProvider = null;
      return provider;
    } catch( Exception e ) {
      log.error( "Failed waiting for provider initialization: " + e.getMessage(), e );
      pendingProvider = null;
      activeProviderId = null;
      return null;
    }
  }

  /**
   * Shuts down the current provider and any pending initialization.
   */
  private synchronized void shutdownProvider() {
    if (pendingProvider != null) {
      // Interrupting is allowed, but a recognizer that was already built and then cancelled is
      // never closed here.
      pendingProvider.cancel( true );
      pendingProvider = null;
    }
    if (provider != null) {
      providerLock.writeLock().lock();
      try {
        try {
          provider.close();
        } catch( Exception e ) {
          log.warn( "Error closing transcription provider: " + e.getMessage() );
        }
        provider = null;
      } finally {
        providerLock.writeLock().unlock();
      }
    }
    // Clearing the id makes the next getProvider or reconfigure build a fresh provider.
    activeProviderId = null;
  }

  /**
   * Extracts the text content from a chat completion response.
   *
   * @param json the raw JSON response string
   * @return the summary text, or null if parsing failed
   */
  @SuppressWarnings( "unchecked" )
  @Nullable
  private String extractSummaryText( String json ) {
    try {
      Map<String, Object> response = new Json().fromJson( json, HashMap.class );
      if ( response == null ) {
        return null;
      }
      List<Map<String, Object>> choices = (List<Map<String, Object>>)response.get( "choices" );
      if ( choices == null || choices.isEmpty() ) {
        return null;
      }
      // Only the first choice is used. A wrong shape causes a ClassCastException, which is caught
      // below and returns null.
      Map<String, Object> message = (Map<String, Object>)choices.get( 0 ).get( "message" );
      if ( message == null ) {
        return null;
      }
      Object content = message.get( "content" );
      return content != null ? content.toString() : null;
    } catch( Exception e ) {
      log.warn( "Failed to parse chat response: " + e.getMessage() );
      return null;
    }
  }

  /**
   * JSON request object for the OpenAI chat completions API.
   */
  @JsonData
  private static class ChatRequest {

    /**
     * The summary model is fixed here and does not follow the configured transcription model.
     */
    private final String      model = "gpt-4o";

    private final Message[]   messages;

    ChatRequest( String transcript, String languageName ) {
      messages = new Message[] {
          new Message( "system", "You are a helpful assistant that summarizes meeting transcripts. "
                                 + "Highlight key points, decisions, and action items. " + "Respond in " + languageName + "." ),
          new Message( "user", "Please summarize the following meeting transcript:\n\n" + transcript )
      };
    }

    @JsonData
    private static class Message {

      private final String role;

      private final String content;

      Message( String role, String content ) {
        this.role = role;
        this.content = content;
      }
    }
  }
}

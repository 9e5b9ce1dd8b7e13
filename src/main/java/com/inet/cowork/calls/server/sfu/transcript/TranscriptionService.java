/*
 * Turns call audio into text through one configured transcription backend, tells call participants
 * whether transcription is on, and writes meeting summaries through a chat endpoint. Settings live
 * in ConfigValue constants. A listener that the singleton's constructor registers calls
 * reconfigure, which compares a signature string of the active provider settings with the one last
 * built; when they differ, it closes the old backend and starts building a new one in the
 * background. transcribeAsync hands work to a pool thread, where transcribe fetches the backend
 * through getProvider (waiting for any pending build) and uses it under a read lock, so
 * shutdownProvider cannot close it mid-call. summarize does not use the backend and posts a chat
 * request with the main API key.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.CallConference;
import com.inet.cowork.calls.server.sfu.Participant2;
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
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages transcription provider lifecycle, audio transcription, WebSocket state broadcasting,
 * and transcript summarization. Supports OpenAI Whisper, OVH AI Endpoints, Gladia, Mistral,
 * Vosk, and custom Whisper-compatible servers.
 */
public class TranscriptionService {

  private static final Logger LOG = LogManager.getLogger("CoWork Transcript");

  /**
   * Accepted modes are "always_on" and "manual"; getMode maps any other value, including this
   * default, to "off".
   */
  @Nonnull
  public static final ConfigKey KEY_MODE = new ConfigKey("cowork.calls.transcription.mode", "off", String.class);
  @Nonnull
  public static final ConfigKey KEY_PROVIDER = new ConfigKey("cowork.calls.transcription.provider", "openai", String.class);
  @Nonnull
  public static final ConfigKey KEY_API_KEY = new ConfigKey("cowork.calls.transcription.apikey", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_MODEL = new ConfigKey("cowork.calls.transcription.model", "whisper-1", String.class);
  @Nonnull
  public static final ConfigKey KEY_LANGUAGE = new ConfigKey("cowork.calls.transcription.language", "", String.class);
  /**
   * Given in seconds; getChunkDurationMillis converts it to milliseconds.
   */
  @Nonnull
  public static final ConfigKey KEY_CHUNK_MAX_DURATION = new ConfigKey("cowork.calls.transcription.chunk.maxduration", "30", Integer.class);
  @Nonnull
  public static final ConfigKey KEY_SUMMARY_ENABLED = new ConfigKey("cowork.calls.transcription.summary.enabled", "true", Boolean.class);
  @Nonnull
  public static final ConfigKey KEY_VOSK_MODEL = new ConfigKey("cowork.calls.transcription.vosk.model", "", String.class);
  /**
   * Kept as a string and passed unchanged to the provider constructors; it is part of every
   * signature except those of "vosk" and "gladia".
   */
  @Nonnull
  public static final ConfigKey KEY_TEMPERATURE = new ConfigKey("cowork.calls.transcription.temperature", "0", String.class);
  @Nonnull
  public static final ConfigKey KEY_PROMPT = new ConfigKey("cowork.calls.transcription.prompt", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_OVH_API_KEY = new ConfigKey("cowork.calls.transcription.ovh.apikey", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_OVH_MODEL = new ConfigKey("cowork.calls.transcription.ovh.model", "whisper-large-v3", String.class);
  @Nonnull
  public static final ConfigKey KEY_GLADIA_API_KEY = new ConfigKey("cowork.calls.transcription.gladia.apikey", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_MISTRAL_API_KEY = new ConfigKey("cowork.calls.transcription.mistral.apikey", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_MISTRAL_MODEL = new ConfigKey("cowork.calls.transcription.mistral.model", "voxtral-mini-latest", String.class);
  @Nonnull
  public static final ConfigKey KEY_CUSTOM_URL = new ConfigKey("cowork.calls.transcription.custom.url", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_CUSTOM_API_KEY = new ConfigKey("cowork.calls.transcription.custom.apikey", "", String.class);
  @Nonnull
  public static final ConfigKey KEY_CUSTOM_MODEL = new ConfigKey("cowork.calls.transcription.custom.model", "whisper-1", String.class);
  /** The address of the OpenAI transcription service. */
  @Nonnull
  public static final ConfigKey KEY_OPENAI_URL = new ConfigKey("cowork.calls.transcription.openai.url", "https://api.openai.com/v1/audio/transcriptions", String.class);
  /** The address of the OVH transcription service. */
  @Nonnull
  public static final ConfigKey KEY_OVH_URL = new ConfigKey("cowork.calls.transcription.ovh.url", "https://oai.endpoints.kepler.ai.cloud.ovh.net/v1/audio/transcriptions", String.class);
  /** The address of the Mistral transcription service. */
  @Nonnull
  public static final ConfigKey KEY_MISTRAL_URL = new ConfigKey("cowork.calls.transcription.mistral.url", "https://api.mistral.ai/v1/audio/transcriptions", String.class);
  /** The base address of the Gladia service; its trailing slash makes resolve("upload") append to it. */
  @Nonnull
  public static final ConfigKey KEY_GLADIA_URL = new ConfigKey("cowork.calls.transcription.gladia.url", "https://api.gladia.io/v2/", String.class);
  /** The address of the chat service that writes the summary. */
  @Nonnull
  public static final ConfigKey KEY_SUMMARY_URL = new ConfigKey("cowork.calls.transcription.summary.url", "https://api.openai.com/v1/chat/completions", String.class);

  @Nonnull
  public static final ConfigValue<String> VALUE_MODE = new ConfigValue<>(KEY_MODE);
  @Nonnull
  public static final ConfigValue<String> VALUE_PROVIDER = new ConfigValue<>(KEY_PROVIDER);
  @Nonnull
  public static final ConfigValue<String> VALUE_API_KEY = new ConfigValue<>(KEY_API_KEY);
  @Nonnull
  public static final ConfigValue<String> VALUE_MODEL = new ConfigValue<>(KEY_MODEL);
  @Nonnull
  public static final ConfigValue<String> VALUE_LANGUAGE = new ConfigValue<>(KEY_LANGUAGE);
  @Nonnull
  public static final ConfigValue<Integer> VALUE_CHUNK_MAX_DURATION = new ConfigValue<>(KEY_CHUNK_MAX_DURATION);
  @Nonnull
  public static final ConfigValue<Boolean> VALUE_SUMMARY_ENABLED = new ConfigValue<>(KEY_SUMMARY_ENABLED);
  @Nonnull
  public static final ConfigValue<String> VALUE_VOSK_MODEL = new ConfigValue<>(KEY_VOSK_MODEL);
  @Nonnull
  public static final ConfigValue<String> VALUE_TEMPERATURE = new ConfigValue<>(KEY_TEMPERATURE);
  @Nonnull
  public static final ConfigValue<String> VALUE_PROMPT = new ConfigValue<>(KEY_PROMPT);
  @Nonnull
  public static final ConfigValue<String> VALUE_OVH_API_KEY = new ConfigValue<>(KEY_OVH_API_KEY);
  @Nonnull
  public static final ConfigValue<String> VALUE_OVH_MODEL = new ConfigValue<>(KEY_OVH_MODEL);
  @Nonnull
  public static final ConfigValue<String> VALUE_GLADIA_API_KEY = new ConfigValue<>(KEY_GLADIA_API_KEY);
  @Nonnull
  public static final ConfigValue<String> VALUE_MISTRAL_API_KEY = new ConfigValue<>(KEY_MISTRAL_API_KEY);
  @Nonnull
  public static final ConfigValue<String> VALUE_MISTRAL_MODEL = new ConfigValue<>(KEY_MISTRAL_MODEL);
  @Nonnull
  public static final ConfigValue<String> VALUE_CUSTOM_URL = new ConfigValue<>(KEY_CUSTOM_URL);
  @Nonnull
  public static final ConfigValue<String> VALUE_CUSTOM_API_KEY = new ConfigValue<>(KEY_CUSTOM_API_KEY);
  @Nonnull
  public static final ConfigValue<String> VALUE_CUSTOM_MODEL = new ConfigValue<>(KEY_CUSTOM_MODEL);
  @Nonnull
  public static final ConfigValue<String> VALUE_OPENAI_URL = new ConfigValue<>(KEY_OPENAI_URL);
  @Nonnull
  public static final ConfigValue<String> VALUE_OVH_URL = new ConfigValue<>(KEY_OVH_URL);
  @Nonnull
  public static final ConfigValue<String> VALUE_MISTRAL_URL = new ConfigValue<>(KEY_MISTRAL_URL);
  @Nonnull
  public static final ConfigValue<String> VALUE_GLADIA_URL = new ConfigValue<>(KEY_GLADIA_URL);
  @Nonnull
  public static final ConfigValue<String> VALUE_SUMMARY_URL = new ConfigValue<>(KEY_SUMMARY_URL);

  /**
   * Unbounded pool that runs only the transcription jobs from transcribeAsync; provider builds run
   * on the common pool instead.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * Used only by summarize. The 30 second limit covers connecting; each summary request adds its
   * own 120 second limit.
   */
  private final HttpClient httpClient = HttpClient.newBuilder()
                                                  .connectTimeout(Duration.ofSeconds(30))
                                                  .build();

  /**
   * Keys whose change triggers reconfigure. The language, chunk duration and summary keys are left
   * out because the code reads them fresh on each call. KEY_MODE is included, although it is not
   * part of the signature, so that switching modes still resyncs and broadcasts the state.
   */
  private static final Set<@Nonnull String> CHANGE_KEYS = Set.of(
      KEY_MODE.getKey(),
      KEY_PROVIDER.getKey(),
      KEY_API_KEY.getKey(),
      KEY_MODEL.getKey(),
      KEY_VOSK_MODEL.getKey(),
      KEY_TEMPERATURE.getKey(),
      KEY_PROMPT.getKey(),
      KEY_OVH_API_KEY.getKey(),
      KEY_OVH_MODEL.getKey(),
      KEY_GLADIA_API_KEY.getKey(),
      KEY_MISTRAL_API_KEY.getKey(),
      KEY_MISTRAL_MODEL.getKey(),
      KEY_CUSTOM_URL.getKey(),
      KEY_CUSTOM_API_KEY.getKey(),
      KEY_CUSTOM_MODEL.getKey(),
      KEY_OPENAI_URL.getKey(),
      KEY_OVH_URL.getKey(),
      KEY_MISTRAL_URL.getKey(),
      KEY_GLADIA_URL.getKey());

  /**
   * Built backend for the current providerSignature. It is set only by getProvider and cleared
   * only by shutdownProvider, under the write lock.
   */
  @Nullable
  private volatile Transcriber2 provider;

  /** A transcription holds the read lock; closing the provider holds the write lock. */
  private final ReentrantReadWriteLock providerLock = new ReentrantReadWriteLock();

  /**
   * Signature of the settings that provider or providerFuture was built from. Null means nothing
   * is built or pending.
   */
  @Nullable
  private volatile String providerSignature;

  /**
   * Pending build started by startInitialization. getProvider takes its result and then resets
   * this field to null.
   */
  @Nullable
  private volatile CompletableFuture<Transcriber2> providerFuture;

  private static TranscriptionService instance;

  private TranscriptionService() {
    // Registered once, so every later configuration change on the current configuration reaches
    // reconfigure on this single instance.
    ConfigurationManager.getInstance().addConfigurationChangeListener(new ConfigurationChangeListener() {
      @Override
      public void configurationChanged(ConfigurationChangeEvent e) {
        // Events for a configuration other than the active one are ignored, because all values are
        // read from the active one.
        if(!e.isCurrentConfiguration()) {
          return;
        }
        switch (e.getType()) {
          // Type 0 always reconfigures, without looking at which keys changed.
          case 0:
            reconfigure();
            break;
          case 2:
          case 7:
            // Types 2 and 7 carry the changed keys. Reconfigure runs at most once per event, and
            // only if one of those keys is in CHANGE_KEYS; the break leaves the key loop early.
            var mod = (ConfigurationModificationEvent)e;
            for (String key : mod.getChangedKeys()) {
              if (CHANGE_KEYS.contains(key)) {
                reconfigure();
                break;
              }
            }
            break;
        }

      }
    });
  }

  /**
   * Get the singleton instance of the TranscriptionService.
   *
   * @return the TranscriptionService instance
   */
  public static @Nonnull TranscriptionService getInstance() {
    // Double-checked creation under the class lock. The constructor registers the listener, and
    // when the selected provider is already configured a build starts at once, so the first
    // transcription does not pay the whole setup cost.
    var service = instance;
    if (service == null) {
      synchronized (TranscriptionService.class) {
        service = instance;
        if (service == null) {
          service = instance = new TranscriptionService();
          if (instance.isProviderConfigured()) {
            instance.startInitialization();
          }
        }
      }
    }
    return service;
  }

  /**
   * Check if the currently selected provider is configured.
   *
   * @return true if the current provider has all required configuration set
   */
  public boolean isProviderConfigured() {
    var provider = VALUE_PROVIDER.get();
    return isConfigured(provider);
  }

  /**
   * Check whether the key configuration is sufficient for the given provider
   *
   * @param provider the provider name
   * @return true if the provider has all required configuration set
   */
  private static boolean isConfigured(@Nullable String provider) {
    // A missing or blank name counts as "openai", matching the fallback in getProviderSignature
    // and startInitialization.
    if (provider == null || provider.isBlank()) {
      provider = "openai";
    }
    switch (provider) {
      case "vosk":
        return hasValue(VALUE_VOSK_MODEL.get());
      case "ovh":
        return hasValue(VALUE_OVH_API_KEY.get()) && hasValue(VALUE_OVH_MODEL.get());
      case "gladia":
        return hasValue(VALUE_GLADIA_API_KEY.get());
      case "mistral":
        return hasValue(VALUE_MISTRAL_API_KEY.get()) && hasValue(VALUE_MISTRAL_MODEL.get());
      case "custom":
        // A custom server needs a URL and a model; the API key is optional. The URL must also
        // parse through WhisperTranscriptionProvider.toUri, otherwise the provider counts as
        // unconfigured.
        if (hasValue(VALUE_CUSTOM_URL.get()) && hasValue(VALUE_CUSTOM_MODEL.get())) {
          try {
            WhisperTranscriptionProvider.toUri(VALUE_CUSTOM_URL.get());
          } catch (IllegalArgumentException e) {
            return false;
          }
          return true;
        }
        return false;
      case "openai":
      default:
        // Unknown provider names fall through to this branch and so need the main API key.
        return hasValue(VALUE_API_KEY.get());
    }
  }

  private static boolean hasValue(@Nullable String value) {
    return value != null && !value.isBlank();
  }

  /**
   * Get the transcription mode.
   *
   * @return 'off', 'always_on', or 'manual'
   */
  public @Nonnull String getMode() {
    String mode = VALUE_MODE.get();
    if (mode == null) {
      return "off";
    }
    // Trimmed and lower-cased first. For example, " Always_On " gives "always_on", while "auto" or
    // an empty string gives "off".
    return switch (mode.trim().toLowerCase(Locale.ROOT)) {
      case "always_on" -> "always_on";
      case "manual" -> "manual";
      default -> "off";
    };
  }

  /**
   * Check if transcription is enabled.
   *
   * @return true if the mode is not 'off' and the current provider is configured
   */
  public boolean isEnabled() {
    // A selected mode alone is not enough: without complete provider settings this returns false,
    // and isAlwaysOn and isManual behave the same way.
    return !"off".equals(getMode()) && isProviderConfigured();
  }

  /**
   * Check if transcription is always-on.
   *
   * @return true if the mode is 'always_on' and the current provider is configured
   */
  public boolean isAlwaysOn() {
    return "always_on".equals(getMode()) && isProviderConfigured();
  }

  /**
   * Check if transcription is manual.
   *
   * @return true if the mode is 'manual' and the current provider is configured
   */
  public boolean isManual() {
    return "manual".equals(getMode()) && isProviderConfigured();
  }

  /**
   * Get the maximum duration of an audio chunk in milliseconds.
   *
   * @return the chunk duration in milliseconds
   */
  public long getChunkDurationMillis() {
    Integer seconds = VALUE_CHUNK_MAX_DURATION.get();
    // A missing setting falls back to 30 seconds. A setting of 45 gives 45 * 1000 = 45000 ms,
    // computed as long so large values do not overflow int.
    return (seconds != null ? seconds : 30) * 1000L;
  }

  /**
   * Transcribe the given audio request asynchronously.
   *
   * @param request the request containing audio, language, and settings
   * @return a future with the transcription result (empty result on error)
   */
  @Nonnull
  CompletableFuture<TranscriptionResult> transcribeAsync(@Nonnull TranscriptionRequest request) {
    // Runs on pooled threads. Every exception becomes an empty result, so callers never see a
    // failed future from this method.
    return CompletableFuture.supplyAsync(() -> {
      // Every exception becomes an empty result, so callers never receive a failed future from
      // this method.
      try {
        return transcribe(request);
      } catch (Exception e) {
        LOG.error("Transcription failed: " + e.getMessage(), e);
        return TranscriptionResult.empty();
      }
    }, executor);
  }

  /**
   * Transcribes a whole audio chunk asynchronously; a text that is not empty goes to the listener.
   *
   * @param wavData the audio as WAV file
   * @param listener receives the text
   */
  public void transcribeAsync(byte @Nonnull [] wavData, @Nonnull Consumer<String> listener) {
    // Starts with an empty segment summary. The listener runs on the pool thread and is skipped
    // when the text is null or blank, which includes every failed transcription.
    transcribeAsync(new TranscriptionRequest(wavData, SegmentSummary.empty(), null)).thenAccept(result -> {
      String text = result.text();
      if (text != null && !text.isBlank()) {
        listener.accept(text);
      }
    });
  }

  /**
   * Transcribe the given audio request.
   *
   * @param request the request containing audio, language, and settings
   * @return the transcription result, or an empty result if no provider is available
   */
  private @Nonnull TranscriptionResult transcribe(@Nonnull TranscriptionRequest request) {
    // Incomplete settings give a result whose text is an empty string, unlike the empty() result
    // returned when no backend exists.
    if (!request.settings().isComplete()) {
      return TranscriptionResult.of("");
    }
    // May block while a provider build finishes; see getProvider.
    Transcriber2 currentProvider = getProvider();
    if (currentProvider == null) {
      return TranscriptionResult.empty();
    }

    String lang = VALUE_LANGUAGE.get();
    // A blank language becomes null, so the backend gets no language hint instead of an empty one.
    if (lang != null && lang.isBlank()) {
      lang = null;
    }

    // Combines the language, the configured prompt and the request's previous text into the prompt
    // for this chunk.
    String prompt = TranscriptPrompts.buildPrompt(lang, VALUE_PROMPT.get(), request.previousText());
    TranscriptionResult result;
    // The read lock lets transcriptions run side by side, while shutdownProvider must wait for the
    // write lock before it closes the backend in use.
    providerLock.readLock().lock();
    try {
      // Checked under the lock: if shutdownProvider ran after getProvider returned, the field is
      // null or a newer object, and the closed backend must not be used.
      if (provider != currentProvider) {
        // The provider was closed or replaced in the meantime.
        return TranscriptionResult.empty();
      }
      // A backend that is also a Transcriber receives the prompt and the request settings. Any
      // other backend gets only audio and language, and its plain string is wrapped into a result.
      if (currentProvider instanceof Transcriber transcriber) {
        result = transcriber.transcribe(request.audio(), lang, prompt, request.settings());
      } else {
        result = TranscriptionResult.of(currentProvider.transcribe(request.audio(), lang));
      }
    } finally {
      providerLock.readLock().unlock();
    }
    // Filtering happens after the lock is released. Only the text is replaced; words and timing
    // pass through unchanged.
    String text = TranscriptFilter.filterText(result, request.settings());
    return new TranscriptionResult(text, result.words(), result.timed());
  }

  /**
   * Summarize the given transcript with the OpenAI chat API.
   *
   * @param transcript the transcript to summarize
   * @return the summary string, or null if summarization failed
   */
  public @Nullable String summarize(@Nonnull String transcript) {
    // Uses the main API key even when a different transcription provider is selected; without it
    // no summary is attempted.
    String apiKey = VALUE_API_KEY.get();
    if (apiKey == null || apiKey.isEmpty()) {
      return null;
    }
    if (transcript.isBlank()) {
      return null;
    }

    // The reply language comes from the configured language, named in English, so "de" gives
    // "German"; a blank setting falls back to the system locale.
    String displayLanguage = getLocale().getDisplayLanguage(Locale.ENGLISH);

    String body = new Json().toJson(new ChatRequest(transcript, displayLanguage));

    try {
      HttpRequest request = HttpRequest.newBuilder()
                                       .uri(URI.create(VALUE_SUMMARY_URL.get()))
                                       .header("Authorization", "Bearer " + apiKey)
                                       .header("Content-Type", "application/json")
                                       .timeout(Duration.ofSeconds(120))
                                       .POST(HttpRequest.BodyPublishers.ofString(body))
                                       .build();

      // Runs on the calling thread. Any status other than 200 is logged with its body and gives
      // null, as do network errors and timeouts in the catch below.
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        LOG.error("Summary API error " + response.statusCode() + ": " + response.body());
        return null;
      }

      return extractSummary(response.body());
    } catch (Exception e) {
      LOG.error("Summary generation failed: " + e.getMessage(), e);
      return null;
    }
  }

  /**
   * Get the locale from the configured language.
   *
   * @return the configured locale, or default system locale
   */
  public @Nonnull Locale getLocale() {
    String lang = VALUE_LANGUAGE.get();
    if (lang == null || lang.isBlank()) {
      return Locale.getDefault();
    }

    // An unparsable tag gives a locale with an empty language, which falls through to the default.
    // "de-CH", for example, is kept as is.
    Locale locale = Locale.forLanguageTag(lang);
    if (locale.getLanguage() != null && !locale.getLanguage().isBlank()) {
      return locale;
    }

    return Locale.getDefault();
  }

  /**
   * Build a signature string from current transcription config values.
   * This is used to detect when the provider configuration has changed.
   *
   * @return the signature string, or null if provider is not configured for the current provider
   */
  private static @Nullable String getProviderSignature() {
    // Only the empty string is replaced here, whereas isConfigured also treats a blank name as
    // "openai".
    String provider = VALUE_PROVIDER.get();
    if (provider == null || provider.isEmpty()) {
      provider = "openai";
    }
    if (!isConfigured(provider)) {
      return null;
    }
    // Each signature holds exactly the settings that feed that provider's constructor, plus its
    // endpoint where it has one. For example, "vosk" with model "m" gives "vosk|m", so changing
    // the prompt does not rebuild a vosk backend.
    return switch (provider) {
      case "vosk" -> provider + "|" + VALUE_VOSK_MODEL.get();
      case "ovh" -> provider + "|" + VALUE_OVH_API_KEY.get() + "|" + VALUE_OVH_MODEL.get() + "|" + VALUE_TEMPERATURE.get() + "|" + VALUE_PROMPT.get() + "|" + VALUE_OVH_URL.get();
      case "gladia" -> provider + "|" + VALUE_GLADIA_API_KEY.get() + "|" + VALUE_GLADIA_URL.get();
      case "mistral" -> provider + "|" + VALUE_MISTRAL_API_KEY.get() + "|" + VALUE_MISTRAL_MODEL.get() + "|" + VALUE_TEMPERATURE.get() + "|" + VALUE_MISTRAL_URL.get();
      case "custom" -> provider + "|" + VALUE_CUSTOM_URL.get() + "|" + VALUE_CUSTOM_API_KEY.get() + "|" + VALUE_CUSTOM_MODEL.get() + "|" + VALUE_TEMPERATURE.get()
          + "|" + VALUE_PROMPT.get();
      case "openai" -> provider + "|" + VALUE_API_KEY.get() + "|" + VALUE_MODEL.get() + "|" + VALUE_TEMPERATURE.get() + "|" + VALUE_PROMPT.get() + "|" + VALUE_OPENAI_URL.get();
      default -> provider + "|" + VALUE_API_KEY.get() + "|" + VALUE_MODEL.get() + "|" + VALUE_TEMPERATURE.get() + "|" + VALUE_PROMPT.get() + "|" + VALUE_OPENAI_URL.get();
    };
  }

  /**
   * Returns the part before the first '|' for log messages, so that keys never appear in the log.
   * "vosk|m" gives "vosk" and null gives "none".
   */
  private static @Nonnull String providerName(@Nullable String signature) {
    if (signature == null) {
      return "none";
    }
    int sep = signature.indexOf('|');
    return sep >= 0 ? signature.substring(0, sep) : signature;
  }

  /**
   * Re-initialize the provider and broadcast state changes to all participants.
   * Called from the configuration listener.
   */
  private synchronized void reconfigure() {
    // Synchronized like the other provider methods, so a reconfigure cannot interleave with
    // getProvider or with a build start.
    boolean enabled = isEnabled();
    boolean transcriptionAlwaysOn = isAlwaysOn();

    if (!enabled) {
      LOG.status("Transcription has been disabled");
      shutdownProvider();
      // Tells CallTranscriptManager that transcription is off, then tells every participant.
      CallTranscriptManager.getInstance().syncTranscriptionState(false, false);
      broadcastState();
      return;
    }

    String signature = getProviderSignature();
    if (signature == null) {
      LOG.status("Transcription disabled due to incomplete provider configuration");
      shutdownProvider();
      CallTranscriptManager.getInstance().syncTranscriptionState(false, false);
      broadcastState();
      return;
    }

    // Same provider settings, so the backend is kept. This path handles mode changes, which alter
    // the always-on flag but not the signature.
    if (signature.equals(providerSignature)) {
      CallTranscriptManager.getInstance().syncTranscriptionState(true, transcriptionAlwaysOn);
      broadcastState();
      return;
    }

    LOG.status("Transcription provider configuration changed: " + providerName(providerSignature) + " -> " + providerName(signature));
    // The old backend is closed before the new build starts; transcriptions arriving in between
    // wait in getProvider for the new one.
    shutdownProvider();
    startInitialization();
    CallTranscriptManager.getInstance().syncTranscriptionState(true, transcriptionAlwaysOn);
    broadcastState();
  }

  /**
   * Broadcast transcription enabled and mode state to all participants of all conferences.
   */
  private void broadcastState() {
    // Both values are computed once before the loops, so every participant receives the same pair
    // of events.
    boolean enabled = isEnabled();
    String mode = getMode();

    var handler = WebSocketEventHandler.getInstance();
    for (CallConference<Participant2> conference : CoWorkCallsManager.getInstance().getRooms()) {
      for (Participant2 p : conference.getParticipants()) {
        // One event carries the enabled flag and a second one carries the mode string, sent to
        // each participant of each room.
        handler.sendEvent(p.getClientId(),
                          () -> new WebSocketEventData("cowork.call.transcription.enabled", enabled));
        handler.sendEvent(p.getClientId(),
                          () -> new WebSocketEventData("cowork.call.transcription.mode", mode));
      }
    }
  }

  /**
   * Start the asynchronous initialization of the provider for the current configuration.
   */
  private synchronized void startInitialization() {
    String signature = getProviderSignature();
    if (signature == null) {
      return;
    }

    LOG.status("Starting async initialization for transcription provider: " + providerName(signature));
    // Recorded before the build finishes, so getProvider can tell that the pending future belongs
    // to the current settings.
    providerSignature = signature;

    // Runs on the common pool without waiting. Settings are read again inside the task, and a
    // failed constructor yields null instead of a failed future.
    providerFuture = CompletableFuture.supplyAsync(() -> {
      try {
        String provider = VALUE_PROVIDER.get();
        if (provider == null || provider.isBlank())
          provider = "openai";

        String temp = VALUE_TEMPERATURE.get();

        return switch (provider) {
          case "vosk" -> new VoskTranscriber(VALUE_VOSK_MODEL.get());
          case "ovh" ->
              new OvhTranscriptionClient(VALUE_OVH_API_KEY.get(), VALUE_OVH_MODEL.get(), temp, VALUE_PROMPT.get());
          case "gladia" -> new GladiaTranscriptionProvider(VALUE_GLADIA_API_KEY.get());
          case "mistral" ->
              new MistralTranscriptionProvider(VALUE_MISTRAL_API_KEY.get(), VALUE_MISTRAL_MODEL.get(), temp);
          case "custom" ->
              new WhisperTranscriptionProvider(VALUE_CUSTOM_URL.get(), VALUE_CUSTOM_API_KEY.get(), VALUE_CUSTOM_MODEL.get(), temp, VALUE_PROMPT.get());
          case "openai" -> new OpenAiTranscriptionClient(VALUE_API_KEY.get(), VALUE_MODEL.get(), temp, VALUE_PROMPT.get());
          default -> new OpenAiTranscriptionClient(VALUE_API_KEY.get(), VALUE_MODEL.get(), temp, VALUE_PROMPT.get());
        };
      } catch (Exception e) {
        LOG.error("Async provider initialization failed: " + e.getMessage(), e);
        return null;
      }
    });
  }

  /**
   * Get the provider that matches the current configuration.
   *
   * @return the provider, or null if not configured or initialization failed
   */
  private synchronized @Nullable Transcriber2 getProvider() {
    // A signature of null means the settings are now incomplete, so any existing backend is
    // closed.
    String signature = getProviderSignature();
    if (signature == null) {
      shutdownProvider();
      return null;
    }

    // Fast path: the backend was already built for these exact settings.
    if (provider != null && signature.equals(providerSignature)) {
      return provider;
    }

    // A build for the current settings is pending, so this waits for it while holding the monitor,
    // which also blocks reconfigure during the wait. A build that failed yields null. The next
    // call then finds neither a backend nor a future and falls through to a rebuild.
    if (providerFuture != null && signature.equals(providerSignature)) {
      try {
        var obj = providerFuture.get();
        provider = obj;
        providerFuture = null;
        return provider;
      } catch (Exception e) {
        LOG.error("Failed waiting for provider initialization: " + e.getMessage(), e);
        providerFuture = null;
        providerSignature = null;
        return null;
      }
    }

    // If the signature has changed or the previous init failed, we shutdown, and try again
    shutdownProvider();
    startInitialization();
    try {
      provider = providerFuture.get();
      providerFuture = null;
      return provider;
    } catch (Exception e) {
      LOG.error("Failed waiting for provider initialization: " + e.getMessage(), e);
      providerFuture = null;
      providerSignature = null;
      return null;
    }
  }

  /**
   * Shutdown the active provider and clear all provider state.
   */
  private synchronized void shutdownProvider() {
    // A pending build is cancelled and forgotten before the backend is closed, so getProvider
    // cannot adopt it later.
    if (providerFuture != null) {
      providerFuture.cancel(true);
      providerFuture = null;
    }
    Transcriber2 current = provider;
    if (current != null) {
      // Waits until no transcription holds the read lock, so close never runs under an active call
      // to the backend.
      providerLock.writeLock().lock();
      try {
        try {
          current.close();
        } catch (Exception e) {
          // A failure to close is only logged; the field is still cleared so that a new backend
          // can be built.
          LOG.warn("Error closing transcription provider: " + e.getMessage());
        }
        provider = null;
      } finally {
        providerLock.writeLock().unlock();
      }
    }
    // Cleared in every case, so the next getProvider or reconfigure sees the settings as changed.
    providerSignature = null;
  }

  /**
   * Reads choices[0].message.content from the chat response. A missing level gives null, and an
   * element of the wrong type throws ClassCastException, which the catch turns into null.
   */
  private @Nullable String extractSummary(String json) {
    try {
      Map<?, ?> root = new Json().fromJson(json, HashMap.class);
      if (root == null) {
        return null;
      }
      List<?> choices = (List<?>)root.get("choices");
      if (choices == null || choices.isEmpty()) {
        return null;
      }
      Map<?, ?> first = (Map<?, ?>)choices.get(0);
      Map<?, ?> message = (Map<?, ?>)first.get("message");
      if (message == null) {
        return null;
      }
      Object content = message.get("content");
      return content != null ? content.toString() : null;
    } catch (Exception e) {
      LOG.warn("Failed to parse chat response: " + e.getMessage());
      return null;
    }
  }

  @JsonData
  private static class ChatRequest {
    private final String model = "gpt-5.6-luna";
    private final String reasoning_effort = "none";
    private final Message[] messages;

    ChatRequest(String transcript, String language) {
      // The developer message fixes the task and the reply language, and the user message carries
      // the full transcript.
      this.messages = new Message[]{
          new Message("developer", "You are a helpful assistant that summarizes meeting transcripts. Highlight key points, decisions, and action items. Respond in " + language + "."),
          new Message("user", "Please summarize the following meeting transcript:\n\n" + transcript)
      };
    }

    @JsonData
    private static class Message {
      private final String role;
      private final String content;

      Message(String role, String content) {
        this.role = role;
        this.content = content;
      }
    }
  }
}

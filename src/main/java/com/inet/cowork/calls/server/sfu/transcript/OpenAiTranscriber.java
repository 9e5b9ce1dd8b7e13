/*
 * Sends WAV audio to an OpenAI transcription endpoint and returns the recognized text, or null.
 * recognize builds one multipart body once (model, response_format, optional language, temperature
 * and prompt, then the audio file part) and reuses it for up to three POST attempts. A 200 reply
 * is parsed by extractText. A 429 reply or an I/O failure waits with exponential backoff before
 * the next attempt. Any other status throws an UncheckedIOException carrying the message that
 * extractErrorMessage pulls from the error JSON. Fields are fixed after construction, and one
 * HttpClient serves every call on an instance.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * OpenAI Whisper Audio Transcription API client.
 * Endpoint: https://api.openai.com/v1/audio/transcriptions
 */
public class OpenAiTranscriber implements SpeechRecognizer {

  private static final Logger log = LogManager.getLogger("CoWork Transcript");

  /**
   * The 30 second limit covers only establishing the connection; each request also sets its own 60
   * second overall timeout.
   */
  private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

  private final String apiKey;

  private final String model;

  @Nullable
  private final String temperature;

  @Nullable
  private final String prompt;

  /**
   * Creates an OpenAI transcription client with the given API key, model, temperature and prompt.
   *
   * @param apiKey      the OpenAI API key
   * @param model       the model ID, whisper-1 if null or empty
   * @param temperature optional sampling temperature
   * @param prompt      optional initial prompt
   */
  public OpenAiTranscriber(String apiKey, String model, @Nullable String temperature, @Nullable String prompt) {
    this.apiKey = apiKey;
    // A null or empty model falls back to "whisper-1", so the "model" form field is never empty.
    this.model = model != null && !model.isEmpty() ? model : "whisper-1";
    this.temperature = temperature;
    this.prompt = prompt;
  }

  @Nullable
  @Override
  public String recognize(byte[] wavData, @Nullable String language) {
    // A missing or empty key returns null without any network call.
    if (apiKey == null || apiKey.isEmpty()) {
      return null;
    }
    // The same boundary string must appear both in the Content-Type header and between the body
    // parts, so it is created once per call.
    String boundary = "----CoWorkTranscript" + System.nanoTime();
    byte[] body = buildMultipartBody(boundary, wavData, model, language);

    // The body is built once outside the loop; each attempt rebuilds only the request around the
    // same bytes.
    for (int attempt = 0; attempt < 3; attempt++) {
      try {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create("https://api.openai.com/v1/audio/transcriptions"))
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .timeout(Duration.ofSeconds(60))
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == 200) {
          return extractText(response.body());
        }
        if (response.statusCode() == 429) {
          // The wait doubles per attempt: attempt 0 waits 2000 ms, attempt 1 waits 4000 ms and
          // attempt 2 waits 8000 ms. After a 429 on the third attempt the loop ends and null is
          // returned.
          long waitMs = (long)Math.pow(2, attempt + 1) * 1000;
          log.info("Rate limited, retrying in " + waitMs + "ms");
          Thread.sleep(waitMs);
          continue;
        }
        String errorMsg = extractErrorMessage(response.body());
        log.error("Transcription API error " + response.statusCode() + ": " + errorMsg);
        // UncheckedIOException is not an IOException, so the catch below does not handle it: this
        // status reaches the caller at once and is not retried.
        throw new UncheckedIOException(new IOException(errorMsg));
      } catch (InterruptedException e) {
        // The interrupt flag is restored so callers can still see the interruption, and the
        // attempt is abandoned.
        Thread.currentThread().interrupt();
        return null;
      } catch (IOException e) {
        log.warn("Transcription request failed (attempt " + (attempt + 1) + "): " + e.getMessage());
        // The third I/O failure returns null. Earlier failures wait 2000 ms, then 4000 ms, before
        // retrying.
        if (attempt == 2) {
          return null;
        }
        try {
          Thread.sleep((long)Math.pow(2, attempt + 1) * 1000);
        } catch (InterruptedException ignored) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }
    return null;
  }

  @Override
  public void close() {
    // nothing to release
  }

  private byte[] buildMultipartBody(String boundary, byte[] wavData, String model, @Nullable String language) {
    FastByteArrayOutputStream out = new FastByteArrayOutputStream();
    String crlf = "\r\n";

    try {
      // form fields
      writeFormPart(out, boundary, "model", model);
      // The json format makes the reply an object whose "text" field extractText reads.
      writeFormPart(out, boundary, "response_format", "json");
      if (language != null && !language.isEmpty()) {
        writeFormPart(out, boundary, "language", language);
      }
      if (temperature != null && !temperature.isEmpty()) {
        writeFormPart(out, boundary, "temperature", temperature);
      }
      if (prompt != null && !prompt.isEmpty()) {
        writeFormPart(out, boundary, "prompt", prompt);
      }

      // audio file
      out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(
          ("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(("Content-Type: audio/wav\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(
          crlf.getBytes(StandardCharsets.UTF_8));
      out.write(wavData);
      out.write(crlf.getBytes(StandardCharsets.UTF_8));
      out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return out.toByteArray();
  }

  private void writeFormPart(FastByteArrayOutputStream out, String boundary, String name, String value)
      throws IOException {
    out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
    // The blank line written by the double CRLF separates the part headers from the value.
    out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(
        value.getBytes(StandardCharsets.UTF_8));
    out.write(
        "\r\n".getBytes(StandardCharsets.UTF_8));
  }

  @SuppressWarnings("unchecked")
  @Nonnull
  private String extractErrorMessage(@Nullable String json) {
    // A null or blank body yields the fixed text "empty response".
    if (json == null || json.isBlank()) {
      return "empty response";
    }
    try {
      Map<String, Object> root = (Map<String, Object>)new Json().fromJson(json, HashMap.class);
      if (root != null) {
        Object errObj = root.get("error");
        if (errObj instanceof Map) {
          Object msg = ((Map<String, Object>)errObj).get("message");
          if (msg != null && !msg.toString().isBlank()) {
            return msg.toString();
          }
        }
      }
    } catch (Exception ignored) {
    }
    // Fallback to the raw body, truncated to 200 characters
    if (json.length() > 200) {
      // For example, a 250-character body becomes its first 200 characters plus "...".
      return json.substring(0, 200) + "...";
    }
    return json;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private String extractText(String json) {
    try {
      Map<String, Object> root = (Map<String, Object>)new Json().fromJson(json, HashMap.class);
      if (root == null) {
        return null;
      }
      Object textObj = root.get("text");
      // A reply without a "text" field yields null; a parse failure is logged and also yields
      // null.
      return textObj != null ? textObj.toString() : null;
    } catch (Exception e) {
      log.warn("Failed to parse transcription response: " + e.getMessage());
      return null;
    }
  }
}

/*
 * Builds the prompt text for the transcription engine from a language code, optional extra context
 * and the preceding segment's text. German and English codes, bare or with a region suffix, select
 * a fixed verbatim-transcription instruction in that language, and the context and previous text
 * are appended under intros in that language. Any other language gets only the context and
 * previous text. The result is null when the language matches neither and both of those are
 * absent.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates transcription prompts
 */
final class TranscriptPrompts {

  static @Nullable String buildPrompt(@Nullable String language, @Nullable String context,
                                      @Nullable String previousText) {
    // A null language becomes empty, which matches neither branch; case and surrounding spaces are
    // ignored, so " DE-at " selects German.
    String normalizedLanguage = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
    // Context is trimmed, or becomes null when it is blank or equal to the fixed default
    // instruction text.
    context = normalizeContext(context);
    String prompt;
    if ("de".equals(normalizedLanguage) || normalizedLanguage.startsWith("de-")) {
      prompt = appendContext(
              "Transkribiere alle verständlich gesprochenen Wörter vollständig, wortgetreu "
                      + "und in ihrer gesprochenen Reihenfolge. Behalte auch leise oder undeutlich "
                      + "gesprochene Wörter, Füllwörter, Wiederholungen, Versprecher und Satzabbrüche bei, "
                      + "soweit sie aus dem Audio verständlich sind. Lass keine verständlichen Textteile aus, "
                      + "fasse nicht zusammen, korrigiere nicht und formuliere nicht um. "
                      + "Gesprochene Wörter haben höchste Priorität. Gib klar hörbare nichtsprachliche "
                      + "Geräusche zusätzlich als kurze Beschreibung in eckigen Klammern aus. Auch kurze "
                      + "Einzelgeräusche und länger anhaltende Geräusche dürfen annotiert werden. Beschreibe "
                      + "nur den unmittelbar hörbaren Geräuschtyp, nicht eine vermutete Quelle oder Ursache. "
                      + "Wenn der Geräuschtyp nicht zuverlässig erkennbar ist, gib dafür nichts aus. Interpretiere "
                      + "Rauschen, Stille, Kompressionsartefakte und unklare Audioanteile weder als Sprache "
                      + "noch als bestimmtes Geräusch. Wenn weder verständliche Sprache noch ein klar "
                      + "erkennbares Geräusch vorhanden ist, gib leeren Text zurück.",
              context,
              "Zusätzlicher Kontext für Namen und Fachbegriffe: ");
      return appendPreviousText(prompt, previousText, "Vorheriger Kontext – nur zur Fortsetzung verwenden und nicht wiederholen: ");
    }
    if ("en".equals(normalizedLanguage) || normalizedLanguage.startsWith("en-")) {
      prompt = appendContext(
              "Transcribe all intelligibly spoken words completely and verbatim, in the order "
                      + "in which they were spoken. Preserve quiet or indistinct words, filler words, "
                      + "repetitions, slips of the tongue, false starts, and unfinished sentences whenever "
                      + "they are intelligible from the audio. Do not omit any intelligible text, summarize, "
                      + "correct, or rephrase. Spoken words have the highest priority. Additionally output clearly "
                      + "audible non-speech sounds as short descriptions in square brackets. Both brief individual "
                      + "sounds and sustained sounds may be annotated. Describe only the sound type that is "
                      + "directly audible, not an inferred source or cause. If the sound type cannot be identified "
                      + "reliably, output nothing for it. Do not interpret noise, silence, compression artifacts, or unclear "
                      + "audio as either speech or a specific sound. If there is "
                      + "neither intelligible speech nor a clearly identifiable sound, return an empty string.",
              context,
              "Additional context for names and terminology: ");
      return appendPreviousText(prompt, previousText, "Previous context – use only to continue and do not repeat: ");
    }
    // For other languages the context itself is the prompt, and the previous text follows after a
    // blank line with no intro.
    return appendPreviousText(context, previousText, "");
  }

  private static @Nullable String normalizeContext(@Nullable String context) {
    if (context == null || context.isBlank() || "Transcribe the entire conversation in full. If you are absolutely sure about recognizing sounds like laughing, music, telephone rings and others, descripe them in square brackets (e.g., [laughs], [phone rings]). Ignore background noise such as soft music, keyboard clicking and so on. If you are not sure about sounds, ignore them.".equals(context)) {
      return null;
    }
    return context.trim();
  }

  /**
   * Appends the context after a blank line behind its intro label; a null context leaves the
   * prompt unchanged.
   */
  private static @Nonnull String appendContext(@Nonnull String prompt, @Nullable String context, @Nonnull String intro) {
    if (context == null) {
      return prompt;
    }
    return prompt + "\n\n" + intro + context;
  }

  private static @Nullable String appendPreviousText(@Nullable String prompt, @Nullable String previousText,
                                                     @Nonnull String intro) {
    // Null or blank previous text adds nothing, so the prompt, possibly null, is returned as it
    // is.
    if (previousText == null || previousText.isBlank()) {
      return prompt;
    }
    String trimmed = previousText.trim();
    // Only the last 1500 characters are kept, the end nearest the new segment; a 2000-character
    // text loses its first 500.
    if (trimmed.length() > 1500) {
      trimmed = trimmed.substring(trimmed.length() - 1500);
    }
    // With no prompt, the previous text stands alone behind its intro, which is empty in the
    // fallback case.
    if (prompt == null || prompt.isBlank()) {
      return intro + trimmed;
    }
    // A blank line separates the prompt from the previous text; the intro is added only when it is
    // non-empty.
    return prompt + (intro.isEmpty() ? "\n\n" : "\n\n" + intro) + trimmed;
  }
}

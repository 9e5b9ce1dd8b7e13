/*
 * Removes bracketed sound annotations such as [music] from a transcription result unless the
 * probabilities of the words inside them pass confidence thresholds. filterText finds each bracket
 * span and asks isSpeechMatch about it when the segment summary is ready. It then either returns
 * only the confirmed spans for silence-only audio or rebuilds the text without the rejected ones.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Removes bracketed sound annotations ([noise], [music]) from transcribed text
 * unless the word confidences confirm them. For audio without speech only the
 * confirmed annotations are returned.
 */
final class TranscriptFilter {

  /**
   * Matches brackets with at least one character inside and no bracket or line break in between,
   * so nested or multi-line brackets never match.
   */
  private static final Pattern BRACKET_PATTERN = Pattern.compile("\\[[^\\[\\]\\r\\n]+\\]");

  /**
   * Filters a transcription result.
   *
   * @return the filtered text
   */
  static @Nullable String filterText(@Nonnull TranscriptionResult result, @Nonnull SegmentSummary settings) {
    String text = result.text();
    if (text == null || text.isEmpty()) {
      return text;
    }
    // A valid but incomplete summary yields empty text, not null.
    if (settings.isValid() && !settings.isComplete()) {
      return "";
    }
    Matcher matcher = BRACKET_PATTERN.matcher(text);
    List<MatchSpan> matches = new ArrayList<>();
    while (matcher.find()) {
      boolean keep = false;
      // Without a ready summary every span stays unconfirmed and is removed.
      if (settings.isReady()) {
        keep = isSpeechMatch(result, settings, matcher.group(), matcher.start(), matcher.end());
      }
      matches.add(new MatchSpan(matcher.start(), matcher.end(), keep));
    }

    // Silence-only audio returns just the confirmed annotations joined by spaces, e.g. "[music]
    // [laughs]", or an empty string when none is confirmed.
    if (settings.isSilenceOnly()) {
      StringBuilder annotations = new StringBuilder();
      for (MatchSpan match : matches) {
        // The keep flag: true copies the annotation into the output.
        if (match.keep()) {
          if (annotations.length() > 0) {
            annotations.append(' ');
          }
          annotations.append(text, match.start(), match.end());
        }
      }
      return annotations.toString();
    }

    if (matches.isEmpty()) {
      return text;
    }

    // mixed speech/annotations: drop the annotations that are not confirmed
    StringBuilder result2 = new StringBuilder(text.length());
    // Copies the text between spans and re-adds confirmed ones; whitespace around removed spans is
    // left as it was.
    int cursor = 0;
    for (MatchSpan match : matches) {
      result2.append(text, cursor, match.start());
      if (match.keep()) {
        result2.append(text, match.start(), match.end());
      }
      cursor = match.end();
    }
    result2.append(text, cursor, text.length());
    return result2.toString();
  }

  private static boolean isSpeechMatch(@Nonnull TranscriptionResult result,
                                       @Nonnull SegmentSummary settings,
                                       @Nonnull String match,
                                       int start, int end) {
    // Without word timing nothing can be checked, so the annotation is kept.
    if (!result.timed()) {
      return true;
    }
    List<TranscriptWord> words = result.words();
    if (words.isEmpty()) {
      return false;
    }

    String timingText = joinWords(words);
    // When the joined words equal the text, the regex offsets apply directly; otherwise the first
    // occurrence of the annotation text is used.
    int timingStart = timingText.equals(result.text()) ? start : timingText.indexOf(match);
    if (timingStart < 0) {
      return false;
    }

    int timingEnd = timingStart + (end - start);
    int wordStart = 0;
    int inspectedWords = 0;
    double sumLog = 0.0;
    double minProbability = settings.isFlaggedPause() ? 0.6 : 0.5;
    double avgProbability = settings.isFlaggedPause() ? 0.9 : 0.8;

    for (TranscriptWord word : words) {
      int wordEnd = wordStart + word.text().length();
      // The +1 and -1 skip the brackets themselves: for "[music]" at 5..12, only offsets 6..11 are
      // compared with each word.
      int overlapStart = Math.max(wordStart, timingStart + 1);
      int overlapEnd = Math.min(wordEnd, timingEnd - 1);
      wordStart = wordEnd;
      if (overlapStart >= overlapEnd) {
        continue;
      }
      // wordEnd minus the word length is the word's start, giving the offset inside the word;
      // overlaps of pure punctuation are skipped.
      if (!containsLetterOrDigit(word.text().substring(overlapStart - (wordEnd - word.text().length()),
              overlapEnd - (wordEnd - word.text().length())))) {
        continue;
      }

      inspectedWords++;
      // One inspected word below the minimum rejects the span; the final test uses the geometric
      // mean, e.g. 0.9 and 0.8 give about 0.85, kept normally but rejected after a flagged pause.
      if (Math.exp(word.logProbability()) < minProbability) {
        return false;
      }
      sumLog += word.logProbability();
    }

    if (inspectedWords == 0) {
      return false;
    }
    return Math.exp(sumLog / inspectedWords) >= avgProbability;
  }

  private static @Nonnull String joinWords(@Nonnull List<TranscriptWord> words) {
    StringBuilder result = new StringBuilder();
    for (TranscriptWord word : words) {
      result.append(word.text());
    }
    return result.toString();
  }

  private static boolean containsLetterOrDigit(@Nonnull String value) {
    return value.codePoints().anyMatch(Character::isLetterOrDigit);
  }

  private record MatchSpan(int start, int end, boolean keep) {
  }
}

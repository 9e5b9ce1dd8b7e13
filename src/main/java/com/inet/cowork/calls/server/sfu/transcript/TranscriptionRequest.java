package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An audio segment that should be transcribed.
 *
 * <p>The previous text, when present, is the text of the preceding segment
 * of the same capture and is passed as context for the transcription</p>
 */
record TranscriptionRequest(byte @Nonnull [] audio, @Nonnull SegmentSummary settings,
                            @Nullable String previousText) {
}

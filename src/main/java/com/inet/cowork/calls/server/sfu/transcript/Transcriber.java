/*
 * Synchronous contract turning one WAV clip, with optional language and prompt hints and its
 * segment summary, into a TranscriptionResult.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nullable;

interface Transcriber
{
  TranscriptionResult transcribe( byte[] wavBytes, @Nullable String language, @Nullable String prompt,
                                  SegmentSummary segment );
}

/*
 * Single-method contract that starts transcribing a request and delivers its result through a
 * future.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
interface AsyncTranscriber
{
  CompletableFuture<TranscriptionResult> transcribe( TranscriptionRequest request );
}

package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nullable;

/**
 * Interface for speech-to-text transcription engines.
 */
public interface Transcriber2 extends AutoCloseable {
    /**
     * Implementations may ignore the channel name; a null return means no usable text rather than
     * an error.
     */
    @Nullable String transcribe(byte[] audioData, @Nullable String channelName);
}

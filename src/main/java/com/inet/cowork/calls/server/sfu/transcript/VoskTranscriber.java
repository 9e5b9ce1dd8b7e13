package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Speech-to-text transcriber using the Vosk offline speech recognition engine.
 * <p>
 * Loads a Vosk model directory at construction time and holds it for the lifetime of this
 * instance. Each call to {@link #transcribe(byte[], String)} creates a new
 * {@link org.vosk.Recognizer} from the shared model.
 * </p>
 */
public class VoskTranscriber implements Transcriber2 {

    private static final Logger logger = LogManager.getLogger("CoWork Transcript");

    private final Model model;

    /**
     * Loads the Vosk model from the given directory.
     * <p>
     * Forces UTF-8 for the native JNA string layer and limits native Vosk log output to warnings.
     * Logs a message via the plugin logger once the model is loaded.
     * </p>
     *
     * @param modelPath path to the Vosk model directory
     * @throws IllegalArgumentException if the model cannot be loaded from the given path
     */
    public VoskTranscriber(String modelPath) {
        // Set before any native call so strings passed through JNA, including the model path, are
        // encoded as UTF-8.
        System.setProperty("jna.encoding", "UTF-8");
        LibVosk.setLogLevel(LogLevel.WARNINGS);
        try {
            model = new Model(modelPath);
            logger.info("Vosk model loaded from " + modelPath);
        } catch (Exception e) {
            // Wraps any load failure so callers see one unchecked exception type with the path in
            // the message.
            throw new IllegalArgumentException("Failed to load Vosk model from " + modelPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Transcribes a WAV audio buffer using Vosk.
     * <p>
     * Skips the 44-byte WAV header, keeps every third 16-bit sample and feeds the result to a
     * {@link Recognizer} running at 16 kHz.
     * </p>
     *
     * @param audioData  WAV bytes with a 44-byte header and 16-bit samples
     * @param language   ignored; present for interface compatibility
     * @return transcribed text, or {@code null} if no speech was detected, audio was empty or transcription failed
     */
    @Override
    public @Nullable String transcribe(byte[] audioData, @Nullable String language) {
        // A buffer of 44 bytes or fewer holds at most the header and no samples, so there is
        // nothing to recognize.
        if (audioData == null || audioData.length <= 44) {
            return null;
        }
        try {
            byte[] samples = extractSamples(audioData);
            try (Recognizer rec = new Recognizer(model, 16000f)) {
                // Warm-up: feed 500 ms of silence before the real audio.
                byte[] silence = new byte[16000 * 2 * 500 / 1000]; // 16 kHz, 16-bit, 500 ms = 16000 bytes
                // The recognizer receives this silence before the real samples, so any result is
                // produced after it.
                rec.acceptWaveForm(silence, silence.length);

                final int CHUNK = 4096;
                // The final chunk may be shorter than 4096 bytes; len keeps the copy inside the
                // array, so 10000 bytes give chunks of 4096, 4096 and 1808.
                for (int i = 0; i < samples.length; i += CHUNK) {
                    int len = Math.min(CHUNK, samples.length - i);
                    byte[] chunk = new byte[len];
                    System.arraycopy(samples, i, chunk, 0, len);
                    rec.acceptWaveForm(chunk, len);
                }
                // Only the final result is read; partial results from the chunks above are not
                // used.
                return parseText(rec.getFinalResult());
            }
        } catch (Exception e) {
            logger.error("Vosk transcription failed: " + e.getMessage(), e);
            // Any failure, native or in parsing, yields null so callers need only one "no text"
            // path.
            return null;
        }
    }

    @Override
    public void close() {
        try {
            // After this the shared model must not be used by further transcribe calls.
            model.close();
            logger.info("Vosk model closed");
        } catch (Exception e) {
            // Close failures are logged at warn level only and never propagate.
            logger.warn("Error closing Vosk model: " + e.getMessage());
        }
    }

    /**
     * Extracts raw PCM sample bytes from a WAV buffer (44-byte header + 16-bit samples).
     * Reads one sample per group of 3 samples.
     */
    private static byte[] extractSamples(byte[] wav) {
        final int WAV_HEADER = 44;
        final int BYTES_PER_SAMPLE = 2; // 16-bit PCM
        final int DECIMATION = 3;       // keep one sample out of three
        final int headerlessLen = wav.length - WAV_HEADER;
        // Trailing bytes that do not fill a whole group of three samples are dropped; 44 + 600
        // bytes give 600 / 2 / 3 = 100 samples.
        final int frames = headerlessLen / BYTES_PER_SAMPLE / DECIMATION;
        byte[] result = new byte[frames * BYTES_PER_SAMPLE];
        for (int i = 0; i < frames; i++) {
            // Picks the first sample of each group of three: output sample i comes from header + 6
            // * i bytes.
            int src = WAV_HEADER + i * DECIMATION * BYTES_PER_SAMPLE;
            // The two bytes of each sample are copied in their original order.
            result[i * 2]     = wav[src];
            result[i * 2 + 1] = wav[src + 1];
        }
        return result;
    }

    /**
     * Returns null for missing, blank or unparseable "text" so empty recognition is treated like
     * no speech.
     */
    private static @Nullable String parseText(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = new Json().fromJson(json, HashMap.class);
            if (map == null) return null;
            Object text = map.get("text");
            if (text == null) return null;
            String trimmed = text.toString().trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Exception e) {
            logger.warn("Failed to parse Vosk result: " + e.getMessage());
        }
        return null;
    }

}

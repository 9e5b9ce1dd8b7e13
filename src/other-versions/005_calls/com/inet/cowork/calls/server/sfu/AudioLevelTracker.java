package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Voice activity detection (VAD) and audio level tracking for a single incoming audio stream.
 * <p>
 * Uses a dynamic noise threshold: the threshold adapts to the ambient noise floor over time.
 * Speaking is detected by checking if the smoothed audio level exceeds the threshold.
 * Audio level updates are only sent when the level has changed significantly or periodically.
 */
public class AudioLevelTracker
{

    private final IceSession listener;

    private String streamId;

    private @Nonnull final String key;

    private double level;

    private boolean speaking;

    private int threshold;

    private int quietCount;

    private int peakLevel;

    private int sendCounter;

    private int lastSentLevel;

    /**
     * @param participantId the participant ID of the stream owner
     * @param listener the listener for speaking state changes and audio level updates
     * @param ssrc the SSRC of the incoming RTP stream
     * @param mediaDescriptions the SDP media descriptions to look up the stream ID from
     */
    public AudioLevelTracker( @Nonnull String participantId, @Nonnull IceSession listener, int ssrc,
            List<MediaDescription> mediaDescriptions )
    {
        // -100 dB is the floor every level is clamped to, so all state starts at silence.
        this.level = -100;
        this.speaking = false;
        this.threshold = -100;
        this.peakLevel = -100;
        this.lastSentLevel = -100;
        this.listener = listener;

        for( MediaDescription media : mediaDescriptions )
        {
            // A stream may be matched by its primary or secondary SSRC; if neither matches,
            // streamId stays null and the key ends in "null".
            if( media.getSsrc() == ssrc || media.getSecondarySsrc() == ssrc )
            {
                streamId = media.getStreamId();
                break;
            }
        }
        this.key = buildKey( participantId, streamId );
    }

    /**
     * Build the tracker key from the participant ID and stream ID.
     *
     * @param participantId the participant ID
     * @param streamId the stream ID
     * @return the key in the form "participantId-streamId"
     */
    public static @Nonnull String buildKey( String participantId, String streamId )
    {
        // removeParticipant relies on this format: buildKey(id, "") gives the prefix "id-" for
        // every stream of a participant.
        return participantId + "-" + streamId;
    }

    /**
     * @return the tracker key (participantId-streamId)
     */
    @Nonnull
    String getKey()
    {
        return key;
    }

    /**
     * Update the VAD state and level with a new incoming audio level.
     * <p>
     * Smoothly averages the current value with the previous to slow down any changes (slower while
     * speaking). Compares the smoothed value against the adapted threshold to detect speaking, and
     * continuously adjusts the threshold to the ambient noise floor based on the current value. The
     * peak of the values since the last update is sent via {@link IceSession#updateAudioLevel}
     * (throttled).
     *
     * @param audioLevel audio level in -dBov
     */
    void updateLevel( int audioLevel )
    {
        // The input is a positive attenuation, for example 40 becomes -40 dB; anything below -100
        // is clamped to -100.
        audioLevel = Math.max( -100, -audioLevel );
        boolean speaking;
        if( this.speaking )
        {
            // While speaking, each sample moves the level by 1/32; from -60, a -20 sample gives
            // (-60*31 - 20)/32 = -58.75.
            level = (level * 31 + audioLevel) / 32.0;
            // With threshold -70, speaking starts above -40 and ends only when the level falls to
            // -43 or below, which prevents flicker.
            speaking = level > threshold + 30 - 3; // 3 db lower for releasing the speaking state for hysteresis
        }
        else
        {
            // While silent, the faster 1/16 step lets speech start sooner.
            level = (level * 15 + audioLevel) / 16.0;
            speaking = level > threshold + 30;
        }

        if( speaking != this.speaking )
        {
            this.speaking = speaking;
            listener.updateSpeaking( key, speaking );
            if( speaking )
            {
                // Resets throttling so periodic updates are counted from the speech onset.
                sendCounter = 0;
            }
        }

        peakLevel = Math.max( audioLevel, peakLevel );
        // Sends on a 30 dB jump from the last sent value, or on every 10th sample; the peak since
        // the last send is reported.
        if( Math.abs( audioLevel - lastSentLevel ) >= 30 || ++sendCounter % 10 == 0 )
        {
            lastSentLevel = peakLevel;
            listener.updateAudioLevel( key, lastSentLevel );
            // Peak tracking restarts from the current sample.
            peakLevel = audioLevel;
        }

        // Adjust threshold to ambient noise floor using the current level.
        if( audioLevel < threshold )
        {
            // Quiet: pull threshold down toward the noise floor (3:1 decay).
            threshold = (threshold * 3 + audioLevel) / 4;
            quietCount = 0;
        }
        else
        {
            // Loud: count consecutive non-quiet samples; every 50 samples after the first 50
            // raise the threshold by 1 dB.
            quietCount++;
            // Raises happen at 100, 150 and so on, never at 50; one quiet sample restarts the
            // count.
            if( quietCount > 50 && quietCount % 50 == 0 )
            {
                threshold++;
            }
        }
    }

}

package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.cowork.calls.server.sfu.dtls.DtlsCertificate;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Storage for SDP data from the current server session.
 */
public class SdpLogs {

    /**
     * Logger for errors in the SDP handling.
     */
    public static final Logger logger = LogManager.getLogger("CoWork SDP");

    /**
     * Incremented once per buildDescription call, so each description carries a higher session
     * version in its o= line.
     */
    private AtomicInteger versionCounter = new AtomicInteger();

    /**
     * Fixed for the lifetime of this object, so every description built here shares the same o=
     * session id.
     */
    private String sessionId = String.valueOf(System.currentTimeMillis());

    private final String iceUfrag, icePassword;

    /**
     * The index is the mid: the section at index i is written with a=mid:i and listed as i in the
     * BUNDLE group.
     */
    @Nonnull
    private final List<@Nonnull MediaTrackState> mediaSections = new CopyOnWriteArrayList<>();

    private HeaderExtensionFilter rtpWriter;

    @Nonnull
    private final SdpCapabilities codecRegistry;

    private boolean dtlsActive;

    /**
     * Index-aligned with mediaSections and filled only by buildDescription with mapped payloads;
     * entries may be null.
     */
    private final List<@Nullable MediaTrackState> savedStates = new CopyOnWriteArrayList<>();

    /**
     * Set by saveState and cleared by restoreState; null while no save is pending.
     */
    private List<@Nonnull MediaTrackState> removedSections;

    private List<@Nullable MediaTrackState> savedSections;

    public SdpLogs(@Nonnull SdpCapabilities codecRegistry, String iceUfrag, String icePassword) {
        this.codecRegistry = codecRegistry;
        this.iceUfrag = iceUfrag;
        this.icePassword = icePassword;
    }

    /**
     * The current media sections in the session.
     *
     * @return track information.
     */
    public @Nonnull List<@Nonnull MediaTrackState> getMediaSections() {
        return mediaSections;
    }

    /**
     * Each call replaces the stored filter, so the next buildDescription writes the extmaps
     * collected by the latest parse.
     */
    @Nonnull HeaderExtensionFilter createRtpWriter() {
        rtpWriter = new HeaderExtensionFilter(codecRegistry);
        return rtpWriter;
    }

    /**
     * Returns a new CodecRegistry built from the session registry on every call.
     */
    @Nonnull CodecRegistry createCandidateWriter() {
        return new CodecRegistry(codecRegistry);
    }

    /**
     * Tell what DTLS setup role this service should announce.
     *
     * @param active <code>true</code>: DTLS setup is active, <code>false</code>: DTLS setup is passive.
     */
    public void setDtlsActive( boolean active ) {
        dtlsActive = active;
    }

    /**
     * Save the current state, for restoring it later.
     */
    public void saveState() {
        // size is the number of sections written by the last mapped buildDescription. Sections
        // beyond that count are taken out, and the first size sections get their recorded previous
        // state. Example: 3 written and 5 present means sections 3 and 4 are removed.
        int size = savedStates.size();
        ArrayList<MediaTrackState> previousStates = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            MediaTrackState track = mediaSections.get(i);
            previousStates.add(track.getPrevious());
            track.setPrevious(savedStates.get(i));
        }
        // subList is a view of mediaSections, so it is copied before clear() removes those entries
        // from the live list.
        List<@Nonnull MediaTrackState> removed = mediaSections.subList(size, mediaSections.size());
        savedSections = previousStates;
        removedSections = new ArrayList<>(removed);
        removed.clear(); // remove the newly added sections
    }

    /**
     * Recover the previous status.
     */
    public void restoreState() {
        // Does nothing unless saveState ran since the last restore. Removed sections are appended
        // at the end so their indices, and therefore their mids, match the state before saveState.
        List<@Nullable MediaTrackState> sections = this.savedSections;
        List<@Nonnull MediaTrackState> removed = this.removedSections;
        if (sections != null && removed != null) {
            int size = sections.size();
            for (int i = 0; i < size; i++) {
                mediaSections.get(i).setPrevious(sections.get(i));
            }
            mediaSections.addAll(removed);
        }
        // Reset in every case, so a second restoreState call is a no-op.
        savedSections = null;
        removedSections = null;
    }

    /**
     * Create a new SDP description.
     * <p>
     * The SDP level is the part of a WebRTC connection that covers all streams. Such an SDP
     * description typically looks like this:
     * <pre>
     * v=0
     * o=nodashes 590042418745677209 0 IN IP4 127.0.0.1
     * s=-
     * t=0 0
     * a=group:BUNDLE 1 2 3 4 5
     * a=extmap-allow-mixed
     * a=msid-semantic: WMS myStream
     * </pre>
     *
     * @param mapPayloads   typically <code>true</code> for SDP answer messages. Set it to
     *                      <code>false</code> if clients can offer their own remapped media
     *                      information codes.
     * @param maxSections   maximum number of allowed sections in the session.
     * @return              the SDP.
     */
    public @Nonnull String buildDescription( boolean mapPayloads, int maxSections ) {
        StringBuilder sdp = new StringBuilder(1024);
        SdpSection.appendLine(sdp, "v=0");
        SdpSection.appendLine(sdp, "o=i-net-CoWork-Calls " + sessionId + ' ' + versionCounter.incrementAndGet() + " IN IP4 127.0.0.1");
        SdpSection.appendLine(sdp, "s=-");
        SdpSection.appendLine(sdp, "t=0 0");
        int maxC;
        // Zero or a negative value means no limit.
        if (maxSections <= 0) {
            maxC = maxSections = Integer.MAX_VALUE;
        } else {
            maxC = maxSections;
        }
        // Example: maxSections 2 with 5 sections gives "a=group:BUNDLE 0 1" and only two m
        // sections.
        int mediaTracksTotal = Math.min(maxC, mediaSections.size());
        sdp.append("a=group:BUNDLE");
        for (int i = 0; i < mediaTracksTotal; i++) {
             sdp.append(' ').append(i);
        }
        // An empty line only appends the CRLF that ends the BUNDLE line built with append.
        SdpSection.appendLine(sdp, "");
        SdpSection.appendLine(sdp, "a=extmap-allow-mixed");
        SdpSection.appendLine(sdp, "a=ice-options:trickle"); // the server always announces that trickling is supported even if the client does it not
        SdpSection.appendLine(sdp, "a=fingerprint:" + DtlsCertificate.getFingerprint());
        // Before any client description was parsed, the full registry is used for the extmaps.
        HeaderExtensionFilter extensionFilter = rtpWriter;
        if (extensionFilter == null) {
            extensionFilter = new HeaderExtensionFilter(codecRegistry);
        }
        for (int i = 0; i < mediaTracksTotal; i++) {
            MediaTrackState state = mediaSections.get(i);
            writeMediaSection(sdp, state, i, extensionFilter, mapPayloads);
            // Only mapped (answer) builds record previous states, which saveState later uses as
            // the restore point.
            if (mapPayloads) {
                if (i < savedStates.size()) {
                    savedStates.set(i, state.getPrevious());
                } else {
                    // Here i always equals the list size, because earlier iterations have filled
                    // every index below i, so this appends.
                    savedStates.add(i, state.getPrevious());
                }
            }
        }
        if (mapPayloads && savedStates.size() > mediaTracksTotal) {
            savedStates.subList(mediaTracksTotal, savedStates.size()).clear();
        }
        return sdp.toString();
    }

    /**
     * Codecs without a payload type are left out of both the m line and the rtpmap lines, so the
     * two stay consistent. Without mapping, the codec key itself is the payload type.
     */
    private void writeMediaSection( @Nonnull StringBuilder sdp, @Nonnull MediaTrackState state, int mediaTrackNo, @Nonnull HeaderExtensionFilter extensionFilter, boolean mapPayloads ) {
        boolean isVideo = state.isVideo();
        Map<String, CodecRegistry.CodecInfo> allowedCodecs = codecRegistry.getCodecs(isVideo);

        Map<String, String> payloadTypes = mapPayloads ? state.getPayloadFormats() : Collections.emptyMap();


        // Write the 'm' line. Has a flexible number of parameters.
        sdp.append("m=").append(isVideo ? "video " : "audio ").append("9 UDP/TLS/RTP/SAVPF");
        for (String codec : allowedCodecs.keySet()) {
            // map to the own codec ids
            String payloadType = mapPayloads ? payloadTypes.get(codec) : codec;
            if (payloadType != null) {
                sdp.append(' ').append(payloadType);
            }
        }

        // And now all other lines.
        SdpSection.appendLine(sdp, "");
        SdpSection.appendLine(sdp, "c=IN IP4 0.0.0.0");
        SdpSection.appendLine(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        SdpSection.appendLine(sdp, "a=ice-ufrag:" + iceUfrag);
        SdpSection.appendLine(sdp, "a=ice-pwd:" + icePassword);
        SdpSection.appendLine(sdp, "a=setup:" + ( dtlsActive ? SetupRole.active : SetupRole.passive ));
        SdpSection.appendLine(sdp, "a=mid:" + mediaTrackNo);
        SdpSection.appendLine(sdp, "a=rtcp-rsize");

        extensionFilter.writeExtmaps(sdp, isVideo);
        SdpSection.appendLine(sdp, "a=" + state.getDirection());

        StringBuilder previousTrackData = state.getPreviousTrackLines();
        // An empty builder is skipped because appendLine would otherwise emit a bare CRLF.
        if (previousTrackData != null && !previousTrackData.isEmpty()) {
            SdpSection.appendLine(sdp, previousTrackData);
        }
        SdpSection.appendLine(sdp, "a=rtcp-mux");

        // Write the codecs into 'a' lines.
        for (Map.Entry<String, CodecRegistry.CodecInfo> entry : allowedCodecs.entrySet()) {
            // map to the own codec ids
            String payloadType = mapPayloads ? payloadTypes.get(entry.getKey()) : entry.getKey();
            if (payloadType == null) {
                continue;
            }
            entry.getValue().writeRtpmap(sdp, payloadType);
        }
    }
}

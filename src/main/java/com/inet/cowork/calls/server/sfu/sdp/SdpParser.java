/*
 * Parses an SDP text from a client line by line into session-level lines and a list of media
 * sections. Lines before the first m= line belong to the parser itself; each m= line opens a new
 * SdpMedia that receives the following lines until the next m= line. The extmap and codec
 * negotiators from the session are shared by all media sections and are filtered only after the
 * whole text is read. Trickle ICE, the fingerprint and the BUNDLE group are kept for the getters.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.cowork.calls.server.sfu.dtls.DtlsCertificate;
import com.inet.error.ErrorCode;
import com.inet.lib.json.FastStringReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Rough parser for a SDP description from a client.
 * <p>
 * The extmap keys and codecs of the description are collected by the writers created from the given {@link SdpLogs}.
 */
public class SdpParser extends SdpSection {

    /**
     * The media descriptions in this SDP.
     */
    @Nonnull
    private ArrayList<SdpMedia> mediaSections = new ArrayList<>();
    /**
     * Null until an a=group:BUNDLE line is seen, and a second one is rejected.
     */
    private List<String> bundleGroup;
    /**
     * Set only when the ice-options value is exactly "trickle"; a value like "trickle
     * renomination" leaves it false.
     */
    private boolean trickleIce;
    /**
     * Raw value after "a=fingerprint:", including the hash name; a later fingerprint line replaces
     * an earlier one.
     */
    private String fingerprint;

    /**
     * Create new parse instance for the given SDP.
     *
     * @param sdp               the SDP to parse
     * @param capabilities      the session whose writers collect the information from the description.
     */
    public SdpParser( @Nonnull String sdp, @Nonnull SdpSession capabilities ) {
        SdpSection currentSection = this;
        ExtmapNegotiator headerFilter = capabilities.createExtmapNegotiator();
        CodecNegotiator codecRegistry = capabilities.createCodecNegotiator();
        BufferedReader reader = new BufferedReader(new FastStringReader(sdp));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                int keyIndex = line.indexOf('=');
                // Skips lines with no '=' and lines starting with '=', which have no key.
                if (keyIndex < 1) {
                    continue;
                }
                switch (line.substring(0, keyIndex)) {
                    case "v":
                    case "o":
                    case "s":
                    case "t":
                        continue;
                    case "c":
                        currentSection.addLine(line);
                        continue;
                    case "a":
                        // Searching from index 2 skips the "a=" prefix. For
                        // "a=ice-options:trickle" the attribute is "ice-options" and the value
                        // "trickle"; for "a=rtcp-mux" there is no colon, so the value is empty.
                        int valueStart = line.indexOf(':', 2);
                        String attribute;
                        String attrValue;
                        if (valueStart < 1) {
                            attribute = line.substring(2, line.length()).trim();
                            attrValue = "";
                        } else {
                            attribute = line.substring(2, valueStart).trim();
                            attrValue = line.substring(valueStart + 1).trim();
                        }
                        switch (attribute) {
                            case "ice-options":
                                if ("trickle".equals(attrValue)) {
                                    trickleIce = true;
                                }
                                continue;

                            case "fingerprint":
                                fingerprint = attrValue;
                                { // the own fingerprint line; it is not compared with the client's fingerprint
                                    String expectedFingerprint = "a=fingerprint:" + DtlsCertificate.getFingerprint();
                                }
                                continue;
                            default:
                                // The returned section becomes current, so the following lines go
                                // to it.
                                currentSection = currentSection.parseAttribute(line, attribute, attrValue);
                        }
                        break;
                    case "m":
                        // substring(2) drops "m=", and the media section registers with the shared
                        // negotiators.
                        SdpSection mediaSection = new SdpMedia(line.substring(2), headerFilter, codecRegistry);
                        mediaSections.add((SdpMedia)mediaSection);
                        currentSection = mediaSection;
                        break;
                    default:
                        currentSection.addLine(line);
                }
            }
            // Runs only after every section has been read, since the negotiators need the data of
            // all sections.
            headerFilter.filterSelected();
            codecRegistry.filterCodecs();
        } catch (IOException e) {
            // Rethrows the IOException unchecked, so the constructor declares no checked
            // exception.
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    @Override
    @Nonnull SdpSection parseAttribute( @Nonnull String line, @Nonnull String attribute, @Nonnull String arg ) {
        switch (attribute) {
            case "group":
                // parse the "a=group:BUNDLE 0 1" settings
                if (arg.startsWith("BUNDLE")) {
                    if (bundleGroup != null) {
                        throw new IllegalStateException(line);
                    }
                    // For "BUNDLE 0 1", substring(6) gives " 0 1", trimmed and split into ["0",
                    // "1"]. Group lines of other kinds are ignored.
                    bundleGroup = Arrays.asList(arg.substring(6).trim().split(" "));
                }
                return this;
            // Accepted and dropped, so these lines are not stored among the section's lines.
            case "msid-semantic":
            case "extmap-allow-mixed":
                return this;
        }
        return super.parseAttribute(line, attribute, arg);
    }

    public boolean isTrickleIce() {
        return trickleIce;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public List<String> getBundleGroup() {
        return bundleGroup;
    }

    public @Nonnull List<SdpMedia> getMediaSections() {
        return mediaSections;
    }

    /**
     * Checks all media sections.
     *
     * @return <code>true</code> if every media section reports {@link MediaDescription#isAccepted()}.
     */
    public boolean isAllRejected() {
        // Returns true only if every section's direction is "inactive"; an empty list also gives
        // true.
        for (SdpMedia mediaSection : mediaSections) {
            if (!"inactive".equals(mediaSection.getDirection())) {
                return false;
            }
        }
        return true;
    }

    public @Nullable SdpMedia findMediaSection( String mid ) {
        for (SdpMedia mediaSection : mediaSections) {
            // Compares from the given mid, so a null mid throws, while sections without a mid
            // never match; the first match wins.
            if (mid.equals(mediaSection.getMid())) {
                return mediaSection;
            }
        }
        return null;
    }
}

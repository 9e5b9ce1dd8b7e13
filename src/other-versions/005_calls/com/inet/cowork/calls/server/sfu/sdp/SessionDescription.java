/*
 * Parses SDP text line by line into one session-level section plus an ordered list of media
 * sections. Lines go to whichever section is current: the session at first, then the most recent
 * media section after each "m=" line. Every media section shares the extmap and SSRC registries
 * taken from the options, which are finished once all lines are read. Trickle ICE and the
 * fingerprint are recorded on this object even when their lines sit inside a media section.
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
 * Represents the entire SDP session description.
 */
public class SessionDescription extends SdpSection {

  @Nonnull
  private ArrayList<MediaSection> mediaSections = new ArrayList<>();

  private List<String>            bundleGroup;
  private boolean                 trickleIce;
  private String                  fingerprint;

  /**
   * Creates a SessionDescription by parsing the SDP string.
   *
   * @param sdp     the SDP string to parse
   * @param options SDP parse options
   */
  public SessionDescription(@Nonnull String sdp, @Nonnull SdpParseOptions options) {
    // parseAttribute may return a different section, so this variable is reassigned rather than
    // fixed.
    SdpSection current = this;
    SdpAttributes dedup = options.createExtmaps();
    SsrcRegistry ssrcm = options.createCodecs();

    BufferedReader reader = new BufferedReader(new FastStringReader(sdp));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        int equals = line.indexOf('=');
        // If the equals sign is at the beginning or does not exist, then it's not a valid SDP line.
        if (equals < 1) {
          // An index of 0 (for example "=x") or -1 (no '=') skips the line.
          continue;
        }
        String type = line.substring(0, equals);

        switch (type) {
          case "v":
          case "o":
          case "s":
          case "t":
            break;

          case "a":
            // The search starts after "a=", so colon is either -1 or at least 2; "a=rtcp-mux"
            // gives atype "rtcp-mux" and an empty value.
            int colon = line.indexOf(':', 2);
            String atype;
            String avalue;
            if (colon < 1) {
              atype = line.substring(2, line.length()).trim();
              avalue = "";
            } else {
              atype = line.substring(2, colon).trim();
              avalue = line.substring(colon + 1).trim();
            }

            switch (atype) {
              case "ice-options":
                if ("trickle".equals(avalue)) {
                  // Only the exact trimmed value "trickle" sets the flag; "trickle foo" does not.
                  trickleIce = true;
                }
                break;
              case "fingerprint":
                this.fingerprint = avalue;
                // The line with our own certificate's fingerprint is built but not used further.
                String modifiedLine = "a=fingerprint:" + DtlsCertificate.getFingerprint();
                // Skips the section's own attribute parsing, so a later fingerprint line
                // overwrites an earlier one.
                continue;

              default:
                current = current.parseAttribute(line, atype, avalue);
            }
            break;
          case "c":
            current.parseConnection(line);
            break;

          case "m":
            // Drops the "m=" prefix before handing the media line over.
            MediaSection media = new MediaSection(line.substring(2), dedup, ssrcm);
            mediaSections.add(media);
            current = media;
            break;
          default:
            current.parseLine(line);
        }
      }
      // Finalizes the shared registries only after a full read; an IOException skips this.
      dedup.finish();
      ssrcm.finish();
    } catch (IOException e) {
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

  @Override
  @Nonnull
  SdpSection parseAttribute(@Nonnull String line, @Nonnull String attice, @Nonnull String attvalue) {
    switch (attice) {
      case "group":
        if (attvalue.startsWith("BUNDLE")) {
          // A second BUNDLE group is rejected, with the offending line as the message.
          if (bundleGroup != null) {
            throw new IllegalStateException(line);
          }
          // "BUNDLE 0 1" yields the mids ["0", "1"] in a fixed-size list.
          bundleGroup = Arrays.asList(attvalue.substring(6).trim().split(" "));
        }
        break;

      case "msid-semantic":
      case "extmap-allow-mixed":
        break;

      default:
        return super.parseAttribute(line, attice, attvalue);
    }
    return this;
  }

  public boolean isTrickleIce() {
    return trickleIce;
  }

  public String getFingerprint() {
    return fingerprint;
  }

  public List<String> getBundleGroup() {
    // Null when the SDP had no BUNDLE group.
    return bundleGroup;
  }

  @Nonnull
  public List<MediaSection> getMediaSections() {
    return mediaSections;
  }

  /**
   * Finds a media section by its mid.
   */
  @Nullable
  public MediaSection findMediaSection(String mid) {
    for (MediaSection ms : mediaSections) {
      // mid must be non-null; the first matching section wins.
      if (mid.equals(ms.getMid())) {
        return ms;
      }
    }
    return null;
  }
}

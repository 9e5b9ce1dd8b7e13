/*
 * Builds the SDP text the server sends to one peer from that peer's media descriptions, the shared
 * defaults and the last parsed extmaps. buildSdp writes the session lines, then one media section
 * per description through appendMediaSection; with saveChanges it records each description's
 * current parent in previousSections. saveSections rolls every parent back to that record and
 * drops descriptions added since, keeping what it replaced. restoreSections puts that state back
 * only after a saveSections, then forgets it.
 */
package com.inet.cowork.calls.server.sfu.sdp;

import com.inet.cowork.calls.server.sfu.dtls.DtlsCertificate;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the SDP state of a single sfu peer.
 * This is used to build the sdp sent to the client.
 */
public class SdpParseOptions {

  public static final Logger logger = LogManager.getLogger("CoWork SDP");

  /**
   * Incremented on every buildSdp, so the version in the o= line rises 1, 2, 3 across built SDPs
   * while sessionId, the creation time in milliseconds, stays fixed.
   */
  private AtomicInteger sessionVersion = new AtomicInteger();
  private String sessionId = "" + System.currentTimeMillis();
  private final String iceUfrag;
  private final String icePwd;

  @Nonnull
  private final List<@Nonnull MediaDescription> sections = new CopyOnWriteArrayList<>();
  /**
   * Null until createExtmaps runs; buildSdp then falls back to a fresh instance.
   */
  private SdpAttributes extmaps;

  @Nonnull
  private final SdpDefaults defaults;

  private boolean dtlsActive;

  /**
   * Parent of each description by index as of the last buildSdp with saveChanges; an entry is null
   * when that description had no parent.
   */
  private final List<@Nullable MediaDescription> previousSections = new CopyOnWriteArrayList<>();
  private List<@Nonnull MediaDescription> removedSections;
  private List<@Nullable MediaDescription> savedSections;

  /**
   * creates a single peer instance
   *
   * @param defaults sfu server default values
   * @param iceUfrag ice user fragment
   * @param icePwd   ice password
   */
  public SdpParseOptions(@Nonnull SdpDefaults defaults, String iceUfrag, String icePwd) {
    this.defaults = defaults;
    this.iceUfrag = iceUfrag;
    this.icePwd = icePwd;
  }

  /**
   * @return the media descriptions of this peer
   */
  public @Nonnull List<@Nonnull MediaDescription> getSections() {
    return this.sections;
  }

  @Nonnull
  SdpAttributes createExtmaps() {
    // Each call replaces the stored instance, so only the extmaps parsed last reach buildSdp.
    this.extmaps = new SdpAttributes(this.defaults);
    return this.extmaps;
  }

  @Nonnull
  SsrcRegistry createCodecs() {
    return new SsrcRegistry(this.defaults);
  }


  public void setDtlsActive(boolean active) {
    this.dtlsActive = active;
  }

  /**
   * Sets the parents to the last saved ones and removes the sections added since then.
   * The previous state is kept for {@link #restoreSections()}.
   */
  public void saveSections() {
    // sections must hold at least count entries, since get(i) runs up to count - 1.
    int count = this.previousSections.size();
    ArrayList<MediaDescription> saved = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      MediaDescription media = this.sections.get(i);
      saved.add(media.getParent());
      media.setParent(this.previousSections.get(i));
    }
    // A view of the tail of sections; it is copied before clear because clearing the view removes
    // these entries from sections itself.
    List<@Nonnull MediaDescription> removedSections = this.sections.subList(count, this.sections.size());
    this.savedSections = saved;
    this.removedSections = new ArrayList<>(removedSections);
    removedSections.clear();
  }

  public void restoreSections() {
    List<MediaDescription> saved = this.savedSections;
    List<MediaDescription> removedSections = this.removedSections;
    // Both fields are set only by saveSections and are reset below, so a second call changes
    // nothing.
    if (saved != null && removedSections != null) {
      int count = saved.size();
      for (int i = 0; i < count; i++) {
        this.sections.get(i).setParent(saved.get(i));
      }
      // saveSections removed only tail entries, so appending them restores the original order.
      this.sections.addAll(removedSections);
    }
    this.savedSections = null;
    this.removedSections = null;
  }

  /**
   * Builds and optionally saves the current sdp
   *
   * @param saveChanges       if true save the changes
   * @param max               only show this many sections
   * @return the created sdp lines
   */
  public @Nonnull String buildSdp(boolean saveChanges, int max) {
    StringBuilder sdp = new StringBuilder(1024);
    SdpSection.appendLine(sdp, "v=0");
    SdpSection.appendLine(sdp, "o=i-net-CoWork-Calls " + this.sessionId + " " + this.sessionVersion.incrementAndGet() + " IN IP4 127.0.0.1");
    SdpSection.appendLine(sdp, "s=-");
    SdpSection.appendLine(sdp, "t=0 0");
    // A max of zero or less means no limit; e.g. max 2 with five sections writes BUNDLE 0 1 and
    // two m= sections.
    int sections = Math.min(max <= 0 ? Integer.MAX_VALUE : max, this.sections.size());
    sdp.append("a=group:BUNDLE");
    for (int i = 0; i < sections; i++) {
      sdp.append(' ').append(i);
    }
    SdpSection.appendLine(sdp, "");
    SdpSection.appendLine(sdp, "a=extmap-allow-mixed");
    SdpSection.appendLine(sdp, "a=ice-options:trickle");
    SdpSection.appendLine(sdp, "a=fingerprint:" + DtlsCertificate.getFingerprint());

    SdpAttributes usedExtmaps = this.extmaps;
    if (usedExtmaps == null) {
      // A fresh instance has no offered ids, so appendExtmaps writes every default header
      // extension.
      usedExtmaps = new SdpAttributes(this.defaults);
    }

    for (int i = 0; i < sections; i++) {
      MediaDescription mediaDescription = this.sections.get(i);
      appendMediaSection(sdp, mediaDescription, i, usedExtmaps);
      // save last offered description to detect changes for offer
      if (saveChanges) {
        // Each pass leaves the list longer than i, so when i is not below size it equals size and
        // add(i) appends.
        if (i < this.previousSections.size()) {
          this.previousSections.set(i, mediaDescription.getParent());
        } else {
          this.previousSections.add(i, mediaDescription.getParent());
        }
      }
    }
    return sdp.toString();
  }

  private void appendMediaSection(@Nonnull StringBuilder sdp, @Nonnull MediaDescription mediaDescription, int i, @Nonnull SdpAttributes usedExtmaps) {
    boolean video = mediaDescription.isVideo();
    Map<String, SsrcRegistry.Codec> codecs = this.defaults.getCodecs(video);
    sdp.append("m=").append(video ? "video " : "audio ").append("9 UDP/TLS/RTP/SAVPF");
    // Payload types follow the defaults' map order, the same order appendRtpmap uses below.
    for (String payloadType : codecs.keySet()) {
      sdp.append(' ').append(payloadType);
    }
    SdpSection.appendLine(sdp, "");
    SdpSection.appendLine(sdp, "c=IN IP4 0.0.0.0");
    SdpSection.appendLine(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
    // ice & dtls parameters
    SdpSection.appendLine(sdp, "a=ice-ufrag:" + this.iceUfrag);
    SdpSection.appendLine(sdp, "a=ice-pwd:" + this.icePwd);
    // Offers active when dtlsActive is set, otherwise passive; actpass is never written.
    SdpSection.appendLine(sdp, "a=setup:" + (this.dtlsActive ? SetupRole.active : SetupRole.passive));

    // The mid equals the index, matching the ids listed in the BUNDLE group.
    SdpSection.appendLine(sdp, "a=mid:" + i);
    SdpSection.appendLine(sdp, "a=rtcp-rsize");

    // Header extensions
    usedExtmaps.appendExtmaps(sdp, video);

    SdpSection.appendLine(sdp, "a=" + mediaDescription.getDirection());

    // These are the parent's msid and ssrc lines, so the peer sees the stream being forwarded;
    // null without a parent.
    StringBuilder orgAttributes = mediaDescription.getAttributes();
    if (orgAttributes != null && !orgAttributes.isEmpty()) {
      SdpSection.appendLine(sdp, orgAttributes);
    }
    SdpSection.appendLine(sdp, "a=rtcp-mux");
    codecs.entrySet().forEach(entry -> {
      entry.getValue().appendRtpmap(sdp, entry.getKey());
    });
  }

}

package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The current media state of a client.
 */
public class MediaDescription {

  private final boolean video;
  @Nullable
  private String msid;
  @Nullable
  private String streamId;
  @Nullable
  private StringBuilder attributes;
  @Nullable
  private MediaDescription parent;
  private int ssrc;
  private int secondarySsrc;

  public MediaDescription(@Nonnull MediaSection section) {
    this(section.isVideo());
  }

  public MediaDescription(@Nonnull MediaDescription parent) {
    this.video = parent.video;
    this.parent = parent;
  }

  /**
   * Creates an instance without parent
   *
   * @param video true for video, false for audio
   */
  public MediaDescription(boolean video) {
    this.video = video;
  }

  /**
   * @param section the last media section of this media type received from client
   * @return true if the msid has changed
   */
  public boolean updateFrom(@Nonnull MediaSection section) {
    String oldMsid = this.msid;

    switch (section.getDirection()) {
      case "sendrecv":
      case "sendonly":
        String msid = section.getMsid();
        if (msid != null) {
          this.msid = msid;
          this.streamId = section.getStreamId();
          this.attributes = section.getAttributes();
        }
        this.ssrc = section.getSsrc();
        this.secondarySsrc = section.getSecondarySsrc();
        break;
      default:
        // no longer active
        this.msid = null;
        this.streamId = null;
        this.attributes = null;
        int newSsrc = section.getSsrc();
        if (newSsrc != 0) {
          this.ssrc = newSsrc;
        }
    }
    // Also true when going inactive clears a previously set msid.
    return !Objects.equals(oldMsid, this.msid);
  }

  public @Nullable MediaDescription getParent() {
    return this.parent;
  }

  public void setParent(@Nullable MediaDescription parent) {
    this.parent = parent;
  }

  public boolean isVideo() {
    return this.video;
  }

  /**
   * @return the stream id (first part of the msid) or null
   */
  public @Nullable String getStreamId() {
    return this.streamId;
  }

  /**
   * msid as claimed from this client
   *
   * @return the msid or null if the client is not sending
   */
  public @Nullable String getMsid() {
    return this.msid;
  }

  public @Nullable String getParentMsid() {
    MediaDescription parent = this.parent;
    return parent != null ? parent.msid : null;
  }

  /**
   * @return the ssrc last received from the client
   */
  public int getSsrc() {
    return this.ssrc;
  }

  public int getSecondarySsrc() {
    return this.secondarySsrc;
  }

  public int getMinSsrc() {
    MediaDescription parent = this.parent;
    if (parent == null) {
      return 0;
    }

    // Ssrcs are compared as unsigned 32-bit values: of -1 (4294967295) and 100, the result is 100.
    return parent.secondarySsrc == 0 ? parent.ssrc : (int)Math.min(parent.ssrc & 0xffffffffL, parent.secondarySsrc & 0xffffffffL);
  }

  /**
   * This msid and the parent msid give: neither → inactive, parent only → sendonly, this only →
   * recvonly, both → sendrecv.
   */
  public @Nonnull String getDirection() {
    MediaDescription parent = this.parent;
    final String result;
    if (this.msid == null) {
      // no msids from this client, check if target is active
      if (parent == null || parent.msid == null) {
        result = "inactive";
      } else {
        result = "sendonly";
      }
    } else if (parent == null || parent.msid == null) {
      result = "recvonly";
    } else {
      result = "sendrecv";
    }
    return result;
  }

  @Nullable
  StringBuilder getAttributes() {
    MediaDescription parent = this.parent;
    return parent != null ? parent.attributes : null;
  }

  public void close() {
    this.msid = null;
    this.attributes = null;
    this.streamId = null;
  }

  /**
   * Combines the parent's attributes, the parent msid and the direction. Nulls enter as "null"
   * strings, so an unchanged outgoing section yields an equal value.
   */
  public @Nonnull Object getStateHash() {
    return (long)Objects.hashCode(String.valueOf(getAttributes())) << 32
        | Objects.hashCode(String.valueOf(getParentMsid())) << 2
        | getDirection().hashCode();
  }
}

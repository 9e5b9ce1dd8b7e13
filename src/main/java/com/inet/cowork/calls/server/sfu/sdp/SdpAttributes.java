package com.inet.cowork.calls.server.sfu.sdp;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Holds the extmap attributes offered by the client
 */
public class SdpAttributes {

  @Nonnull
  private final SdpDefaults defaults;
  @Nonnull
  private final Collection<String> videoExtmaps;
  @Nonnull
  private final Collection<String> audioExtmaps;

  SdpAttributes(@Nonnull SdpDefaults defaults) {
    this.defaults = defaults;
    // Insertion order follows the client's offer, and duplicate ids are kept once.
    this.videoExtmaps = new LinkedHashSet<>();
    this.audioExtmaps = new LinkedHashSet<>();
  }

  /**
   * Called from {@link MediaSection} for attributes of type {@code a=extmap}.
   *
   * @param video true for video
   * @param line  line value with the extension mapping id and URI
   */
  void parseLine(boolean video, String line) {
    int index = line.indexOf(' ');
    String uri = line.substring(index + 1);
    int end = line.lastIndexOf('/', index);
    if (end <= 0) {
      end = index;
    }
    String id = line.substring(0, end);
    acceptExtmap(video, id, uri);
  }

  /**
   * Applies an extension to the extension maps line if it is known to the server
   *
   * @param video true for video
   * @param id    the extension ID
   * @param uri   the URI which is associated with the ID
   */
  void acceptExtmap(boolean video, String id, String uri) {
    // Ids that are unknown, or whose URI differs from the default, are dropped silently.
    if (uri.equals(this.defaults.getHeaderExtensions(video).get(id))) {
      if (video) {
        this.videoExtmaps.add(id);
      } else {
        this.audioExtmaps.add(id);
      }
    }
  }

  /**
   * Filters the header extensions of {@link SdpDefaults} to keep only the ids
   * which were offered by the client. Nothing is removed if the client offered none.
   */
  void retainNegotiated() {
    removeUnlisted(true, this.videoExtmaps);
    removeUnlisted(false, this.audioExtmaps);
  }

  /**
   * The removal changes the map held by SdpDefaults, which affects every holder of the same
   * defaults instance.
   */
  private void removeUnlisted(boolean video, Collection<String> extmaps) {
    if (extmaps.isEmpty()) {
      return;
    }
    Iterator<Map.Entry<String, String>> iterator = this.defaults.getHeaderExtensions(video).entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      if (!extmaps.contains(entry.getKey())) {
        iterator.remove();
      }
    }
  }

  /**
   * called from {@link SdpParseOptions#buildSdp(boolean, int)}
   * to write the sdp for the client.
   * <p>
   * It writes the extmap entries that where offered and that are known at the server.
   *
   * @param builder the builder to write the lines to
   * @param video   true for video extensions
   */
  void appendExtmaps(@Nonnull StringBuilder builder, boolean video) {
    Map<String, String> defaultExtmaps = this.defaults.getHeaderExtensions(video);
    Collection<String> extmaps = video ? this.videoExtmaps : this.audioExtmaps;
    // Writes either the offered ids in offer order, or every default when none were offered.
    if (extmaps.isEmpty()) {
      // show all
      extmaps = defaultExtmaps.keySet();
    }
    for (String id : extmaps) {
      String uri = defaultExtmaps.get(id);
      // Skips ids that were offered but have since been removed from the defaults.
      if (uri != null) {
        builder.append("a=extmap:").append(id).append(' ');
        SdpSection.appendLine(builder, uri);
      }
    }
  }
}

package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.pcap.PcapWriter;
import com.inet.cowork.calls.server.sfu.sdp.SdpCapabilities;
import com.inet.cowork.calls.server.sfu.sdp.SdpDescriptor;
import com.inet.cowork.calls.server.sfu.sdp.SdpLogs;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptSession;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.JavaLogHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.ice4j.ice.AgentConfig;
import org.ice4j.ice.harvest.HarvestConfig;

/**
 * Conference of a call channel.
 */
public class SfuRoom extends Conference {

  @Nonnull
  private static final Logger ice4jLogger = LogManager.getLogger("CoWork ice4j");
  @Nonnull
  static final LogBufferFilter ice4jLogFilter = new LogBufferFilter(ice4jLogger);

  static {
    // map all ice4j logs to the same category
    new JavaLogHandler("org.ice4j", ice4jLogger, false);
    new JavaLogHandler("org.jitsi", ice4jLogger, false);
    new JavaLogHandler("JitsiConfig", ice4jLogger, false);

    // The context class loader is set so ice4j and the Jitsi configuration resolve from this
    // plugin's loader.
    Thread.currentThread().setContextClassLoader(SfuRoom.class.getClassLoader());
    // initialize the ice4j configuration
    HarvestConfig.config.useDynamicPorts();
    // These calls only force the ice4j configuration to load while that loader is active.
    AgentConfig.config.getSoftware();

    // do not log anything from the ice4j loggers
    ((StaticLogger)ice4jLogger).addFilter(ice4jLogFilter);
  }
  
  /**
   * The SDP descriptors of the room.
   */
  @Nonnull
  private final List<@Nonnull SdpDescriptor> sdpDescriptors = new CopyOnWriteArrayList<>();

  @Nonnull
  private final SdpCapabilities sdpOptions;

  @Nonnull
  private final AtomicInteger disabledH264Count = new AtomicInteger();

  private int audioEventCount;
  private PcapWriter pcapRecorder;

  /**
   * Create a conference instance.
   * 
   * @param channelId of the conference
   */
  public SfuRoom(@Nonnull GUID channelId) {
    this(channelId, Boolean.TRUE.equals(CoWorkCallsServerPlugin.VIDEO_H264.get()));
  }

  /**
   * Create a conference instance.
   * 
   * @param channelId of the conference
   * @param h264 true if H264 is enabled
   */
  SfuRoom(@Nonnull GUID channelId, boolean h264) {
    super(channelId);
    sdpOptions = new SdpCapabilities(h264);
  }

  protected @Nonnull ChannelHandler newHandler(@Nonnull String id, boolean server) {
    return new ChannelHandler(this, id, server);
  }

  /**
   * Close the pcap recorder
   */
  @Override
  public void close() {
    super.close();
    // The recorder is read into a local and cleared before closing, so it is closed at most once
    // through this path.
    PcapWriter recorder = pcapRecorder;
    if (recorder != null) {
      this.pcapRecorder = null;
      recorder.close();
    }
  }

  /**
   * Get recorder.
   * 
   * @return the current recorder or null if non is active.
   */
  @Nullable PcapWriter getPcapRecorder() {
    return pcapRecorder;
  }

  @Nonnull
  Collection<@Nonnull SdpDescriptor> getSdpDescriptors() {
    return sdpDescriptors;
  }

  @Nonnull
  public SdpCapabilities getSdpOptions() {
    return sdpOptions;
  }

  int getDisabledH264Count() {
    return disabledH264Count.get();
  }

  boolean canUseH264() {
    // H.264 stays usable only while the offer is still pending.
    return sdpOptions.isOfferPending();
  }

  boolean disableH264ForSdp(@Nonnull String peerId) {
    // Only the first call that consumes the pending offer disables H.264 and counts it; later
    // calls return false.
    if (!sdpOptions.consumeOfferPending()) {
      return false;
    }
    disabledH264Count.incrementAndGet();
    SdpLogs.LOGGER.info("Disable H.264 for conference " + getChannelId() + " because of incompatible SDP from "
        + peerId);
    return true;
  }

  /**
   * Update the speaking channels and send an event.
   * 
   * @param peerId of the user
   * @param speaking true if the user is speaking
   */
  void updateSpeaking(@Nonnull String peerId, boolean speaking) {
    List<String> list = getPendingIds();
    boolean changed;
    if (speaking) {
      // The pending id list is the speaking list; a peer already present is not added twice.
      changed = !list.contains(peerId) ? list.add(peerId) : false;
    } else {
      changed = list.remove(peerId);
    }
    if (changed) {
      // send the event asynchronously
      ForkJoinPool.commonPool().execute(() -> {
        WebSocketEventHandler wse = WebSocketEventHandler.getInstance();
        WebSocketEventData ev = new WebSocketEventData("cowork.call.speaking", list);
        for (String id : getParticipantView()) {
          wse.sendEvent(id, () -> ev);
        }
        CoWorkCallsManager.PersistenceEvent.sendSpeaking(getChannelId(), list);
      });

      TranscriptSession transcriptManager = getTranscript();
      if (transcriptManager != null) {
        transcriptManager.setSpeaking(peerId, speaking);
      }
    }
  }

  /**
   * Get the transcript session of this conference.
   * 
   * @return the session or null if there is none
   */
  @Nullable TranscriptSession getTranscript() {
    return CallTranscriptManager.getInstance().getSession(getChannelId());
  }

  void updateAudioLevel(String peerId, int audioLevel) {
    // A send is forced once the number of level updates exceeds the participant count, so each
    // peer is refreshed roughly once per round.
    boolean forceSend = ++audioEventCount > getParticipantView().size();
    // instant update
    Map<String, Integer> counts = getCounts();
    // Levels are stored shifted by 100. For example, -40 dB is stored as 60.
    Integer old = counts.put(peerId, audioLevel + 100);
    // A jump of more than 30 from the stored value is sent at once, for example from 60 to 95.
    if (!forceSend && old != null && Math.abs(audioLevel + 100 - old.intValue()) > 30) {
      forceSend = true;
    }

    if (forceSend) {
      // send to clients
      audioEventCount = 0;
      ForkJoinPool.commonPool().execute(() -> {
        WebSocketEventHandler wse = WebSocketEventHandler.getInstance();
        WebSocketEventData ev = new WebSocketEventData("cowork.call.audiolevels", counts);
        for (String id : getParticipantView()) {
          wse.sendEvent(id, () -> ev);
        }
        CoWorkCallsManager.PersistenceEvent.sendAudioLevel(getChannelId(), counts);
      });
    }
  }

  /**
   * Create the handler for a peer.
   * 
   * @param peerId to use for responses
   * @param useH264 flag passed to the new handler
   * @return the new participant
   */
  @Override
  protected @Nonnull Participant createParticipant(@Nonnull String peerId, boolean useH264) {
    return newHandler(peerId, useH264);
  }

}

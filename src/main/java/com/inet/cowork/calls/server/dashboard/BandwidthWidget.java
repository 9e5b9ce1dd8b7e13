package com.inet.cowork.calls.server.dashboard;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.CallConference;
import com.inet.cowork.calls.server.sfu.Participant2;
import com.inet.cowork.calls.server.sfu.SfuCall;
import com.inet.cowork.calls.server.sfu.SfuPeer;
import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Dashboard widget showing the bandwidth of calls over time.
 */
public class BandwidthWidget extends AbstractMultiValueDashboardWidget
{
  /**
   * Guarded by its own monitor, which also guards timerTask.
   */
  private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> definitions = new HashMap<>();

  /**
   * Keyed by channel id, then client id; the LinkedHashMap keeps clients in the order they were
   * first seen, which fixes the row order. It is only read and written from the timer task.
   */
  private final Map<@Nonnull GUID, @Nonnull Map<@Nonnull String, @Nonnull ClientBandwidth>> clientStatsByChannel =
      new HashMap<>();

  private DefaultTimerTask timerTask;

  /**
   * Creates a new bandwidth widget.
   */
  public BandwidthWidget()
  {
    super("cowork.calls.bandwidth", CoWorkCallsServerPlugin.MSG, "widget.bandwidth.");
  }

  @Nonnull
  @Override
  public String getCategory()
  {
    return CoWorkI18n.MSG_PLUGIN.getMsg("module.id");
  }

  @Nonnull
  @Override
  public String getDisplayName()
  {
    return CoWorkCallsServerPlugin.MSG.getMsg("widget.bandwidth.name");
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    return CoWorkCallsServerPlugin.MSG.getMsg("widget.bandwidth.description");
  }

  @Override
  public URL getIcon()
  {
    return getClass().getResource("/com/inet/cowork/calls/images/bandwidth.svg");
  }

  @Override
  public boolean isAvailable()
  {
    // The widget is only offered to users holding the CoWork admin configuration permission.
    return SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK_ADMIN, Permission.CONFIGURATION);
  }

  @Override
  public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    ClientWidgetKey key = new ClientWidgetKey(clientID, definition.getID());
    synchronized (definitions)
    {
      definitions.put(key, definition);
      if (timerTask == null)
      {
        timerTask = new DefaultTimerTask()
        {
          @Override
          public void runImpl() throws Throwable
          {
            Set<Map.Entry<ClientWidgetKey, DashboardWidgetDefinition>> entries;
            synchronized (definitions)
            {
              // Iterate over a snapshot so register and unregister can change the map while values
              // are being sent, without holding the lock during sending.
              entries = new HashSet<>(definitions.entrySet());
            }
            // Stats are updated once per tick, before pruning, so a new sample is recorded for every
            // current participant no matter how many clients are registered, and entries of departed
            // channels and clients are then dropped within the same tick.
            Collection<CallConference<Participant2>> conferences = CoWorkCallsManager.getInstance().getRooms();
            updateStats(conferences);
            pruneStats(conferences);
            for (Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : entries)
            {
              sendValues(entry.getKey(), () -> {
                MultiValue value = createValue();
                String representation =
                    (String) entry.getValue().getSettings().getOrDefault("representation", "line");
                // The table view shows the newest column first, so category names and each row's
                // values are reversed in place on the freshly built value.
                if ("table".equals(representation))
                {
                  Collections.reverse(value.getCategory());
                  for (MultiValue.Row row : value.getRows())
                  {
                    Collections.reverse(row.getValues());
                  }
                }
                return value;
              }, entry.getValue().getSettings());
            }
          }
        };
        // One shared task runs every second for all registered clients; it starts with the first
        // registration and is cancelled when the last one is removed.
        DefaultTimer.getInstance().schedule(timerTask, 0, 1000);
      }
    }
  }

  @Override
  public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    synchronized (definitions)
    {
      definitions.remove(new ClientWidgetKey(clientID, definition.getID()));
      // Once no definition is left, the timer stops and the next register creates a fresh task.
      if (definitions.isEmpty() && timerTask != null)
      {
        timerTask.cancel();
        timerTask = null;
      }
    }
  }

  @Nonnull
  @Override
  protected List<@Nonnull String> getRepresentations()
  {
    return List.of("line", "bar", "table");
  }

  @Override
  protected void appendSetting( @Nonnull UIBuilder ui )
  {
    ui.defaultValue("representation", "line");
  }

  /**
   * Reads the bandwidth data and creates a {@link MultiValue} {@link Object}
   * @return the created {@link Object}
   */
  @Nonnull
  private MultiValue createValue()
  {
    CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
    Collection<CallConference<Participant2>> conferences = manager.getRooms();
    return buildMultiValue(conferences);
  }

  /**
   * Builds the {@link MultiValue} for the given conferences.
   * @param conferences The active conferences
   * @return The {@link MultiValue} for display
   */
  @Nonnull
  private MultiValue buildMultiValue( @Nonnull Collection<CallConference<Participant2>> conferences )
  {
    MultiValue value = new MultiValue();

    // The stats are updated once per tick by the timer task before the values are built.
    if (conferences.isEmpty())
    {
      return withStatus(value, "widget.bandwidth.noconferences");
    }

    // Only SFU rooms with at least one client holding samples count; the number of such channels
    // decides between the per-client view and the per-channel table.
    Set<GUID> channelIds = new HashSet<>();

    for (CallConference<Participant2> conference : conferences)
    {
      if (conference instanceof SfuCall)
      {
        Map<String, ClientBandwidth> stats = clientStatsByChannel.get(conference.getChannelId());
        if (stats != null && !stats.isEmpty())
        {
          for (ClientBandwidth clientStats : stats.values())
          {
            if (!clientStats.getSamples().isEmpty())
            {
              channelIds.add(conference.getChannelId());
              break;
            }
          }
        }
      }
    }

    if (channelIds.isEmpty())
    {
      return withStatus(value, "widget.bandwidth.nodata");
    }

    // With exactly one channel, every client of it gets its own row; with several, each channel is
    // reduced to a single row.
    if (channelIds.size() == 1)
    {
      return buildChannelValue(channelIds.iterator().next());
    }

    return buildChannelRows(channelIds);
  }

  /**
   * Updates the client stats from the active conference participants.
   * @param conferences The active conferences
   */
  private void updateStats( @Nonnull Collection<CallConference<Participant2>> conferences )
  {
    for (CallConference<Participant2> conference : conferences)
    {
      if (!(conference instanceof SfuCall room))
      {
        continue;
      }
      GUID channelId = conference.getChannelId();
      Map<String, ClientBandwidth> stats =
          clientStatsByChannel.computeIfAbsent(channelId, k -> new LinkedHashMap<String, ClientBandwidth>());

      for (Participant2 participant : room.getParticipants())
      {
        if (!(participant instanceof SfuPeer handler))
        {
          continue;
        }
        SfuPeer estimator = handler;
        if (estimator == null)
        {
          continue;
        }
        String clientId = handler.getClientId();
        ClientBandwidth clientStats = stats.get(clientId);
        // The user name is resolved once, when the client is first seen, and kept for as long as
        // the client's stats stay.
        if (clientStats == null)
        {
          String userName = resolveUserName(clientId);
          clientStats = new ClientBandwidth(userName);
          stats.put(clientId, clientStats);
        }
        long bandwidthBps = estimator.getBandwidth();
        // Long.MAX_VALUE from the estimator is recorded as 0, which the buffer treats as no
        // measurement.
        if (bandwidthBps == Long.MAX_VALUE)
        {
          clientStats.addSample(0);
        }
        else
        {
          clientStats.addSample(bandwidthBps);
        }
      }
    }
  }

  /**
   * Removes the stats of channels and clients that are no longer part of an active conference.
   * @param conferences The active conferences
   */
  private void pruneStats( @Nonnull Collection<CallConference<Participant2>> conferences )
  {
    Set<GUID> channelIds = new HashSet<>();
    Map<GUID, Set<String>> clientIdsByChannel = new HashMap<>();
    for (CallConference<Participant2> conference : conferences)
    {
      if (!(conference instanceof SfuCall room))
      {
        continue;
      }
      GUID channelId = conference.getChannelId();
      channelIds.add(channelId);
      Set<String> clientIds = new HashSet<>();
      for (Participant2 participant : room.getParticipants())
      {
        if (participant instanceof SfuPeer handler)
        {
          clientIds.add(handler.getClientId());
        }
      }
      clientIdsByChannel.put(channelId, clientIds);
    }

    // Channels without an active SFU room lose all their stats, so a restarted conference starts
    // with an empty history.
    clientStatsByChannel.keySet().removeIf(channelId -> !channelIds.contains(channelId));

    for (Map.Entry<GUID, Map<String, ClientBandwidth>> entry : clientStatsByChannel.entrySet())
    {
      // Every channel still present also appears in clientIdsByChannel after the removal above;
      // the null check only guards this lookup.
      Set<String> clientIds = clientIdsByChannel.get(entry.getKey());
      if (clientIds == null)
      {
        continue;
      }
      entry.getValue().keySet().removeIf(clientId -> !clientIds.contains(clientId));
    }
  }

  /**
   * Builds the values of a single channel with one row per client.
   * @param channelId The channel id
   * @return the {@link MultiValue} for the channel
   */
  @Nonnull
  private MultiValue buildChannelValue( @Nonnull GUID channelId )
  {
    MultiValue value = new MultiValue();
    Map<String, ClientBandwidth> stats = clientStatsByChannel.get(channelId);
    if (stats == null || stats.isEmpty())
    {
      return withStatus(value, "widget.bandwidth.nodata");
    }
    value.setValueFormat("{value} kbps");

    boolean hasData = false;
    for (Map.Entry<String, ClientBandwidth> entry : stats.entrySet())
    {
      ClientBandwidth clientStats = entry.getValue();
      Deque<BandwidthSample> samples = clientStats.getSamples();
      if (samples.size() > 0)
      {
        boolean hasNonZeroSample = false;
        long[] data = new long[ClientBandwidth.MAX_SAMPLES];
        // Samples are right-aligned so the newest lands in the last column; with 45 samples the
        // first goes to index 15 and indexes 0 to 14 stay 0.
        int sampleIndex = ClientBandwidth.MAX_SAMPLES - samples.size();
        for (BandwidthSample sample : samples)
        {
          hasNonZeroSample |= sample.getValue() > 0;
          data[sampleIndex++] = toKbps(sample.getValue());
        }
        if (hasNonZeroSample)
        {
          hasData = true;
          value.addRow(clientStats.getUserName(), null);
          for (long datum : data)
          {
            // A zero kbps cell, whether padding or a measured value under 1000 bps, is sent as
            // null so it shows as a gap instead of a zero point.
            value.addValue(datum == 0 ? null : datum);
          }
        }
      }
    }

    if (hasData)
    {
      long nowMillis = System.currentTimeMillis();
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
      // Column labels run from 59 seconds ago up to now, oldest first, matching the right-aligned
      // sample arrays; this assumes one sample per second.
      for (int i = ClientBandwidth.MAX_SAMPLES - 1; i >= 0; i--)
      {
        long timestamp = nowMillis - (i * 1000L);
        value.addName(sdf.format(new Date(timestamp)));
      }
    }
    else
    {
      return withStatus(value, "widget.bandwidth.nodata");
    }
    return value;
  }

  /**
   * Builds a multi-channel table with one row per channel and time columns.
   * @param channelIds The channel ids to include
   * @return the {@link MultiValue} for all provided channels
   */
  @Nonnull
  private MultiValue buildChannelRows( @Nonnull Set<GUID> channelIds )
  {
    MultiValue value = new MultiValue();
    long nowMillis = System.currentTimeMillis();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    for (int i = ClientBandwidth.MAX_SAMPLES - 1; i >= 0; i--)
    {
      long timestamp = nowMillis - (i * 1000L);
      value.addName(sdf.format(new Date(timestamp)));
    }
    value.setValueFormat("{value} kbps");

    for (GUID channelId : channelIds)
    {
      Map<String, ClientBandwidth> stats = clientStatsByChannel.get(channelId);
      if (stats == null || stats.isEmpty())
      {
        continue;
      }

      String selectedClient = null;
      long selectedBandwidth = Long.MAX_VALUE;
      String selectedName = null;
      for (Map.Entry<String, ClientBandwidth> entry : stats.entrySet())
      {
        ClientBandwidth clientStats = entry.getValue();
        // Picks the client with the lowest latest bandwidth in each channel; clients with no
        // sample or a latest value of 0 report Long.MAX_VALUE and are never chosen, so a channel
        // where all clients look like that gets no row.
        long bandwidthBps = clientStats.getLatestValue();
        if (bandwidthBps < selectedBandwidth)
        {
          selectedBandwidth = bandwidthBps;
          selectedClient = entry.getKey();
          selectedName = clientStats.getUserName();
        }
      }
      if (selectedClient == null)
      {
        continue;
      }

      String channelName = getChannelName(channelId);
      value.addRow(channelName + " - " + selectedName, null);
      ClientBandwidth clientStats = stats.get(selectedClient);
      long[] data = new long[ClientBandwidth.MAX_SAMPLES];
      if (clientStats != null)
      {
        Deque<BandwidthSample> samples = clientStats.getSamples();
        int sampleIndex = ClientBandwidth.MAX_SAMPLES - samples.size();
        for (BandwidthSample sample : samples)
        {
          data[sampleIndex++] = toKbps(sample.getValue());
        }
      }
      for (long datum : data)
      {
        // Unlike the single-channel view, zero cells are sent as 0 here and not as null.
        value.addValue(datum);
      }
    }

    return value;
  }

  /**
   * Returns the best-effort display name for a channel id.
   * @param channelId The channel id
   * @return The channel name or raw id string
   */
  @Nonnull
  private String getChannelName( @Nonnull GUID channelId )
  {
    CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelId);
    if (channel != null)
    {
      return channel.getDisplayName();
    }
    return channelId.toString();
  }

  /**
   * Resolves a user name from the server-side client id.
   * @param clientId The client id
   * @return The user name, or the client id fallback
   */
  @Nonnull
  private String resolveUserName( @Nonnull String clientId )
  {
    // Any failure while looking up the connection, session, login or account falls back to the raw
    // client id, so one unresolvable client cannot break the widget update.
    try
    {
      WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection(clientId);
      if (connection == null)
      {
        return clientId;
      }
      HttpSession session = connection.getActiveHttpSession();
      if (session == null)
      {
        return clientId;
      }
      LoginProcessor loginProcessor = LoginManager.getLoginProcessor(session);
      if (loginProcessor == null)
      {
        return clientId;
      }
      GUID userId = loginProcessor.getUserAccountID();
      UserAccount account = UserManager.getInstance().getUserAccount(userId);
      if (account == null)
      {
        return clientId;
      }
      return account.getDisplayName();
    }
    catch (Throwable ignore)
    {
    }
    return clientId;
  }

  /**
   * Converts bits per second to kilobits per second.
   * @param value The value in bits per second
   * @return The value in kbps
   */
  private long toKbps( long value )
  {
    // Integer division truncates, for example 1,999,999 bps gives 1999 kbps and 999 bps gives 0.
    return value / 1000L;
  }

  /**
   * Tracks bandwidth samples for a single client within a conference.
   */
  private static class ClientBandwidth
  {
    /**
     * Maximum number of samples to keep per client series.
     */
    private static final int MAX_SAMPLES = 60;

    @Nonnull
    private final ArrayDeque<@Nonnull BandwidthSample> samples = new ArrayDeque<>(MAX_SAMPLES);

    @Nonnull
    private final String userName;

    /**
     * Creates a client stats entry.
     * @param userName The user name
     */
    ClientBandwidth( @Nonnull String userName )
    {
      this.userName = userName;
    }

    /**
     * Adds a sample to the buffer, keeping a fixed-size rolling window.
     * Additional zero values are skipped while the buffer has no non-zero samples.
     * @param value The sample value
     */
    void addSample( long value )
    {
      // Drop the oldest samples so that, after appending, the window holds at most MAX_SAMPLES
      // (60) entries, one per timer tick of one second.
      while (samples.size() >= MAX_SAMPLES)
      {
        samples.pollFirst();
      }

      // A zero is only kept once the window already holds a non-zero sample; a window of only
      // zeros is cleared, so a client that never reported bandwidth keeps an empty deque and is
      // treated as having no data.
      if (value == 0)
      {
        if (samples.isEmpty())
        {
          return;
        }

        boolean hasNonZero = false;
        for (BandwidthSample sample : samples)
        {
          if (sample.value > 0)
          {
            hasNonZero = true;
            break;
          }
        }
        if (!hasNonZero)
        {
          samples.clear();
          return;
        }
      }

      samples.addLast(new BandwidthSample(value));
    }

    /**
     * Returns the samples for this client.
     * @return the sample buffer
     */
    @Nonnull
    Deque<@Nonnull BandwidthSample> getSamples()
    {
      return samples;
    }

    /**
     * Returns the latest sample value or max if no values are available.
     * @return The latest value
     */
    long getLatestValue()
    {
      BandwidthSample sample = samples.peekLast();
      // Zero and negative values are reported like an empty buffer, so they sort last when the
      // lowest value is selected.
      return sample == null || sample.value <= 0 ? Long.MAX_VALUE : sample.value;
    }

    /**
     * Returns the user name for display.
     * @return The user name
     */
    @Nonnull
    String getUserName()
    {
      return userName;
    }
  }

  /**
   * Creates a {@link MultiValue} with a single value to display.
   * @param value The value to fill
   * @param messageKey The message to display
   * @return The created {@link MultiValue}
   */
  @Nonnull
  private static MultiValue withStatus( @Nonnull MultiValue value, @Nonnull String messageKey )
  {
    // The message is set both as the only column name and as the status text so the widget has
    // something to show in every representation.
    String message = CoWorkCallsServerPlugin.MSG.getMsg(messageKey);
    value.addName(message);
    value.setStatusMessage(message);
    return value;
  }

  /**
   * A single bandwidth sample.
   */
  private record BandwidthSample( long value )
  {
    /**
     * Get the sample value.
     *
     * @return The sample value
     */
    public long getValue()
    {
      return value;
    }
  }
}

/*
 * Dashboard widget that reports disk space per CoWork channel by summing file sizes in the
 * channel's GUID folders under cowork/message and cowork/attachments of the file persistence.
 * register adds a client widget, subscribes the widget as a message listener on the first
 * registration, and sends it values. After the last unregister, a cleanup is scheduled 30 minutes
 * later that drops the cached sizes and unsubscribes. updateAndSendValues computes on the common
 * pool: its first run scans every channel folder, and later message events rescan only the
 * affected channel and adjust the cached total. registeredWidgets guards the widget map and
 * cleanupTask; usageLock guards channelSizes and totalBytes.
 */
package com.inet.cowork.integration.dashboard;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.dashboard.api.AbstractDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dashboard widget to present the disk space used by each CoWork channel.
 */
public class DiskSpaceUsageWidget extends AbstractDashboardWidget implements CoWorkMessageListener {

    /**
     * Holds a display symbol and the number of bytes per unit that raw byte counts are divided by.
     */
    private record SizeUnit( @Nonnull String symbol, double factor ) {
    }

    /**
     * All widgets that are registered and therefore shown in a dashboard.
     * Use {@link #registeredWidgets} as the lock!
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> registeredWidgets = new HashMap<>();

    /**
     * Use {@link #usageLock} for all access to the channel sizes.
     */
    private static final Object usageLock = new Object();

    /**
     * A null value means the sizes are not computed yet or were dropped by the cleanup, and the
     * next update rebuilds them with a full scan. Channels measuring zero bytes are absent from
     * the map.
     */
    private Map<@Nonnull GUID, @Nonnull Long> channelSizes = null;

    /**
     * Sum of all values in channelSizes, kept in step with it under usageLock.
     */
    private long totalBytes = 0L;

    /**
     * Non-null only between the last unregister and either the cleanup run or the next register.
     */
    private DefaultTimerTask cleanupTask = null;

    /**
     * Constructs a new instance.
     */
    public DiskSpaceUsageWidget() {
        super("cowork.diskspaceusage", CoWorkI18n.MSG_INTEGRATION, "cowork.integration.dashboard.diskspaceusage.");
    }

    @Override
    public @Nonnull String getCategory() {
        return CoWorkI18n.MSG_PLUGIN.getMsg("module.id");
    }

    @Override
    public @Nonnull String getDisplayName() {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.dashboard.diskspaceusage.name");
    }

    @Override
    public @Nonnull String getDescription() {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.dashboard.diskspaceusage.description");
    }

    @Override
    public URL getIcon() {
        return getClass().getResource("/com/inet/cowork/images/diskusage.svg");
    }

    @Override
    public boolean isAvailable() {
        return SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK_ADMIN, Permission.CONFIGURATION)
                && Persistence.isFilePersistence();
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition ) {
        ClientWidgetKey ckey = new ClientWidgetKey(clientID, definition.getID());

        synchronized (registeredWidgets) {
            // A pending cleanup means the listener is still subscribed, so cancelling it is
            // enough. An empty map with no pending cleanup means the listener is not subscribed
            // yet or was removed, so it must be subscribed again.
            if (cleanupTask != null) {
                // Cancel the pending cleanup to keep existing cached data on the server
                cleanupTask.cancel();
                cleanupTask = null;
            } else if (registeredWidgets.isEmpty()) {
                // This is the first registration since the cleanup task had run
                DynamicExtensionManager.getInstance().register(CoWorkMessageListener.class, this);
            }
            registeredWidgets.put(ckey, definition);
        }
        // Values go only to the newly registered widget, and the send happens outside the lock.
        updateAndSendValues(Collections.singletonMap(ckey, definition), null);
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition ) {
        synchronized (registeredWidgets) {
            ClientWidgetKey ckey = new ClientWidgetKey(clientID, definition.getID());
            registeredWidgets.remove(ckey);
            // Scheduling happens only once, so further unregisters while a cleanup is pending add
            // no second task.
            if (registeredWidgets.isEmpty() && cleanupTask == null) {
                cleanupTask = new DefaultTimerTask() {
                    @Override
                    public void runImpl() throws Throwable {
                        // The task re-checks under the same lock, so a widget registered in the
                        // meantime keeps both the cache and the listener.
                        synchronized (registeredWidgets) {
                            cleanupTask = null;
                            if (registeredWidgets.isEmpty()) {
                                synchronized (usageLock) {
                                    // Clearing the cache forces a full folder scan on the next
                                    // update.
                                    channelSizes = null;
                                }
                                DynamicExtensionManager.getInstance().unregister(CoWorkMessageListener.class, DiskSpaceUsageWidget.this);
                            }
                        }
                    }
                };

                // 30 minutes later, will remove server-side cache to free up memory.
                DefaultTimer.getInstance().schedule(cleanupTask, 1_800_000L);
            }
        }
    }

    @Override
    protected @Nullable List<UnitConfigProperty.@Nonnull Unit> getUnits() {
        // The factors are relative to a megabyte value: 1 for MB, 1/1024 for GB and 1/1048576 for
        // TB, so 2048 MB shows as 2 GB.
        return List.of(new UnitConfigProperty.Unit(1d, "MB"),
                       new UnitConfigProperty.Unit(1d / 1024d, "GB"),
                       new UnitConfigProperty.Unit(1d / 1024d / 1024d, "TB"));
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations() {
        // Line charts are not offered. The list from the base class is changed in place, so it has
        // to be mutable.
        List<String> list = super.getRepresentations();
        list.remove("line");
        return list;
    }

    @Override
    protected @Nonnull String getDefaultLabel( @Nonnull Map<@Nonnull String, @Nonnull Object> settings ) {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.dashboard.diskspaceusage.name");
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder ui ) {
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI() {
        UIBuilder ui = super.getSettingsUI();
        UIGroup datasets = ui.group("datasets");
        // The top-X count can be edited only for bar, doughnut and pie. Its default of 10 matches
        // the fallback used when values are sent.
        datasets.visibleWhen("representation", UIConditionOperator.EQ, "bar").or("representation", UIConditionOperator.EQ, "doughnut").or("representation", UIConditionOperator.EQ, "pie");
        datasets.input().fixedNumber("topx");
        ui.defaultValue("topx", 10);

        return ui;
    }

    /**
     * Goes through all folder in the given folder that look like a GUID, checks each one's size
     * and returns a GUID to folder size mapping.
     *
     * @param folder the cowork/{sub} folder, e.g. 'message' or 'attachments'
     * @return map of GUID to folder size in bytes
     */
    private Map<@Nonnull GUID, @Nonnull Long> folderSizes( Path folder ) {
        Map<@Nonnull GUID, @Nonnull Long> result = new HashMap<>();

        // listFiles returns null when the folder is missing or unreadable, and that case yields an
        // empty map.
        File[] folders = folder.toFile().listFiles();
        if (folders != null) {
            for (File f : folders) {
                if (f.isDirectory()) {
                    // Only directory names for which GUID.valueOf returns a non-null value are
                    // counted.
                    GUID guid = GUID.valueOf(f.getName());
                    if (guid != null) {
                        long size = guidFolderSize(folder, guid);
                        // Empty channels are left out, so a channel missing from the map stands
                        // for zero bytes.
                        if (size > 0L) {
                            result.put(guid, size);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Determines the overall file size for all files in a given guid subfolder.
     *
     * @param folder the cowork/{sub} folder, e.g. 'message' or 'attachments'
     * @param guid   {@link GUID} folder to navigate to
     * @return the size in bytes of all files in the given folder
     */
    private long guidFolderSize( Path folder, GUID guid ) {
        // Files.walk covers the whole subtree, so nested files count too; try-with-resources
        // closes the stream.
        try (Stream<Path> walk = Files.walk(folder.resolve(guid.toString()))) {
            return walk
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException e) {
                            // A file that disappears or cannot be sized counts as zero instead of
                            // aborting the sum.
                            return 0L;
                        }
                    })
                    .sum();
        } catch (Throwable t) {
            // Any failure, such as the channel folder not existing, gives 0, which callers treat
            // as an empty channel.
            return 0L;
        }
    }

    private void updateAndSendValues( Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> clientsToSendTo, @Nullable GUID updatedChannelId ) {
        Runnable sizeCalculator = () -> {
            // The cast relies on file persistence, which is the same condition isAvailable checks.
            FilePersistence filePersistence = (FilePersistence)Persistence.getInstance();
            Path persistenceFolder = filePersistence.getPersistenceFolder();
            Path messages = persistenceFolder.resolve("cowork/message");
            Path attachments = persistenceFolder.resolve("cowork/attachments");

            Map<@Nonnull GUID, @Nonnull Long> clientValues = null;

            synchronized (usageLock) {
                if (channelSizes == null) {
                    // on first invocation, prepare all channel sizes
                    CompletableFuture<Map<GUID, Long>> msgFuture = CompletableFuture.supplyAsync(() -> folderSizes(messages));
                    CompletableFuture<Map<GUID, Long>> attachFuture = CompletableFuture.supplyAsync(() -> folderSizes(attachments));
                    Map<GUID, Long> msgMap = msgFuture.join();
                    Map<GUID, Long> attachMap = attachFuture.join();

                    // merge message sizes into the attachment sizes
                    msgMap.forEach((guid, size) -> attachMap.merge(guid, size, Long::sum));
                    channelSizes = attachMap;
                    totalBytes = channelSizes.values().stream().mapToLong(Long::longValue).sum();
                }

                // For example, if a channel was cached at 8000 and now measures 9500, the total
                // rises by 1500. If it now measures 0, its entry is removed and the full 8000 is
                // subtracted.
                if (updatedChannelId != null) {
                    Long oldSize = channelSizes.get(updatedChannelId);
                    long newSize = guidFolderSize(messages, updatedChannelId) + guidFolderSize(attachments, updatedChannelId);
                    if (newSize > 0L) {
                        channelSizes.put(updatedChannelId, newSize);
                    } else {
                        channelSizes.remove(updatedChannelId);
                    }
                    long old = oldSize == null ? 0L : oldSize.longValue();
                    totalBytes = totalBytes - old + newSize;
                }

                // copy for use outside of the lock
                clientValues = new HashMap<>(channelSizes);
            }

            // make a copy of the widgets object to avoid blocking all of them in case of concurrent access
            Map<ClientWidgetKey, DashboardWidgetDefinition> widgets = new HashMap<>();
            // For message events clientsToSendTo is registeredWidgets itself, so this is the lock
            // that register and unregister use; copying keeps it held only briefly.
            synchronized (clientsToSendTo) {
                widgets.putAll(clientsToSendTo);
            }

            final Map<@Nonnull GUID, @Nonnull Long> finalClientValues = clientValues;

            // for each registered widget send the values once
            for (var e : widgets.entrySet()) {
                // A missing representation defaults to "value", which takes the single-total
                // branch below.
                String representation = (String)e.getValue().getSettings().getOrDefault("representation", "value");
                if (isMultiValueRepresentation(representation)) {

                    super.sendValues(e.getKey(), () -> {
                        MultiValue multiValue = new MultiValue();

                        // find out which unit to use for all values:
                        SizeUnit unit = chooseUnit(finalClientValues.values().stream().mapToLong(Long::longValue).max().orElse(0L));
                        multiValue.setValueFormat("{value} " + unit.symbol);

                        Map<GUID, Long> values = finalClientValues;

                        // first filter to top X
                        Integer topXValue = (Integer)e.getValue().getSettings().getOrDefault("topx", 10);
                        // The X largest channels are kept; when X is 0 or not below the channel
                        // count, all are kept. toMap gives no order, and the ordering is applied
                        // next.
                        if (topXValue > 0 && topXValue < values.size()) {
                            values = values.entrySet().stream()
                                    .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                                    .limit(topXValue)
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        }

                        // then sort by channel name
                        Map<GUID, String> names = values.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, en -> describeChannel(en.getKey())));
                        // Names are compared case-insensitively, and the LinkedHashMap keeps that
                        // order. Keys are unique, so the merge function never runs.
                        LinkedHashMap<GUID, String> sorted = names.entrySet().stream()
                                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (t1, t2) -> t1, LinkedHashMap::new));


                        // Effectively final alias, so that the comparator lambdas below can read
                        // the sizes.
                        Map<GUID, Long> fvalues = values;

                        // bar charts are set to orientation, sort for this scheme:
                        if ("bar".equals(representation)) {
                            String orientation = (String)e.getValue().getSettings().getOrDefault("chart_orientation", ORIENTATIONS.get(0));
                            // Stream sorting is stable, so channels of equal size keep their name
                            // order after this re-sort by size.
                            if ("LEFT".equals(orientation) || "RIGHT".equals(orientation)) {
                                // for horizontal bar charts, smaller values to the top
                                sorted = sorted.entrySet().stream()
                                        .sorted((e1, e2) -> fvalues.get(e1.getKey()).compareTo(fvalues.get(e2.getKey())))
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (t1, t2) -> t1, LinkedHashMap::new));
                            } else {
                                // for vertical bar charts, larger values to the left
                                sorted = sorted.entrySet().stream()
                                        .sorted((e1, e2) -> fvalues.get(e2.getKey()).compareTo(fvalues.get(e1.getKey())))
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (t1, t2) -> t1, LinkedHashMap::new));
                            }
                        }

                        // One row labelled with the widget name, to which each channel adds a name
                        // and a value.
                        multiValue.addRow(CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.dashboard.diskspaceusage.name"), null);
                        for (var sortedByChannelName : sorted.entrySet()) {
                            multiValue.addName(sortedByChannelName.getValue());
                            if ("table".equals(representation)) {
                                // for tables, preformat values to the nearest 100th together with the unit
                                multiValue.addValue((Math.round((values.get(sortedByChannelName.getKey()).longValue() / unit.factor) * 100d) / 100d) + " " + unit.symbol);
                            } else {
                                multiValue.addValue(Math.round((values.get(sortedByChannelName.getKey()).longValue() / unit.factor) * 100d) / 100d);
                            }
                        }

                        return multiValue;
                    }, e.getValue().getSettings());
                } else {
                    // for the simple value representation, we only show the full sum, rounded to whole MB
                    sendValue(e.getKey(),
                            (double)Math.round(totalBytes / 1024d / 1024d),
                            () -> "%.2f MB",
                            e.getValue().getSettings());
                }
            }
        };

        // invoke sendValue methods from the common ForkJoin thread pool
        ForkJoinPool.commonPool().execute(sizeCalculator);
    }

    /**
     * Builds the chart label. An unknown channel gives its GUID, and a normal channel gives "team
     * - channel". A direct-message channel gives its members' display names joined by " / ", with
     * unknown users shown as their GUID in parentheses.
     */
    private String describeChannel( GUID cguid ) {
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(cguid);
        if (channel == null) {
            return cguid.toString();
        }
        CoWorkTeam team = CoWorkManager.getInstance().getTeam(channel.getTeamId());
        String namePrefix = team == null ? "" : team.getDisplayName() + " - ";
        if (CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals(channel.getTeamId())) {
            StringJoiner sj = new StringJoiner(" / ");
            Set<@Nonnull GUID> memberIds = channel.getMemberUserIds();
            for (GUID m : memberIds) {
                UserAccount user = UserManager.getInstance().getUserAccount(m);
                if (user != null) {
                    sj.add(user.getDisplayName());
                } else {
                    sj.add("(" + m.toString() + ")");
                }
            }
            String members = sj.toString();
            // A direct-message channel with one member also shows its channel GUID, giving "name
            // (channel guid)".
            if (memberIds.size() == 1) {
                // for 1:1 DM channels, append channel GUID:
                if (!members.isEmpty()) {
                    members = members + " ";
                }
                members = members + "(" + cguid.toString() + ")";
            }

            if (!members.isEmpty()) {
                return namePrefix + members;
            }

            // A direct-message channel without members is labelled as orphaned, followed by its
            // GUID.
            return namePrefix + CoWorkI18n.MSG_SERVER.getMsg("cowork.channel.orphaned") + " (" + cguid.toString() + ")";
        } else {
            return namePrefix + channel.getDisplayName();
        }
    }

    private static @Nonnull SizeUnit chooseUnit( long bytes ) {
        int shiftTimes = 0;
        long b = bytes;
        // The value is shifted right by 10 until it is at most 512, counting the steps. 600 bytes
        // takes one step and selects KB, showing 0.59 KB, while 512 bytes stays in Byte.
        while (b > 512L) {
            b = b >> 10;
            shiftTimes++;
        }

        return switch (shiftTimes) {
            case 0 -> new SizeUnit("Byte", 1d);
            case 1 -> new SizeUnit("KB", 1024d);
            case 2 -> new SizeUnit("MB", 1024d * 1024d);
            case 3 -> new SizeUnit("GB", 1024d * 1024d * 1024d);
            // Four or more steps all map to TB, so even larger totals are expressed in terabytes.
            default -> new SizeUnit("TB", 1024d * 1024d * 1024d * 1024d);
        };
    }


    //
    // functionality to keep this updated
    //

    @Override
    public void beforeMessageAdded( GUID channelId, @Nonnull CoWorkMessage message ) {
        // NOP
    }

    @Override
    public void messageAdded( GUID channelId, @Nonnull CoWorkMessage message ) {
        // Each added, changed or deleted message rescans only this channel and pushes fresh values
        // to every registered widget.
        updateAndSendValues(registeredWidgets, channelId);
    }

    @Override
    public void beforeMessageChanged( GUID channelId, @Nonnull CoWorkMessage message, @Nonnull CoWorkMessage oldMessage ) {
        // NOP
    }

    @Override
    public void messageChanged( GUID channelId, @Nonnull CoWorkMessage message, @Nonnull CoWorkMessage oldMessage ) {
        updateAndSendValues(registeredWidgets, channelId);
    }

    @Override
    public void messageDeleted( GUID channelId, @Nonnull CoWorkMessage message ) {
        updateAndSendValues(registeredWidgets, channelId);
    }
}

/*
 * Keeps per-day message counts for the last 30 days, today included, and pushes them to every
 * dashboard client showing this widget. register and unregister track client widgets in
 * widgetDefinitions. The first registration subscribes the widget to message events, and removing
 * the last one unsubscribes it and drops the cache. Counts are loaded by index searches in
 * loadCache, then adjusted by plus or minus one as messages are added or deleted, and reloaded
 * when the day changes. The monitor of widgetDefinitions also guards cachedCounts and cachedDay.
 */
package com.inet.cowork.integration.dashboard;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dashboard widget showing the number of messages of the last 30 days.
 *
 */
public class MessageCount30DaysWidget extends AbstractMultiValueDashboardWidget implements CoWorkMessageListener
{

    /**
     * Registered client widgets, keyed by client and widget ID; its monitor also guards
     * cachedCounts and cachedDay, so every read or write of those happens inside
     * synchronized(widgetDefinitions).
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> widgetDefinitions = new HashMap<>();
    /**
     * Message counts per day, where index 0 is today and index 29 is twenty-nine days back; null
     * until the first load, and again after the last widget is unregistered.
     */
    @Nullable
    private List<Integer> cachedCounts = null;
    /**
     * Start of the day for which cachedCounts was loaded.
     */
    private long cachedDay;

    /**
     * Create a new instance.
     */
    public MessageCount30DaysWidget()
    {

        super("cowork.messagecount30days", CoWorkI18n.MSG_INTEGRATION, "cowork.integration.dashboard.messagecount30days.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getCategory()
    {
        return CoWorkI18n.MSG_PLUGIN.getMsg("module.id");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.dashboard.messagecount30days.name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDescription()
    {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.dashboard.messagecount30days.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon()
    {
        return getClass().getResource("/com/inet/cowork/images/messagecount.svg");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // Availability is decided by SystemPermissionChecker for the current user against the
        // CoWork admin and configuration permissions.
        return SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN, Permission.CONFIGURATION );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition wd )
    {
        ClientWidgetKey key = new ClientWidgetKey( clientID, wd.getID() );
        synchronized( widgetDefinitions )
        {
            // Subscribing only when the map goes from empty to non-empty keeps the listener
            // registered once, however many clients show the widget.
            if( widgetDefinitions.isEmpty() )
            {
                DynamicExtensionManager.getInstance().register( CoWorkMessageListener.class, this );
            }
            widgetDefinitions.put( key, wd );
        }
        // Initial values are sent right after registering and outside the lock; buildMultiValue
        // takes the lock itself when it reads the cache.
        sendValues( key, () -> buildMultiValue( wd.getSettings() ), wd.getSettings() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition wd )
    {
        synchronized( widgetDefinitions )
        {
            widgetDefinitions.remove( new ClientWidgetKey( clientID, wd.getID() ) );
            // When the last widget goes, the listener is removed and the cache cleared, so a later
            // registration reloads counts instead of reusing counts that missed events while
            // unsubscribed.
            if( widgetDefinitions.isEmpty() )
            {
                DynamicExtensionManager.getInstance().unregister( CoWorkMessageListener.class, this );
                cachedCounts = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendSetting( @Nonnull UIBuilder builder )
    {
        // Matches the fallback that buildMultiValue uses when the setting is absent.
        builder.defaultValue( "representation", "bar" );
    }

    /**
     * Builds 30 columns, oldest first. For i = 30 down to 1 the label is today minus i-1 days and
     * the value is counts[i-1], so the last column is today. A missing cache entry shows as 0.
     * With the table representation, labels and values are reversed so today comes first.
     */
    private MultiValue buildMultiValue( @Nonnull Map<String, Object> settings )
    {
        String representation = (String)settings.getOrDefault( "representation", "bar" );
        List<Integer> counts = new ArrayList<>();
        synchronized( widgetDefinitions )
        {
            // Reloads when nothing is cached or when the cached day start no longer equals today's
            // midnight, for example on the first call after midnight.
            if( cachedCounts == null || cachedDay != getTodayCalendar().getTimeInMillis() )
            {
                loadCache();
            }
            // Copying into a local list lets the chart be built after the lock is released.
            List<Integer> cachedCountsTemp = cachedCounts;
            if( cachedCountsTemp != null )
            {
                counts.addAll( cachedCountsTemp );
            }
        }
        MultiValue multiValue = new MultiValue();
        long time = getTodayCalendar().getTimeInMillis();
        DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
        multiValue.addRow( CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.messagecount30days.label" ), null );
        for( int i = 30; i >= 1; i-- )
        {
            // Dates step back in fixed 86,400,000 ms days from today's midnight; for i = 30 the
            // label is 29 days before today.
            multiValue.addName( df.format( new Date( time - (86400000L * (i - 1)) ) ) );
            if( counts.size() < i )
            {
                multiValue.addValue( 0 );
            }
            else
            {
                multiValue.addValue( counts.get( i - 1 ) );
            }
        }
        if( "table".equals( representation ) )
        {
            Collections.reverse( multiValue.getCategory() );
            for( MultiValue.Row row : multiValue.getRows() )
            {
                Collections.reverse( row.getValues() );
            }
        }
        return multiValue;
    }

    /**
     * Runs 30 searches, one per day, while callers hold the widgetDefinitions lock. cachedDay is
     * set before the searches, so the cache is tagged with the day on which the load started.
     */
    private void loadCache()
    {
        cachedDay = getTodayCalendar().getTimeInMillis();
        List<Integer> data = new ArrayList<>( Collections.nCopies( 30, 0 ) );
        for( int i = 0; i < 30; i++ )
        {
            // Index i holds countMessages(i + 1), so index 0 is today and index 29 is 29 days ago.
            data.set( i, countMessages( i + 1 ) );
        }
        cachedCounts = data;
    }

    /**
     * Counts messages whose time lies between the start of the given day and the start of the
     * next; 1 means today and 2 yesterday. With null it returns the number of IDs in the message
     * index instead.
     */
    private int countMessages( Integer daysBefore )
    {
        if( daysBefore == null )
        {
            return CoWorkSearch.getInstance().getMessageSearchEngine().getIndexCountOfIDs();
        }
        ApiSearchCommandBuilder builder = new ApiSearchCommandBuilder();
        Calendar calendar = getTodayCalendar();
        long from = calendar.getTimeInMillis();
        // Setting the hour to 24 rolls the lenient calendar over to midnight of the next day,
        // which becomes the upper bound.
        calendar.set( Calendar.HOUR_OF_DAY, 24 );
        long to = calendar.getTimeInMillis();
        if( daysBefore > 1 )
        {
            // subtract days
            from -= daysBefore * 86400000L;
            // Both bounds move back daysBefore - 1 days; for daysBefore = 3 the window is the day
            // that began two days before today's midnight.
            from += 86400000L;
            to -= daysBefore * 86400000L;
            to += 86400000L;

        }
        builder.addSearchExpression( new SearchCondition( "time", SearchCondition.SearchTermOperator.BETWEEN,
                                                          new Long[]{Long.valueOf( from ), Long.valueOf( to )} ) );
        SearchCommand command = builder.build();
        return CoWorkSearch.getInstance().getMessageSearchEngine().simpleSearch( command ).size();
    }

    /**
     * @return calendar of today, reset hours, minutes, seconds
     */
    private Calendar getTodayCalendar()
    {
        // Midnight of the current day in the time zone from ClientTimezone; it serves as the cache
        // key and as the anchor for all day windows.
        Calendar calendar = Calendar.getInstance( ClientTimezone.getTimeZone() );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar;
    }

    private void updateCount( @Nonnull CoWorkMessage message, boolean increase )
    {
        long time = message.getCreated();
        // Days between the creation time and today's midnight, plus one, truncated toward zero. A
        // message from today at 10:00 gives -10h/24h + 1 ≈ 0.58, so index 0. One from yesterday at
        // 18:00 gives 0.25 + 1 = 1.25, so index 1.
        long dayIndex = (long)((getTodayCalendar().getTimeInMillis() - time) / 86400000d + 1.0);
        // Only indexes 0 to 29 exist in the cache, matching the 30 days shown.
        if( dayIndex < 0 || dayIndex >= 30 )
        {
            // ignore value because not in range
            return;
        }
        synchronized( widgetDefinitions )
        {
            List<Integer> cachedCountsTemp = cachedCounts;
            // If the cache is missing or from an earlier day, it is reloaded from the index, which
            // already contains this message, so the delta is not applied.
            if( cachedCountsTemp == null || cachedDay != getTodayCalendar().getTimeInMillis() )
            {
                loadCache();
            }
            else
            {
                // Adds one message to, or removes one from, that day's count in place.
                cachedCountsTemp.set((int)dayIndex, cachedCountsTemp.get( (int)dayIndex ) + (increase ? 1 : -1));
            }
            // Every registered widget gets its new values. This runs inside the lock, which is
            // reentrant, so buildMultiValue can take it again on the same thread.
            for( Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : widgetDefinitions.entrySet() )
            {
                sendValues( entry.getKey(), () -> buildMultiValue( entry.getValue().getSettings() ), entry.getValue().getSettings() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeMessageAdded( GUID channelID, CoWorkMessage message )
    {//nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageAdded( GUID channelID, CoWorkMessage message )
    {
        // A new message adds one to the count of its creation day.
        updateCount( message, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeMessageChanged( GUID channelID, CoWorkMessage message, CoWorkMessage oldMessage )
    {
        // do nothing because only created messages are counted
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageChanged( GUID channelID, CoWorkMessage message, CoWorkMessage oldMessage )
    {
        // do nothing because only created messages are counted
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageDeleted( GUID channelID, CoWorkMessage message )
    {
        // A deleted message is subtracted from the count of its creation day, going by its
        // creation time and not the deletion time.
        updateCount( message, false );
    }
}

/*
 * Supplies the CoWork section of the diagnostics view in two forms: a short one with key figures,
 * and a full one that adds detail tables and a 30-day chart of message creation. Both forms first
 * gather short details from every CoWorkDiagnosticsDetailProvider plugin, then append connected
 * users and message counts for today, yesterday and in total. countMessages takes each count live
 * from the message search index on every call, with no caching. The full form therefore runs 32
 * day searches plus one total count.
 */
package com.inet.cowork.integration.diagnostics;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.integration.diagnostics.CoWorkDetailTable;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.http.servlet.ClientTimezone;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidget;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Provide Information for the diagnostics view.
 */
public class CoWorkDiagnosticsWidgetProvider implements DiagnosticsWidgetProvider
{

    /**
     * JSON-serializable point of the message creation chart: one day and the number of messages
     * created on it.
     */
    @JsonData
    public static class MessageCreationEntry implements Serializable
    {
        /**
         * Start of the day in epoch milliseconds, at midnight in the client time zone.
         */
        private long time;

        /**
         * Number of messages whose time falls within that day's window.
         */
        private long total;

        // json inst
        @SuppressWarnings("unused")
        private MessageCreationEntry()
        {

        }

        /**
         * Create a new instance.
         *
         * @param aTime the time for this entry
         * @param aTotal the number of messages created on this day
         */
        public MessageCreationEntry( long aTime, long aTotal )
        {
            this.time = aTime;
            this.total = aTotal;
        }

        /**
         * @return the time
         */
        public long getTime()
        {
            return time;
        }

        /**
         * @return the total
         */
        public long getTotal()
        {
            return total;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DiagnosticWidget getWidgetBean()
    {
        return new DiagnosticWidget( "cowork", "cowork.diagnostics" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DiagnosticWidgetDetails getWidgetDetails()
    {
        List<CoWorkDetailTable> detailTables = new ArrayList<>();
        List<CoWorkShortDetail> shortDetails = new ArrayList<>();
        // Each provider may return null for either part. Nulls are skipped, so a provider can
        // contribute only short details or only a table.
        for( CoWorkDiagnosticsDetailProvider provider : ServerPluginManager.getInstance().get( CoWorkDiagnosticsDetailProvider.class ) )
        {
            List<CoWorkShortDetail> shorts = provider.getDetails();
            if( shorts != null )
            {
                shortDetails.addAll( shorts );
            }
            CoWorkDetailTable table = provider.getDetailTable();
            if( table != null )
            {
                detailTables.add( table );
            }
        }

        // The built-in figures are appended after all plugin details, so they come last in the
        // list.
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.connectedusers",
                                                 CoWorkManager.getInstance().getConnectedUsers().size() ) );
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.messagestoday", countMessages( 1 ) ) );
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.messagesyesterday", countMessages( 2 ) ) );
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.messagestotal", countMessages( null ) ) );

        List<MessageCreationEntry> data = new ArrayList<>();
        // Today's midnight in the client time zone, reset the same way as in countMessages, so
        // chart days line up with the counted windows.
        Calendar calendar = Calendar.getInstance( ClientTimezone.getTimeZone() );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        long time = calendar.getTimeInMillis();//today

        for( int i = 30; i >= 1; i-- )
        {
            // Oldest day first: i = 30 gives the day 29 days before today, counted by
            // countMessages(30), and i = 1 gives today.
            data.add( new MessageCreationEntry( time - (86400000L * (i - 1)), countMessages( i ) ) );
        }
        // Full payload made of the short details, the 30 chart entries and the collected tables.
        return new CoWorkFullDetails( shortDetails, data, detailTables );
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public DiagnosticWidgetDetails getWidgetShortDetails()
    {
        // Same short figures as the full view, without detail tables or chart data, so only two
        // day searches and the total count run.
        List<CoWorkShortDetail> shortDetails = new ArrayList<>();
        for( CoWorkDiagnosticsDetailProvider provider : ServerPluginManager.getInstance().get( CoWorkDiagnosticsDetailProvider.class ) )
        {
            List<CoWorkShortDetail> shorts = provider.getDetails();
            if( shorts != null )
            {
                shortDetails.addAll( shorts );
            }
        }

        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.connectedusers",
                                                 CoWorkManager.getInstance().getConnectedUsers().size() ) );
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.messagestoday", countMessages( 1 ) ) );
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.messagesyesterday", countMessages( 2 ) ) );
        shortDetails.add( new CoWorkShortDetail( "cowork.integration.diagnostics.short.messagestotal", countMessages( null ) ) );
        return new CoWorkShortDetails( shortDetails );
    }

    @Override
    public List<ServiceMethod> getServiceMethods()
    {
        return null;
    }

    @Override
    public URL[] getWidgetJSPath()
    {
        // Both scripts are resolved relative to this class's package.
        return new URL[]{getClass().getResource( "cowork.diagnostics.js" ), getClass().getResource( "MessageCreationChart.js" )};

    }

    @Override
    public URL[] getWidgetCSSPath()
    {
        return null;
    }

    @Override
    public URL getTemplateUrl()
    {
        return getClass().getResource( "cowork.diagnostics.full.html" );
    }

    @Override
    public URL getShortTemplateUrl()
    {
        return getClass().getResource( "cowork.diagnostics.short.html" );
    }

    @Override
    public int getSortPriority()
    {
        return 33;
    }

    /**
     * The search window runs from the midnight that starts the day daysBefore - 1 days before
     * today to the following midnight; 1 is today and 2 is yesterday. A null argument returns the
     * total count of IDs in the message index.
     */
    private static int countMessages( Integer daysBefore )
    {
        if( daysBefore == null )
        {
            return CoWorkSearch.getInstance().getMessageSearchEngine().getIndexCountOfIDs();
        }
        ApiSearchCommandBuilder builder = new ApiSearchCommandBuilder();
        Calendar calendar = Calendar.getInstance( ClientTimezone.getTimeZone() );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        long from = calendar.getTimeInMillis();
        // Hour 24 rolls over to the next midnight, which ends today's window.
        calendar.set( Calendar.HOUR_OF_DAY, 24 );
        long to = calendar.getTimeInMillis();
        if( daysBefore > 1 )
        {
            // subtract days
            from -= daysBefore * 86400000L;
            // For daysBefore = 2 both bounds move back one day, giving yesterday.
            from += 86400000L;
            to -= daysBefore * 86400000L;
            to += 86400000L;

        }
        builder.addSearchExpression( new SearchCondition( "time", SearchCondition.SearchTermOperator.BETWEEN,
                                                          new Long[]{Long.valueOf( from ), Long.valueOf( to )} ) );
        SearchCommand command = builder.build();
        return CoWorkSearch.getInstance().getMessageSearchEngine().simpleSearch( command ).size();
    }
}

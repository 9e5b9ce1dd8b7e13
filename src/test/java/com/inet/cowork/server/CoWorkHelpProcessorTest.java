package com.inet.cowork.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

import com.inet.cowork.TestServer;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.ServerPluginManager;

/**
 * The help processor the core plugin registers with the help, run on a help page as the help does.
 */
public class CoWorkHelpProcessorTest {

    /**
     * The marker of a help page becomes the table of all commands, sorted, with the commands of the same help text
     * sharing one description cell; other abbreviations, an empty one before the marker too, stay.
     */
    @Test
    public void markerBecomesCommandsTable() {
        TestServer.start();
        List<CommandDescription> commands = List.of( new CommandDescription( "hlpc", "Own" ), new CommandDescription( "hlpb", "Shared" ),
                                                     new CommandDescription( "hlpa <x>", "Shared" ) );
        // The provider answers only for a null channel, the list of all commands, and returns null
        // for any given channel.
        ServerPluginManager.getInstance().register( CoWorkCommandProvider.class, channel -> channel == null ? commands : null );

        // The marker is matched with its surrounding spaces trimmed; the empty abbr and "API" are
        // not markers.
        Document doc = Jsoup.parse( "<p>Commands:</p><abbr></abbr><abbr> COWORK-COMMANDS </abbr><abbr>API</abbr>" );
        // Every registered processor runs on the page, as the help runs them.
        for( HelpPageContentProcessor processor : ServerPluginManager.getInstance().get( HelpPageContentProcessor.class ) ) {
            processor.process( "cowork", doc, new ArrayList<>(), Locale.ENGLISH );
        }
        // Jsoup's eachText() skips elements without text, so the empty abbr kept before the marker
        // does not appear in this list.
        assertEquals( List.of( "API" ), doc.select( "abbr" ).eachText() );
        Element table = doc.selectFirst( "div.coworkcommands table" );
        assertEquals( "Command Description", table.select( "thead th" ).text() );
        List<String> rows = new ArrayList<>();
        for( Element row : table.select( "tbody tr" ) ) {
            if( row.text().contains( "hlp" ) ) {
                Element description = row.selectFirst( "td[rowspan]" );
                rows.add( row.selectFirst( "td" ).text() + ( description == null ? "" : " | " + description.text() + " (" + description.attr( "rowspan" ) + ")" ) );
            }
        }
        // Rows are sorted by command and prefixed with a slash; hlpa and hlpb share "Shared", so
        // hlpa's cell spans 2 rows and hlpb's row has no description cell of its own.
        assertEquals( List.of( "/hlpa <x> | Shared (2)", "/hlpb", "/hlpc | Own (1)" ), rows );
    }
}

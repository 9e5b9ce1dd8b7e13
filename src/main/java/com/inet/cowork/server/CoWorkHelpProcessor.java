/*
 * Fills help pages with a generated table of chat commands. process scans the parsed page for abbr
 * elements whose first child is the text COWORK-COMMANDS and replaces each one with HTML from
 * buildCommandsTable. That table gathers the commands of every registered command provider and
 * sorts them by name. Commands that share a help text are merged into one row group, with a
 * description cell that spans them. The HTML is built under the page locale so the headers match
 * the requested language, then parsed back with Jsoup into a node.
 */
package com.inet.cowork.server;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Help page processor that replaces the COWORK-COMMANDS placeholder with a table of all available commands
 */
public class CoWorkHelpProcessor implements HelpPageContentProcessor {

    @Override
    public void process( @Nonnull String modifiedKey, @Nonnull Document doc, @Nonnull List<HelpPage> modifiedPageList,
                         @Nonnull Locale locale )
    {
        for( Element me : doc.getElementsByTag( "abbr" ) )
        {
            // An empty abbr has no first child to inspect, so it is skipped.
            if( me.childNodeSize() == 0 )
            {
                continue;
            }
            Node child = me.childNode( 0 );
            // This is an exact class test, so only a plain text node counts; a placeholder wrapped
            // in other markup, such as a bold tag inside the abbr, stays untouched.
            if( child.getClass().equals( TextNode.class ) )
            {
                String text = ( (TextNode)child ).text().trim();
                if( text.equals( "COWORK-COMMANDS" ) )
                {
                    StringBuilder html = new StringBuilder();
                    // The locale scope is open only while the table is built, so every getMsg call
                    // resolves in the page locale; it is closed before parsing.
                    try (@SuppressWarnings( "unused" )
                    Scope s = ClientLocale.scope( locale ))
                    {
                        html.append( "<div class='coworkcommands'>" );
                        html.append( buildCommandsTable() );
                        html.append( "</div>" );
                    }
                    try
                    {
                        // Jsoup wraps the fragment in html and body elements; the first body child
                        // is the outer coworkcommands div, which then takes the place of the abbr.
                        Document subdoc = Jsoup.parse( html.toString() );
                        Element body = subdoc.getElementsByTag( "body" ).first();
                        if( body != null )
                        {
                            me.replaceWith( body.childNode( 0 ) );
                        }
                    }
                    catch( Exception e )
                    {
                        // in case the parsing has a problem log a message to see the cause
                        HelpServerPlugin.LOGGER.error( e );
                    }
                }
            }
        }
    }

    /**
     * Builds the command table as an HTML string with a localized two-column header; each command
     * name and description is HTML-encoded.
     */
    private String buildCommandsTable()
    {
        StringBuilder html = new StringBuilder();

        html.append( "<div class='level3'><div class='table'>" );
        html.append( "<table class='inline licenseTable'>" );

        // the part with the header of the table
        html.append( "<thead>" );
        html.append( "<tr><th>" );
        html.append( StringFunctions.encodeHTML( CoWorkI18n.MSG_SERVER.getMsg( "cowork.commands.help.header.command" ) ) );
        html.append( "</th><th>" );
        html.append( StringFunctions.encodeHTML( CoWorkI18n.MSG_SERVER.getMsg( "cowork.commands.help.header.description" ) ) );
        html.append( "</th></tr>" );
        html.append( "</tr>" );
        html.append( "</thead>" );

        List<CommandDescription> commands = new ArrayList<>();
        for( CoWorkCommandProvider commandProvider : ServerPluginManager.getInstance().get( CoWorkCommandProvider.class ) )
        {
            // A provider that returns null contributes nothing instead of failing the whole table.
            List<CommandDescription> pluginCommands = commandProvider.getCommands( null );
            if( pluginCommands != null )
            {
                commands.addAll( pluginCommands );
            }
        }
        // The sort ignores case. Because the LinkedHashMap below keeps insertion order, groups
        // appear in the order of their alphabetically first command.
        commands.sort( ( cd1, cd2 ) -> {
            return cd1.getCommand().compareToIgnoreCase( cd2.getCommand() );
        } );

        Map<String, List<String>> commandGroups = new LinkedHashMap<>(); // group all commands with same description
        for( CommandDescription com : commands )
        {
            String helptext = com.getHelpText();
            if( helptext == null )
            {
                // A missing help text becomes the empty key, so all commands without text share
                // one group.
                helptext = "";
            }
            commandGroups.computeIfAbsent( helptext, s -> new ArrayList<>() ).add( com.getCommand() );
        }
        for( Map.Entry<String, List<String>> e : commandGroups.entrySet() )
        {
            List<String> commandList = e.getValue();
            int size = commandList.size();

            boolean first = true;
            for( Iterator<String> it = commandList.iterator(); it.hasNext(); )
            {
                String cmd = it.next();
                // Every row drops its top border, and all rows but the last also drop the bottom
                // border. For a group [a, b, c], a and b get "border-top: 0;border-bottom: 0;" and
                // c gets only "border-top: 0;", so the group reads as one block.
                String style = "border-top: 0;";
                if( it.hasNext() )
                {
                    style += "border-bottom: 0;";
                }

                html.append( "<tr><td style='" + style + "'><b>" );
                html.append( "/" );
                html.append( StringFunctions.encodeHTML( cmd ) );
                html.append( "</b></td>" );

                // Only the first row of a group writes the description cell, with rowspan set to
                // the group size. For three commands that share a text this gives rowspan='3', and
                // that cell fills the second column of the next two rows.
                if( first )
                {
                    first = false;
                    html.append( "<td rowspan='" + size + "'>" );
                    html.append( StringFunctions.encodeHTML( e.getKey() ) );
                    html.append( "</td></tr>" );
                }
            }
        }

        // the footer and end of the table
        html.append( "</table>" );
        html.append( "</div></div>" );
        return html.toString();
    }
}

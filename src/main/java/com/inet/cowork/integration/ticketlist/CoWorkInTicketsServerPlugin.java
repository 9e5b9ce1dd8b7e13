/*
 * Adds the CoWork chat to the helpdesk ticket page by registering a ticket page extension, a help
 * entry, script and stylesheet bundles for the remote GUI, and optional theme sources with the
 * plugin manager. All registration happens in registerExtension, and init, reset and restart do
 * nothing. The script bundle joins the extension's own script, the MSG messages and runtime data.
 * That runtime data is read when the stream is requested: the CoWork, CoWork extension and emoji
 * data bundles, each rendered for the requesting thread's locale, joined into one byte stream.
 */
package com.inet.cowork.integration.ticketlist;

import com.inet.classloader.I18nMessages;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.integration.ticketlist.ticketpageextension.CoWorkChatExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.theme.server.ThemeResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plugin that integrates the CoWork chat into the ticket page
 */
@PluginInfo( id = "cowork.tickets",
             dependencies = "helpdesk;cowork;remotegui;ticketlist",
             optionalDependencies = "theme",
             packages = "",
             version = "26.4.321",
             group = "tickets;communication;integration",
             icon = "com/inet/cowork/integration/ticketlist/images/tickets_cowork_48.png",
             internal = "",
             flags = "")
public class CoWorkInTicketsServerPlugin implements ServerPlugin {

    /**
     * Message bundle shared with CoWorkChatExtension for its display name and description, and
     * also embedded in the extension script through addMessages.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.cowork.integration.ticketlist.i18n.LanguageResources", CoWorkInTicketsServerPlugin.class);

    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // The help entry is tied to the CoWork permission; the anonymous subclass adds nothing to
        // HelpProviderImpl.
        container.add( new HelpProviderImpl( "ticketlist", 9912, CoWorkPermissions.PERMISSION_COWORK ) {
            // empty
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Makes the chat available as a panel on the ticket page; see CoWorkChatExtension for its
        // visibility and permission rules.
        spm.register( TicketPageExtension.class, new CoWorkChatExtension() );

        // Script bundle in the order added: the extension script, then MSG messages, then the
        // runtime CoWork data appended below.
        FileCombiner.CombinedFile integrationJavaScript = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        integrationJavaScript.add( getClass(), "ticketpageextension/coworkchatextension.js" );
        integrationJavaScript.addMessages( MSG );
        // appends the CoWork client scripts and emoji data to the extension script
        integrationJavaScript.addRuntimeData( new FileCombiner.RuntimeData() {

            @Override
            public InputStream getDataStream() {
                // Starts empty so that a failed read still yields a valid, empty stream instead of
                // null.
                byte[] data = new byte[0];

                try {
                    FileCombiner.CombinedFile combinedFileCoWork = AngularContentService.getCombinedFile( "cowork.js" );
                    // Uses the calling thread's locale, so each request gets the bundle in its
                    // client's language.
                    byte[] dataCoWork = combinedFileCoWork.getData( ClientLocale.getThreadLocale() );
                    FileCombiner.CombinedFile combinedFileCoWorkExtensions = AngularContentService.getCombinedFile( "cowork.extensions.js" );
                    byte[] dataCoWorkExtension = combinedFileCoWorkExtensions.getData( ClientLocale.getThreadLocale() );
                    FileCombiner.CombinedFile combinedFileEmojiData = AngularContentService.getCombinedFile( "emojidata.js" );
                    byte[] dataEmojiData = combinedFileEmojiData.getData( ClientLocale.getThreadLocale() );
                    
                    // Sized to hold all three parts back to back: for example, lengths 100, 20 and
                    // 5 give 125 bytes, with the extension data at offset 100 and the emoji data
                    // at 120.
                    data = new byte[dataCoWork.length + dataCoWorkExtension.length + dataEmojiData.length];
                    System.arraycopy( dataCoWork, 0, data, 0, dataCoWork.length);
                    System.arraycopy( dataCoWorkExtension, 0, data, dataCoWork.length, dataCoWorkExtension.length );
                    System.arraycopy( dataEmojiData, 0, data, dataCoWork.length + dataCoWorkExtension.length, dataEmojiData.length );
                } catch( IOException e ) {
                    // All the IOException-throwing reads come before data is reassigned, so after
                    // this catch the returned stream is empty.
                    CoWorkManager.LOGGER.error( e );
                }
                return new FastByteArrayInputStream( data );
            }
        } );
        // Published to the remote GUI under the name helpdesk.ticket.extensions.js.
        spm.register( CombinedFileDescription.class,
                new CombinedFileDescription( "remotegui", 222, "helpdesk.ticket.extensions.js", integrationJavaScript ) );

        // The chat styles are added to the remote GUI's defaulttheme.css bundle.
        FileCombiner.CombinedFile defaultCss = new FileCombiner.CombinedFile( "text/css" );
        defaultCss.add( getClass(), "css/cowork.css" );
        defaultCss.add( getClass(), "css/cowork-sprites.css" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", defaultCss ) );

        // Theme is only an optional dependency, so the Less sources are registered only when that
        // plugin is loaded.
        if (spm.isPluginLoaded( "theme" )) {
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/cowork.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/cowork-sprites.less" ) ) );
        }
    }

    @Override
    public void init( ServerPluginManager serverPluginManager ) {
        // empty
    }

    @Override
    public void reset() {
        // empty
    }

    @Override
    public void restart() {
        // empty
    }

}

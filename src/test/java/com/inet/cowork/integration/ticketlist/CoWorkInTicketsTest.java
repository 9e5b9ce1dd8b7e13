package com.inet.cowork.integration.ticketlist;

import static com.inet.cowork.TestServer.http;
import static com.inet.cowork.TestServer.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.cowork.TestServer;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The chat on the helpdesk's ticket page: the ticket page extension as the helpdesk finds it, and the combined
 * script the ticket page loads.
 */
public class CoWorkInTicketsTest {

    @BeforeAll
    static void start() {
        TestServer.start();
    }

    /**
     * The extension is registered with its name, texts and template, and offered only to users with the cowork
     * permission.
     */
    @Test
    void chatExtensionForCoWorkUsers() throws IOException {
        // Looked up by the name the helpdesk uses to find it.
        TicketPageExtension chat = ServerPluginManager.getInstance().getSingleInstanceByName( TicketPageExtension.class, "coworkchat", false );
        assertEquals( "CoWork Chat", chat.getDisplayName() );
        assertEquals( "Shows the CoWork chat of the ticket.", chat.getDescription() );
        try( InputStream template = chat.getTemplateURL().openStream() ) {
            // The template must be the chat extension's own, which holds this marker.
            assertTrue( new String( template.readAllBytes(), StandardCharsets.UTF_8 ).contains( "coworkchatextension" ) );
        }
        assertTrue( chat.isAvailable( UserManager.getInstance().getUserAccount( id( "alice" ) ) ) );
        // Carol lacks the cowork permission.
        assertFalse( chat.isAvailable( UserManager.getInstance().getUserAccount( id( "carol" ) ) ) );
    }

    /**
     * The helpdesk's ticket extension script holds, in this order, the extension's script, its messages, the CoWork
     * client script and the emoji data, which is also served by its own name.
     */
    @Test
    void ticketExtensionScript() {
        HttpResponse<String> response = http( "alice", "GET", "/helpdesk.ticket.extensions.js", null );
        assertEquals( 200, response.statusCode() );
        String js = response.body();
        // Each string marks one part of the combined script, located by its first occurrence.
        int script = js.indexOf( "coworkchatextension" );
        int messages = js.indexOf( "cowork.integration.ticketlist.coworkchat.displayname" );
        int client = js.indexOf( "cowork.notificationgroup.mentions" );
        int emojis = js.indexOf( "window.emojiData" );
        // Because script is at least 0, each strict "<" also proves that the next part was found
        // at all.
        assertTrue( 0 <= script && script < messages && messages < client && client < emojis, js );
        // The emoji data is also served on its own.
        assertTrue( http( "alice", "GET", "/emojidata.js", null ).body().contains( "\"smile\":\"1f604\"" ) );
    }
}

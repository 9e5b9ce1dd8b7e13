package com.inet.cowork.tenor;

import static com.inet.cowork.TestServer.id;

import javax.annotation.Nullable;

import com.inet.cowork.klipy.AbstractGifPluginTest;
import com.inet.cowork.tenor.server.TenorGifCommandHandler;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The Tenor plugin's jobs. With Klipy loaded as well, the dispatch hands "/gif" to Klipy first, and on to Tenor only
 * when Klipy finds nothing; so the command is handed to Tenor's handler here as the dispatch does.
 */
public class TenorTest extends AbstractGifPluginTest {

    /**
     * The Tenor plugin.
     */
    public TenorTest() {
        // This passes the plugin name, its messages and the handler class to the shared GIF plugin
        // test, which looks the handler up by that class.
        super( "tenor", CoWorkTenorServerPlugin.MSG, TenorGifCommandHandler.class );
    }

    @Override
    protected GUID command( GUID channel, @Nullable GUID parent, String command ) {
        // The command is posted first, so the handler gets the id of a real message to answer.
        GUID message = post( channel, parent, command );
        // The handler runs as alice, the poster of the command; the scope is closed even if the
        // handler throws.
        try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
            handler().handleCommandMessage( channel, message, id( "alice" ), command );
        }
        // This is the id of the command message, not of any reply.
        return message;
    }
}

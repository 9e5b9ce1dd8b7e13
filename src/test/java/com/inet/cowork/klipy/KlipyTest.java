package com.inet.cowork.klipy;

import javax.annotation.Nullable;

import com.inet.cowork.klipy.server.GifCommandHandler;
import com.inet.id.GUID;

/**
 * The Klipy plugin's jobs; its command goes through the program's command dispatch.
 */
public class KlipyTest extends AbstractGifPluginTest {

    /**
     * The Klipy plugin.
     */
    public KlipyTest() {
        super( "klipy", CoWorkKlipyServerPlugin.MSG, GifCommandHandler.class );
    }

    /**
     * A command is posted as an ordinary message whose text starts with a slash, so it goes
     * through the command dispatch.
     */
    @Override
    protected GUID command( GUID channel, @Nullable GUID parent, String command ) {
        return post( channel, parent, "/" + command );
    }
}

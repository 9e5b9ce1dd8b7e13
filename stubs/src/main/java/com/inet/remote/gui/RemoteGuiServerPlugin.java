// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

import com.google.gson.Gson;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.emoji.EmojiData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The web client's part of the host.
 */
public class RemoteGuiServerPlugin {

    /**
     * The id of this server run; it changes at each start.
     */
    public static GUID serverSessionUID = GUID.generateNew();

    /**
     * Registers the client files of the host that the plugins load by name (host-internal, called by the launcher):
     * "emojidata.js", the emoji table (short name to code) as <code>window.emojiData</code>.
     * @param spm the registry
     */
    public static void registerExtension( ServerPluginManager spm ) {
        FileCombiner.CombinedFile emojiData = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        emojiData.addRuntimeData( new FileCombiner.RuntimeData() {
            @Override
            public InputStream getDataStream() {
                String script = "window.emojiData = " + new Gson().toJson( EmojiData.getShortNameMap() ) + ";\n";
                return new ByteArrayInputStream( script.getBytes( StandardCharsets.UTF_8 ) );
            }
        } );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "emojidata.js", emojiData ) );
    }
}
